/*
 * Exercises the ConfigurationImpl singleton against the sample hive_config resource and the shared
 * Property store under Robolectric. Before each test, reflection clears the table of values
 * changed by API and the bundled config is parsed again, so settings from one test do not carry
 * into the next. Tests that change Property keys, language or notice flags put them back in
 * finally blocks. The parse helper supplies a Resources object that serves any XML string, so the
 * private parser can be given null, partial or malformed config.
 */
package com.galvivo.configuration

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import com.daldavel.module.activeuser.ActiveUserProperties
import com.daldavel.module.manager.ModuleDataProperties
import com.daldavel.module.push.PropertyUtil
import com.galvivo.Configuration.HIVEPermissionType
import com.galvivo.HiveActivity
import com.galvivo.analytics.AnalyticsLogTransfer
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Property
import com.galvivo.push.PushKeys
import com.galvivo.social.SocialKeys
import com.prilerex.hivecore.BuildConfig
import com.prilerex.hivecore.Configuration.HIVELanguage
import com.prilerex.hivecore.Configuration.ZoneType
import com.prilerex.hivecore.HiveCoreInitProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.InputStream
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
class ConfigurationImplTest {
    private val context: Context get() = HiveCoreInitProvider.initContext
    private val c get() = ConfigurationImpl

    /**
     * Looks up a declared method by name and parameter types and makes it callable, because the
     * reset and the two-argument parser are private.
     */
    private fun privateMethod(name: String, vararg types: Class<*>) =
        ConfigurationImpl::class.java.getDeclaredMethod(name, *types).apply { isAccessible = true }

    /** Parses [xml] as the raw resource hive_config of a context that serves only that text. */
    private fun parse(xml: String?): Boolean {
        // The wrapped context answers getIdentifier with 0 when xml is null, so the parser sees no
        // resource. Any other xml gets id 1, and openRawResource returns its bytes whatever id is
        // asked for.
        val base = context
        val ctx = object : ContextWrapper(base) {
            override fun getResources(): Resources = object : Resources(base.assets, base.resources.displayMetrics, base.resources.configuration) {
                override fun getIdentifier(name: String, type: String, pkg: String) = if (xml == null) 0 else 1
                override fun openRawResource(id: Int): InputStream = xml!!.byteInputStream()
            }
        }
        // Calls the private overload with this wrapped context, rather than the public no-argument
        // form used in startAsNew.
        return privateMethod("parseXmlConfigurationFile", Context::class.java, String::class.java)
            .invoke(c, ctx, "hive_config") as Boolean
    }

    @Before
    fun startAsNew() {
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
        // Clears the values recorded as set by API. Without this, an earlier test's setAppId or
        // setHttpReadTimeout would outlive the reparse below, since API values take precedence
        // over XML.
        privateMethod("resetTableForChangedValueByAPI").invoke(c)
        assertTrue(c.parseXmlConfigurationFile())
    }

    @Test
    fun hiveConfigIsAppliedAndReported() {
        assertEquals("com.galvivo.sample", c.appId)
        assertEquals("com.galvivo.sample", com.prilerex.hivecore.Configuration.getAppId())
        assertEquals(ZoneType.SANDBOX, com.prilerex.hivecore.Configuration.getZone())
        assertEquals("GLOBAL", c.serverId)
        assertEquals(15, com.prilerex.hivecore.Configuration.getReadTimeoutSeconds())
        assertEquals(listOf("public_profile", "email"), c.getFacebookPermissions())
        assertEquals(false, c.getPermissions()[HIVEPermissionType.SDWRITE])
        assertEquals("adjust", c.getTrackers().getJSONObject(0).getString("@name"))
        val map = c.toMap()
        assertEquals("GLOBAL", map["_serverId"])
        assertEquals("SANDBOX", map["zone"])
        assertEquals("true", map["useLog"])
        assertEquals("100000001", map["qqAppId"])
        assertEquals("wx0000000000000001", map["wechatAppId"])

        // A missing resource and unclosed XML both make the parse return false.
        assertFalse(parse(null))
        assertFalse(parse("<properties><appId>x</appId>"))
        // An unknown zone stops the parse there: the fields before it stay applied.
        assertFalse(parse("<properties><appId>z.app</appId><zone>moon</zone><_serverId>S2</_serverId></properties>"))
        assertEquals("z.app", c.getAppId())
        assertEquals("GLOBAL", c.getServerId())
        // Each `&&` checks both the parse result and the flag. After the false config the parse
        // succeeds, but the flag is false, so the expression is false.
        assertTrue(parse("<properties><ageGateU13>true</ageGateU13></properties>") && c.getAgeGateU13())
        assertFalse(parse("<properties><ageGateU13>false</ageGateU13></properties>") && c.getAgeGateU13())
    }

    @Test
    fun apiSettingsWinAndServerIdSendsLogs() {
        c.setAppId("api.app")
        c.setHttpReadTimeout(30)
        assertTrue(c.parseXmlConfigurationFile())
        assertEquals("api.app", c.getAppId())
        assertEquals(30, c.getHttpReadTimeout())

        // Counts the lines in the analytics_logs file whose JSON category matches. A missing
        // sender, persister or file counts as zero lines.
        fun count(category: String) = AnalyticsLogTransfer.analyticsSender?.logPersister
            ?.let { File(it.logPath, "analytics_logs") }?.takeIf { it.exists() }?.readLines().orEmpty()
            .count { JSONObject(it).optString("category") == category }
        val funnel = "hive_user_entry_funnels_log"
        val select = "hive_login_server_select_log"
        try {
            // Traced below: with isSetup false, a server change writes no log. With isSetup true,
            // only the funnel log grows by one. Once the account has a vid, the funnel and
            // server-select logs each grow by one.
            AuthV4Impl.isSetup = false
            AuthV4Impl.accountV4 = AuthV4Impl.AccountV4()
            // Takes baseline counts because the same log file may already hold entries.
            val (f0, s0) = count(funnel) to count(select)
            c.setServerId("S1")
            assertEquals(f0 to s0, count(funnel) to count(select))
            AuthV4Impl.isSetup = true
            c.setServerId("S2")
            assertEquals(f0 + 1 to s0, count(funnel) to count(select))
            AuthV4Impl.accountV4 = AuthV4Impl.AccountV4(vid = "1001")
            c.setServerId("S3")
            assertEquals(f0 + 2 to s0 + 1, count(funnel) to count(select))
            assertEquals("S3", c.getServerId())
        } finally {
            AuthV4Impl.isSetup = false
            AuthV4Impl.accountV4 = AuthV4Impl.AccountV4()
        }
    }

    @Test
    fun argumentDataSkipsEmptyValues() {
        // Clears the page-shown key so the permission view flag follows the argument alone.
        // ageGatePermissionViewAndVersions shows that a stored "true" keeps the view on.
        Property.INSTANCE.setValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN, null)
        try {
            // A null context makes the parse return false.
            assertFalse(c.parseArgConfigurationData(null, JSONObject()))
            // Empty strings and zero are skipped, so appId, serverId and the connect timeout of 10
            // keep their earlier values. The false booleans still apply: the zone becomes REAL,
            // and the notice popup and permission view turn off.
            assertTrue(c.parseArgConfigurationData(context, JSONObject(
                """{"appId":"","serverId":"","gameLanguage":"","timeoutSeconds":0,"useSandbox":false,"showNotice":false,"showHivePermissionView":false}""")))
            assertEquals("com.galvivo.sample", c.getAppId())
            assertEquals("GLOBAL", c.getServerId())
            assertEquals(10, c.getHttpConnectTimeout())
            assertEquals(ZoneType.REAL, c.getZone())
            assertFalse(AuthImpl.showsNoticePopup)
            assertFalse(c.getHivePermissionViewOn())

            assertTrue(c.parseArgConfigurationData(context, JSONObject(
                """{"appId":"arg.app","serverId":"S9","gameLanguage":"ko","timeoutSeconds":7,"useSandbox":true,"showNotice":true,"showHivePermissionView":true,"permissionWriteExternalStorage":true}""")))
            assertEquals("arg.app", c.getAppId())
            assertEquals("S9", c.getServerId())
            assertEquals("ko", c.hiveLanguage)
            assertEquals(7, com.prilerex.hivecore.Configuration.getConnectTimeoutSeconds())
            assertEquals(ZoneType.SANDBOX, c.getZone())
            assertTrue(AuthImpl.showsNoticePopup)
            assertTrue(c.getHivePermissionViewOn())
            assertEquals("true", c.getPermissions()[HIVEPermissionType.SDWRITE].toString())
        } finally {
            // Resets the language and the notice popup flag, which both argument parses changed,
            // so later tests do not inherit them.
            c.setHiveLanguage(null, true)
            AuthImpl.setShowsNoticePopup(true)
        }
    }

    @Test
    fun providersAreBuiltFromFlatPropertiesAndFoundIgnoringCase() {
        // The sample config yields exactly these six provider keys. Facebook's second permission
        // entry holds "email" under the "@name" attribute key.
        val providers = c.getProvidersFromHiveConfig()
        assertEquals(setOf("facebook", "google", "wechat", "qq", "vk", "adjust"), providers.keys().asSequence().toSet())
        assertEquals("email", providers.getJSONObject("facebook").getJSONObject("permissions")
            .getJSONArray("permission").getJSONObject(1).getString("@name"))
        // Lookup ignores case, so "WeChat" and "QQ" find their lowercase keys. An unknown provider
        // gives an empty object rather than null.
        assertEquals("wx0000000000000001", c.getProviderFromHiveConfig("WeChat").getString("@id"))
        assertEquals("100000001", c.getProviderFromHiveConfig("QQ").getString("@id"))
        assertEquals(0, c.getProviderFromHiveConfig("line").length())

        // Reparsing with only a providers block replaces the whole provider set. The element's
        // attribute becomes an "@"-prefixed key.
        assertTrue(parse("""<properties><providers><line channelId="77"/></providers></properties>"""))
        assertEquals("""{"line":{"@channelId":"77"}}""", c.getProvidersFromHiveConfig().toString())
    }

    @Test
    fun v1DataMigratesOnce() {
        val p = Property.INSTANCE
        val keys = listOf(AuthKeys.MIGRATION_COMPLETION, AuthKeys.DID, "auth.referrer", "auth.is_sent_referrer",
            AuthKeys.AGREEMENT_VERSION, AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_LOG_PROPERTY, SocialKeys.PEPPERMINT,
            PushKeys.REGID_FCM, PushKeys.IS_AGREE_NOTICE, PushKeys.IS_AGREE_NIGHT)
        // Snapshot of every key the migration writes, restored in finally so migrated values do
        // not leak into other tests.
        val saved = keys.associateWith { p.getValue(it) }
        fun write(name: String, vararg values: Pair<String, String>) = File(context.filesDir, name).writer().use { w ->
            Properties().apply { values.forEach { setProperty(it.first, it.second) } }.store(w, null)
        }
        try {
            keys.forEach { p.setValue(it, null) }
            HiveActivity.recentActivity = Robolectric.buildActivity(android.app.Activity::class.java).create().get()
            // Writes three v1 files in java.util.Properties format. did_data and the referrer
            // appear in two of them with different values.
            write(ModuleDataProperties.FILE_NAME, "did_data" to "111", "referrerData" to "ref0",
                "cookieTypePropData" to """{"peppermint":"pm"}""")
            write(ActiveUserProperties.FILE_NAME, "agreement_version" to "3", "send_referrer" to "Y",
                "referrer" to "ref1", "userinfo_agree_privacy" to "AGREE", "agreement_log_property" to "agreement_log_sending", "did_data" to "222")
            write(PropertyUtil.FILE_NAME, "FCM_REG_ID" to "fcm", "isAgreeNotice" to "1", "isAgreeNight" to "0")

            assertTrue(c.migrateSdkv1PropData())
            // Expected values match the keys in order. The completion flag is set. did 222 and
            // referrer ref1 come from the active-user file, not 111 and ref0 from module data. "Y"
            // becomes "true", and the privacy and log strings map to AuthKeys constants. The
            // peppermint comes out of the cookie JSON, and "1"/"0" become "true"/"false".
            assertEquals(listOf("true", "222", "ref1", "true", "3", AuthKeys.AGREEMENT_PRIVACY_VALUE_AGREE, AuthKeys.AGREEMENT_LOG_VALUE_SENDING, "pm", "fcm", "true", "false"),
                keys.map { p.getValue(it) })

            // A second run with a new did still returns true but leaves DID at 222, so the
            // migration does not repeat once it has completed.
            write(ActiveUserProperties.FILE_NAME, "did_data" to "333")
            assertTrue(c.migrateSdkv1PropData())
            assertEquals("222", p.getValue(AuthKeys.DID))
        } finally {
            saved.forEach { (k, v) -> p.setValue(k, v) }
        }
    }

    @Test
    fun referenceSdkVersionsComeFromTheSdks() {
        // Each SDK appears as a "Name SDK = version" line. The Appsflyer check uses a regex
        // because text may come before its version.
        val text = c.getReferenceSDKVersion()
        assertTrue(text, text.contains("Facebook SDK = 9.1.0\n"))
        assertTrue(text, text.contains("Adjust SDK = android4.32.0\n"))
        assertTrue(text, Regex("Appsflyer SDK = .*6\\.13\\.0").containsMatchIn(text))
    }

    @Test
    fun ageGatePermissionViewAndVersions() {
        val p = Property.INSTANCE
        try {
            // hw_ids maps identifier names to flags. With U13 on, getAgeGateU13(name) is false for
            // a name flagged true, and true for a name flagged false or not listed.
            p.setValue("base.hw_ids", """{"adid":true,"ssaid":false}""")
            c.setAgeGateU13(true)
            assertFalse(c.getAgeGateU13("adid"))
            assertTrue(c.getAgeGateU13("ssaid"))
            assertTrue(c.getAgeGateU13("other"))

            // With no stored page-shown key, setting false holds. Once the key is "true", the view
            // stays on despite setting false.
            p.setValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN, null)
            c.setHivePermissionViewOn(false)
            assertFalse(c.getHivePermissionViewOn())
            p.setValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN, "true")
            c.setHivePermissionViewOn(false)
            assertTrue(c.getHivePermissionViewOn())
        } finally {
            p.setValue("base.hw_ids", null)
            p.setValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN, null)
            c.setAgeGateU13(false)
        }

        // Replaces the requested permissions so the view data sees camera, audio, INTERNET and a
        // custom name.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).requestedPermissions =
            arrayOf("android.permission.INTERNET", "android.permission.CAMERA", "android.permission.RECORD_AUDIO", "x.CUSTOM")
        val ko = c.getPermissionViewData(HIVELanguage.KO)
        // Camera and audio map to category ids 5 and 6. INTERNET is listed under commons, and
        // x.CUSTOM is in neither list.
        assertEquals(listOf(5, 6), ko.permissions.map { it.permissionCategory.id })
        assertEquals("카메라", ko.permissions[0].title)
        assertEquals(listOf("android.permission.INTERNET"), ko.commons.map { it.nativePermissionName })
        // The title text follows the language argument: KO returns the Korean label, EN returns
        // "Camera".
        assertEquals("Camera", c.getPermissionViewData(HIVELanguage.EN).permissions[0].title)

        assertEquals(BuildConfig.VERSION_NAME, c.getModuleVersion(ModuleConst.ModuleVersion.Push))
    }
}

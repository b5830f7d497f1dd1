/*
 * Drives ActiveUser under Robolectric against a stub Backend. setUp starts the content provider,
 * resets the backend, clears the stored DID and privacy agreement, and builds ActiveUser on a
 * fresh activity, so each test begins with no agreement and no DID. The tests cover the start flow
 * across server states, a did failure, notice popup states, permission view data and permission
 * requests. Callbacks write into captured variables, and await waits for those through
 * awaitOnMainLooper.
 */
package com.daldavel.module.activeuser

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.ViewGroup
import android.widget.Button
import com.daldavel.module.activeuser.ActiveUser.REQUEST_PERMISSION_STATE
import com.daldavel.module.activeuser.ActiveUser.SHOW_POPUP
import com.daldavel.module.manager.ModuleManager.SERVER_STATE
import com.galvivo.HiveActivity
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.awaitOnMainLooper
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import com.prilerex.hivecore.Configuration.ZoneType
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.HiveKeys
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.AuthRoutes
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class ActiveUserTest {
    private lateinit var activeUser: ActiveUser

    @Before
    fun setUp() {
        // Runs HiveCoreInitProvider.onCreate so that initContext is set before any code reads it.
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
        Backend.start()
        // Clears routes and recorded requests, so that counts such as the single did request cover
        // only this test.
        Backend.reset()
        AuthImpl.isInProgressInitialize = false
        // Setting null clears both stored values, so the first start shows the agreement and makes
        // the did request.
        listOf(AuthKeys.DID, AuthKeys.AGREEMENT_PRIVACY_STATE).forEach { Property.INSTANCE.setValue(it, null) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.onCreate(activity)
        ConfigurationImpl.setAppId(APP)
        activeUser = ActiveUser(activity)
    }

    /**
     * Hands the getter to awaitOnMainLooper with 500 and returns its non-null result; every check
     * on an asynchronous callback goes through here.
     */
    private fun <T> await(get: () -> T?): T = awaitOnMainLooper(500, get)

    @Test
    fun startShowsTheAgreementOnceSetsZoneAndReportsDidOnceKept() {
        var agreed: Int? = null
        activeUser.setUserAgreeNotifier { agreed = it }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // linkedMapOf keeps insertion order, so LIVE runs first; only that pass expects the
        // agreement page, and the later passes expect no activity because the agreement has
        // already been given.
        val zones = linkedMapOf(SERVER_STATE.LIVE_SERVER to ZoneType.REAL, SERVER_STATE.SANDBOX_SERVER to ZoneType.SANDBOX,
            SERVER_STATE.STAGING_SERVER to ZoneType.TEST, SERVER_STATE.DEV_SERVER to ZoneType.DEV)
        for ((state, zone) in zones) {
            var result: Int? = null
            activeUser.setActiveUserNotifier { result = it }
            // LIVE also runs the maintenance check (no notice registered) before finishing.
            activeUser.start(state, state == SERVER_STATE.LIVE_SERVER)
            if (state == SERVER_STATE.LIVE_SERVER) {
                // The first start waits on the agreement page until the user closes it.
                val page = Robolectric.buildActivity(HiveUiActivity::class.java, await { app.nextStartedActivity }).setup()
                assertEquals(null to null, agreed to result)
                val root = page.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
                (root.getChildAt(1) as Button).performClick()
                page.pause().stop().destroy()
                assertEquals(0, await { agreed })
            }
            assertEquals(0, await { result })
            // Nothing else is started, so the agreement is shown only once across all passes.
            assertNull(app.nextStartedActivity)
            assertEquals(zone, ConfigurationImpl.getZone())
            assertEquals(false, AuthImpl.isInProgressInitialize)
        }
        assertEquals(0, agreed)
        // There are four starts, but the did call reaches the backend only once; the kept DID then
        // matches getDID.
        assertEquals(1, Backend.requests.count { it.param(HiveKeys.KEY_api) == "did" })
        assertEquals(Property.INSTANCE.getValue(AuthKeys.DID), ActiveUser.getDID())
    }

    @Test
    fun startReportsOneOnServerError() {
        // The did route now answers errno 500, so start reports 1 and no DID is kept.
        AuthRoutes.registerGatewayErrno("did", 500)
        var result: Int? = null
        activeUser.setActiveUserNotifier { result = it }
        activeUser.start(SERVER_STATE.LIVE_SERVER, false)
        assertEquals(1, await { result })
        assertNull(ActiveUser.getDID())
    }

    @Test
    fun noticeInfoNoNoticeAndServerError() {
        fun info(): Pair<SHOW_POPUP, String?> {
            var r: Pair<SHOW_POPUP, String?>? = null
            activeUser.getNoticePopupInfo { state, data -> r = state to data }
            return await { r }
        }
        // With no notice registered, the answer is NOT_SHOW with no data.
        assertEquals(SHOW_POPUP.NOT_SHOW to null, info())
        AuthRoutes.registerNotice(APP, JSONObject().put("title", "Maintenance").put("message", "Back at 10").put("button", "OK")
            .put("action", "3").put("url", "").put("remaining_time", 90))
        val (state, data) = info()
        assertEquals(SHOW_POPUP.SHOW, state)
        // data wraps the notice under "data" with notice_-prefixed keys, while remaining_time
        // keeps its name; the action set as "3" reads back as 3.
        val notice = JSONObject(data!!).getJSONObject("data")
        assertEquals("Maintenance", notice.getString("notice_title"))
        assertEquals(3, notice.getInt("notice_action"))
        assertEquals(90, notice.getInt("remaining_time"))
        // A gateway errno of 9 on the notice call gives SHOW_POPUP_ERROR and null data.
        AuthRoutes.registerGatewayErrno("notice", 9)
        assertEquals(SHOW_POPUP.SHOW_POPUP_ERROR to null, info())
    }

    @Test
    fun permissionViewDataAsJson() {
        val app = RuntimeEnvironment.getApplication()
        // Declares the two permissions that the view data is then expected to list.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions =
            arrayOf(Manifest.permission.INTERNET, Manifest.permission.POST_NOTIFICATIONS)
        var data: String? = null
        activeUser.requestPermissionViewData { data = it }
        val json = JSONObject(await { data })
        // INTERNET is expected first in commons; the first entry of the permissions array is
        // checked only by its category.
        assertEquals(Manifest.permission.INTERNET, json.getJSONArray("commons").getJSONObject(0).getString("nativePermissionName"))
        assertEquals(10, json.getJSONArray("permissions").getJSONObject(0).getInt("permissionCategory"))
    }

    @Test
    fun requestUserPermissionsReportsGrantedAndDenied() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // CAMERA is already granted and RECORD_AUDIO denied, so only RECORD_AUDIO should be asked
        // for, as checked below.
        app.grantPermissions(Manifest.permission.CAMERA)
        app.denyPermissions(Manifest.permission.RECORD_AUDIO)
        var r: Triple<REQUEST_PERMISSION_STATE, String?, String?>? = null
        activeUser.requestUserPermissions("""{"requests":["${Manifest.permission.CAMERA}","${Manifest.permission.RECORD_AUDIO}"]}""") { s, g, d -> r = Triple(s, g, d) }
        val ui = Robolectric.buildActivity(HiveUiActivity::class.java, await { app.nextStartedActivity }).setup().get()
        val asked = shadowOf(ui).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        ui.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // The state is SUCCESS even with a denial; the granted and denied lists come back as two
        // separate JSON strings.
        assertEquals(Triple(REQUEST_PERMISSION_STATE.SUCCESS, """{"grantedList":["${Manifest.permission.CAMERA}"]}""",
            """{"deniedList":["${Manifest.permission.RECORD_AUDIO}"]}"""), await { r })

        r = null
        activeUser.requestUserPermissions("") { s, g, d -> r = Triple(s, g, d) }
        // Checked without await: the empty input is expected to be rejected as WRONG_TYPE_DATA
        // within the call itself.
        assertEquals(Triple(REQUEST_PERMISSION_STATE.WRONG_TYPE_DATA, null, null), r)
    }

    companion object {
        const val APP = "com.example.game"
    }
}

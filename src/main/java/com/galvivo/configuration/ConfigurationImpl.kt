/*
 * Keeps the SDK's configuration in one singleton. On first use it resets the changed-by-API table,
 * reads the hive_config raw resource into the core Configuration class and its own fields, then
 * registers itself as the UI Configuration service. Three entry points share the mapChangedByAPI
 * table: the public setters mark a key as changed, parseXmlConfigurationFile writes only keys
 * still marked false, and parseArgConfigurationData goes through the setters so its values win
 * over the file. Many settings are thin wrappers over the core Configuration class, while others
 * live only in fields here. Helpers build provider JSON from the parsed properties, report linked
 * SDK versions, export a snapshot map and copy older stored properties into the current Property
 * store once.
 */
package com.galvivo.configuration

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Log
import com.adjust.sdk.Adjust
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.prilerex.hivecore.Configuration.HIVELanguage
import com.prilerex.hivecore.Configuration.ZoneType
import com.prilerex.hivecore.HiveContext
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.PropertyManager
import com.prilerex.hivecore.putCI
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.permission.PermissionImpl
import com.galvivo.push.PushKeys
import com.galvivo.social.SocialKeys
import com.galvivo.ui.Configuration
import com.galvivo.ui.ConfigurationContract
import com.galvivo.ui.Resource
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kotlin object, so there is one instance per process, built on first access; that first access
 * runs the init block and therefore parses hive_config.
 */
object ConfigurationImpl : ConfigurationContract.Service {
    private var _exitEventEnabled = false
    private var _facebookPermissions: List<String>? = null
    // Keys set through the API; hive_config values do not overwrite them
    private var mapChangedByAPI: MutableMap<String, Boolean> = LinkedHashMap()
    /**
     * Holds the "properties" object from the last read of hive_config that found one, and is empty
     * until then. getProvidersFromHiveConfig reads providers and trackers from it.
     */
    private var hiveConfigProperties: JSONObject = JSONObject()
    private val hiveConfigProviders: JSONObject by lazy { getProvidersFromHiveConfig() }
    var peppermintInitAppId: String = ""

    /**
     * Builds a newline-separated report with one "Name SDK = version" line per library it can
     * read. Each probe is isolated, so a missing or failing SDK drops only its own line. The
     * Google Play services line comes from an integer in the manifest meta-data and is left out
     * when that key is absent, because Bundle.getInt then gives 0. A null Facebook version is
     * skipped, but that call is not wrapped, so an exception there reaches the caller.
     */
    fun getReferenceSDKVersion(): String {
        var text = "";
        FacebookSdk.getSdkVersion()?.let {
            text += "Facebook SDK = $it\n"
        }

        try {
            val context = com.galvivo.Configuration.context
            val applicationInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            // metaData is null when the manifest declares none. The exception that follows is
            // caught by the catch-all below, so only that line is skipped.
            val bundle = applicationInfo.metaData
            val googlePlayServiceVersion = bundle.getInt("com.google.android.gms.version")
            if (googlePlayServiceVersion > 0) {
                text += "Google Play Service SDK = $googlePlayServiceVersion\n";
            }
        } catch (e: PackageManager.NameNotFoundException) {
        } catch (e: Exception) {
        }

        runCatching{
            text += "Singular SDK = 9.6.0\n";
        }

        // runCatching catches Throwable, so a NoClassDefFoundError from an SDK missing at runtime
        // is absorbed here as well as ordinary exceptions.
        runCatching{
            text += "Adjust SDK = " + Adjust.getSdkVersion() + "\n"
        }

        runCatching{
            text += "Appsflyer SDK = " + AppsFlyerLib.getInstance().sdkVersion + "\n"
        }



        return text
    }

    /**
     * Reports whether Class.forName can load the named class, which also runs its static
     * initializer. Any Exception, such as ClassNotFoundException, gives false. Errors are not
     * caught.
     */
    private fun findClassForName(name: String): Boolean {
        return try {
            Class.forName(name);
            true;
        } catch (e: Exception) {
            false;
        }
    }

    /**
     * Replaces the table with a new map in which every settable key is false. This has to run
     * before parseXmlConfigurationFile, which applies a file value only when the lookup is exactly
     * false: a key missing from the table looks up as null and is never read from the file.
     * Calling this after setters have run forgets their marks, so the next parse can overwrite
     * those values.
     */
    private fun resetTableForChangedValueByAPI() {
        this.mapChangedByAPI = LinkedHashMap()
        this.mapChangedByAPI.put(ConfigKeys.APP_ID.value, false)
        this.mapChangedByAPI.put(ConfigKeys.SERVER_ID.value, false)
        this.mapChangedByAPI.put(ConfigKeys.ZONE.value, false)
        this.mapChangedByAPI.put(ConfigKeys.USE_LOG.value, false)
        this.mapChangedByAPI.put(ConfigKeys.AGE_GATE_U13.value, false)
        this.mapChangedByAPI.put(ConfigKeys.GAME_LANGUAGE.value, false)
        this.mapChangedByAPI.put(ConfigKeys.PERMISSIONS.value, false)
        this.mapChangedByAPI.put(ConfigKeys.COMPANY.value, false)
        this.mapChangedByAPI.put(ConfigKeys.COMPANY_INDEX.value, false)
        this.mapChangedByAPI.put(ConfigKeys.HTTP_CONNECT_TIMEOUT.value, false)
        this.mapChangedByAPI.put(ConfigKeys.HTTP_READ_TIMEOUT.value, false)
        this.mapChangedByAPI.put(ConfigKeys.MAX_GAMELOG_SIZE.value, false)
        this.mapChangedByAPI.put(ConfigKeys.TRACKERS.value, false)
        this.mapChangedByAPI.put(ConfigKeys.QQAPP_ID.value, false)
        this.mapChangedByAPI.put(ConfigKeys.VKAPP_ID.value, false)
        this.mapChangedByAPI.put(ConfigKeys.WECHATAPP_ID.value, false)
        this.mapChangedByAPI.put(ConfigKeys.WECHATAPP_SECRET.value, false)
        this.mapChangedByAPI.put(ConfigKeys.WECHATPAYMENT_KEY.value, false)
        this.mapChangedByAPI.put(ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value, false)
        this.mapChangedByAPI.put(ConfigKeys.EXIT_EVENT_ENABLED.value, false)
        this.mapChangedByAPI.put(ConfigKeys.SYSTEM_UI.value, false)
        this.mapChangedByAPI.put(ConfigKeys.FACEBOOK_PERMISSIONS.value, false)
        this.mapChangedByAPI.put(ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value, false)
    }

    fun getAppId(): String {
        return this._appId
    }

    // Also read as properties (PushNetwork); the JVM names keep getAppId() and the like free.
    @get:JvmName("appIdProperty") val appId: String get() = getAppId()

    /**
     * Writes through to the core Configuration, then marks appId so a later
     * parseXmlConfigurationFile leaves it alone. Most setters below follow this write-then-mark
     * pattern.
     */
    fun setAppId(value: String) {
        this._appId = value
        this.mapChangedByAPI.put(ConfigKeys.APP_ID.value, true)
    }

    /**
     * Has no backing field: reads and writes go straight to the core Configuration, so the value
     * is shared with every other user of that class. Assigning it here does not mark the key; only
     * the public setter does.
     */
    private var _appId: String
        get() = com.prilerex.hivecore.Configuration.getAppId()
        set(value) {
            com.prilerex.hivecore.Configuration.setAppId(value)
        }

    fun getZone(): ZoneType {
        return this._zone
    }

    fun setZone(value: ZoneType) {
        this._zone = value
        this.mapChangedByAPI.put(ConfigKeys.ZONE.value, true)
    }

    /**
     * Same pass-through as _appId. The file parse assigns this directly, which is why it stays
     * unmarked.
     */
    private var _zone: ZoneType
        get() = com.prilerex.hivecore.Configuration.getZone()
        set(value) {
            com.prilerex.hivecore.Configuration.setZone(value)
        }

    fun getServerId(): String {
        return this._serverId
    }

    @get:JvmName("serverIdProperty") val serverId: String get() = getServerId()

    /**
     * Besides storing and marking the id, this sends analytics. A user-entry funnel step goes out
     * when AuthV4Impl.isSetup is true, and a server-select log goes out when the current account
     * has a non-empty vid. Both are sent after the new id is stored. parseXmlConfigurationFile
     * writes _serverId directly, so it sends neither log.
     */
    fun setServerId(value: String) {
        ConfigurationImpl._serverId = value
        mapChangedByAPI[ConfigKeys.SERVER_ID.value] = true

        if (AuthV4Impl.isSetup) {
            AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SELECT_SERVER)
        }

        // A null vid counts as empty, so an account without a vid sends no server-select log.
        val vid = AuthV4Impl.accountV4.vid ?: ""
        if (vid.isNotEmpty()) {
            AnalyticsImpl.sendLoginServerSelectLog()
        }
    }

    private var _serverId: String
        get() = com.prilerex.hivecore.Configuration.getServerId()
        set(value) {
            com.prilerex.hivecore.Configuration.setServerId(value)
        }

    fun getQQAppId(): String {
        return this._qqAppId
    }

    /**
     * Assigned only by parseXmlConfigurationFile in this object. It lives in memory and is empty
     * until the file has been read.
     */
    private var _qqAppId = ""

    /**
     * This setter and the other social-id setters below keep their values only in fields here, not
     * in the core Configuration. They reach getProvidersFromHiveConfig only if called before its
     * first lazy use.
     */
    fun setVKAppId(value: String) {
        _vkAppId = value
        mapChangedByAPI[ConfigKeys.VKAPP_ID.value] = true
    }

    fun getVKAppId(): String {
        return _vkAppId
    }

    private var _vkAppId: String = ""

    fun getWechatAppId(): String {
        return _wechatAppId
    }

    fun setWechatAppId(value: String) {
        _wechatAppId = value
        mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] = true
    }

    private var _wechatAppId: String = ""

    fun getWechatAppSecret(): String {
        return _wechatAppSecret
    }

    fun setWechatAppSecret(value: String) {
        _wechatAppSecret = value
        mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] = true
    }

    private var _wechatAppSecret: String = ""

    fun getWechatPaymentKey(): String {
        return _wechatPaymentKey
    }

    fun setWechatPaymentKey(value: String) {
        _wechatPaymentKey = value
        mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] = true
    }

    private var _wechatPaymentKey: String = ""

    fun getGoogleServerClientId(): String {
        return _googleServerClientId
    }

    fun setGoogleServerClientId(value: String) {
        _googleServerClientId = value
        mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] = true
    }

    private var _googleServerClientId: String = ""

    fun getProvidersFromHiveConfig(): JSONObject {
        var serviceProviders = hiveConfigProperties.optJSONObject("providers")
        if (serviceProviders == null) {
            serviceProviders = JSONObject()
            try {
                val facebook = JSONObject()
                // With a null permission list, facebook stays an empty object. Example: ["a","b"]
                // becomes {"permissions":{"permission":[{"@name":"a"},{"@name":"b"}]}}.
                _facebookPermissions?.let { perm ->
                    val permissions = JSONArray()
                    for (item in perm) {
                        val permission = JSONObject()
                        permission.put("@name", item)
                        permissions.put(permission)
                    }

                    val permissionsObject = JSONObject()
                    permissionsObject.put("permission", permissions)
                    facebook.put("permissions", permissionsObject)
                }
                serviceProviders.put("facebook", facebook)

            } catch (_: Exception) { }

            try {
                val google = JSONObject()
                google.put("@serverClientId", getGoogleServerClientId())
                serviceProviders.put("google", google)
            } catch (_: Exception) { }

            try {
                val wechat = JSONObject()
                wechat.put("@id", getWechatAppId())
                wechat.put("@secret", getWechatAppSecret())
                wechat.put("@paymentKey", getWechatPaymentKey())
                serviceProviders.put("wechat", wechat)
            } catch (_: Exception) { }

            try {
                val qq = JSONObject()
                qq.put("@id", getQQAppId())
                serviceProviders.put("qq", qq)
            } catch (_: Exception) { }

            try {
                val vk = JSONObject()
                vk.put("@id", getVKAppId())
                serviceProviders.put("vk", vk)
            } catch (_: Exception) { }

            // Trackers are read from the parsed properties, not from trackersJsonArray, so
            // trackers given only through setTrackers do not appear here. A single tracker object
            // is wrapped in a one-element array, so both shapes go through the same loop.
            val trackers = hiveConfigProperties.optJSONObject("trackers")
            if (trackers != null) {
                val trackerArray = trackers.optJSONArray("tracker") ?: trackers.optJSONObject("tracker")?.let { JSONArray().put(it) }
                if (trackerArray != null) {
                    val length = trackerArray.length()
                    if (length > 0) {
                        var i = 0
                        // Visits indices 0 to length-1 once each. Entries that are not objects are
                        // skipped, and the inner catch skips those without "@name". Of two
                        // trackers with the same name, only the later one remains.
                        while (true) {
                            try {
                                val tracker = trackerArray.optJSONObject(i)
                                if (tracker != null) {
                                    try {
                                        serviceProviders.put(tracker.getString("@name"), tracker)
                                    } catch (_: Exception) { }
                                }
                            } catch (_: Exception) { }

                            i++
                            if (i >= length) break
                        }
                    }
                }
            }

            // Logged only when the providers object had to be built, not when the file supplied
            // one.
            LoggerImpl.iL("getProvidersFromHiveConfig migration : \n" + serviceProviders.toString(4))
        }
        return serviceProviders;
    }

    /**
     * Looks up a provider by name ignoring case and takes the first matching key in the object's
     * iteration order, so "Facebook" finds "facebook". If no key matches, or the match is not a
     * JSON object and getJSONObject throws, it logs an error and returns a new empty object. It
     * never returns null.
     */
    fun getProviderFromHiveConfig(providerName: String): JSONObject {
        // The lazy delegate builds this once, from the state at first access. The first call of
        // this method therefore triggers the build, and settings changed afterwards, or a later
        // file parse, are not reflected.
        val serviceProviders = hiveConfigProviders

        try {
            val keys = serviceProviders.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (key.equals(providerName, ignoreCase = true)) {
                    val obj = serviceProviders.getJSONObject(key)
                    LoggerImpl.iL("[getProviderFromHiveConfig] - $key : \n" + obj.toString(4))

                    return obj
                }
            }
        } catch (e: Exception) {
        }

        LoggerImpl.e("[getProviderFromHiveConfig] - not exist '$providerName'")
        return JSONObject()
    }

    fun getUseLog(): Boolean {
        return this._useLog
    }

    fun setUseLog(value: Boolean) {
        _useLog = value
        mapChangedByAPI[ConfigKeys.USE_LOG.value] = true
    }

    /**
     * The getter reads the SDK log flag. The setter changes the core log only while remote logging
     * is off, so with remote logging on, setting false leaves the core log as it was. It always
     * sets the SDK log flag.
     */
    private var _useLog: Boolean
        get() = Logger.getLogEnable()
        set(value) {
            if (!RemoteLoggerV2.isEnableRemoteLogging()) {
                Logger.setCoreLogEnable(value)
            }

            Logger.setLogEnable(value)
        }

    fun getAgeGateU13(): Boolean {
        return this._ageGateU13
    }

    fun setAgeGateU13(value: Boolean) {
        _ageGateU13 = value
        mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] = true
    }

    private var _ageGateU13: Boolean
        get() = com.prilerex.hivecore.Configuration.getAgeGateU13()
        set(value) {
            com.prilerex.hivecore.Configuration.setAgeGateU13(value)
        }

    /**
     * Per-device override. When the key is non-blank and present in Android.getHwIds(), the stored
     * flag is inverted, and a null entry counts as false and so yields true. Example: {k: true}
     * gives false, while {k: false} or {k: null} gives true. A blank or unknown key falls back to
     * the global flag.
     */
    fun getAgeGateU13(hwIdsKey: String): Boolean {
        val hwIdsMap = Android.getHwIds()
        if (hwIdsKey.isBlank() || !hwIdsMap.containsKey(hwIdsKey)) return getAgeGateU13()

        val localAgeGateU13 = hwIdsMap.get(hwIdsKey)
        return (!(localAgeGateU13 ?: false))
    }

    private var _company: String
        get() {
            return com.prilerex.hivecore.Configuration.getCompany()
        }
        set(value) {
            com.prilerex.hivecore.Configuration.setCompany(value)
        }

    fun getCompany(): String {
        return this._company
    }

    fun setCompany(value: String) {
        _company = value
        mapChangedByAPI[ConfigKeys.COMPANY.value] = true
    }

    private var _companyIndex: Int
        get() = com.prilerex.hivecore.Configuration.getCompanyIndex()
        set(value) {
            com.prilerex.hivecore.Configuration.setCompanyIndex(value)
        }

    fun getCompanyIndex(): Int {
        return this._companyIndex
    }

    fun setCompanyIndex(value: Int) {
        _companyIndex = value
        mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] = true
    }

    /**
     * The core accessor names show these are seconds. The file defaults are 10 for connect and 15
     * for read.
     */
    private var _httpConnectTimeout: Int
        get() = com.prilerex.hivecore.Configuration.getConnectTimeoutSeconds()
        set(value) {
            com.prilerex.hivecore.Configuration.setConnectTimeoutSeconds(value)
        }

    fun getHttpConnectTimeout(): Int {
        return this._httpConnectTimeout
    }

    fun setHttpConnectTimeout(value: Int) {
        _httpConnectTimeout = value
        mapChangedByAPI.put(ConfigKeys.HTTP_CONNECT_TIMEOUT.value, true)
    }

    private var _httpReadTimeout: Int
        get() {
            return com.prilerex.hivecore.Configuration.getReadTimeoutSeconds()
        }
        set(value) {
            com.prilerex.hivecore.Configuration.setReadTimeoutSeconds(value)
        }

    fun getHttpReadTimeout(): Int {
        return this._httpReadTimeout
    }

    fun setHttpReadTimeout(value: Int) {
        _httpReadTimeout = value
        mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] = true
    }

    /**
     * Kept only in this object, not in the core Configuration, so it is false until a setter or
     * the file parse sets it.
     */
    fun getExitEventEnabled(): Boolean {
        return this._exitEventEnabled
    }

    fun setExitEventEnabled(value: Boolean) {
        _exitEventEnabled = value
        mapChangedByAPI.put(ConfigKeys.EXIT_EVENT_ENABLED.value, true)
    }

    fun getMaxGameLogSize(): Int {
        return this._maxGameLogSize
    }

    fun setMaxGameLogSize(value: Int) {
        _maxGameLogSize = value
        mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] = true
    }

    /**
     * This default of 50 is the same as the file default in parseXmlConfigurationFile, so the size
     * does not change when the key is absent.
     */
    private var _maxGameLogSize = 50

    fun getTrackers(): JSONArray {
        return trackersJsonArray
    }

    fun setTrackers(value: JSONArray) {
        trackersJsonArray = value
        mapChangedByAPI[ConfigKeys.TRACKERS.value] = true
    }

    /**
     * setTrackers assigns the caller's array itself, so later changes to that array show through
     * getTrackers and toMap.
     */
    private var trackersJsonArray = JSONArray()

    /**
     * A negative stored value is reported as 0: -1 gives 0 and 3 gives 3. toMap reads
     * Android.getSystemUI directly, so it can still export a negative value.
     */
    fun getSystemUI(): Int {
        return if (Android.getSystemUI() < 0) {
            0
        } else {
            Android.getSystemUI()
        }
    }

    fun setSystemUI(value: Int) {
        Android.setSystemUI(value)
        mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] = true
    }

    /**
     * Values are typed Any. The file parse stores Boolean, while parseArgConfigurationData stores
     * the strings "true" and "false", so readers must handle both.
     */
    private var _permissions: Map<com.galvivo.Configuration.HIVEPermissionType, Any> = LinkedHashMap()

    fun getPermissions(): Map<com.galvivo.Configuration.HIVEPermissionType, Any> {
        return _permissions
    }

    /**
     * The default argument replaces the permissions with an empty map and still marks the key, so
     * a later file parse will not refill SDWRITE.
     */
    fun setPermissions(value: Map<com.galvivo.Configuration.HIVEPermissionType, Any> = LinkedHashMap()) {
        _permissions = value
        mapChangedByAPI[ConfigKeys.PERMISSIONS.value] = true
    }

    fun getFacebookPermissions(): List<String>? {
        return _facebookPermissions
    }

    /**
     * Null and empty differ. getProvidersFromHiveConfig adds a permissions block only for a
     * non-null list, and an empty list gives an empty permission array.
     */
    fun setFacebookPermissions(value: List<String>?) {
        _facebookPermissions = value
        mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] = true
    }

    /**
     * Country and time zone pass straight to the core and set no changed mark. The file parse does
     * not read them either.
     */
    fun getHiveCountry(): String {
        return com.prilerex.hivecore.Configuration.getHiveCountry()
    }

    fun setHiveCountry(value: String) {
        com.prilerex.hivecore.Configuration.setHiveCountry(value)
    }

    fun getHiveTimeZone(): JSONObject {
        return com.prilerex.hivecore.Configuration.getTimezone()
    }

    fun setHiveTimeZone(timeZone: JSONObject) {
        com.prilerex.hivecore.Configuration.setTimezone(timeZone)
    }

    fun getModuleVersion(key: ModuleConst.ModuleVersion): String {
        return key.getVersion()
    }

    /**
     * Analytics limits live in AnalyticsImpl. These methods only forward to it and set no mark.
     */
    fun getAnalyticsSendLimit(): Int {
        return AnalyticsImpl.getAnalyticsSendLimit()
    }

    fun setAnalyticsSendLimit(value: Int) {
        AnalyticsImpl.setAnalyticsSendLimit(value)
    }

    fun getAnalyticsQueueLimit(): Int {
        return AnalyticsImpl.getAnalyticsQueueLimit()
    }

    fun setAnalyticsQueueLimit(value: Int) {
        AnalyticsImpl.setAnalyticsQueueLimit(value)
    }

    fun getAnalyticsSendCycleSeconds(): Float {
        return AnalyticsImpl.getAnalyticsSendCycleSeconds()
    }

    fun setAnalyticsSendCycleSeconds(value: Float) {
        AnalyticsImpl.setAnalyticsSendCycleSeconds(value)
    }

    fun getHivePermissionViewOn(): Boolean {
        return _hivePermissionViewOn
    }

    /**
     * If the permission page has already been shown, meaning the stored flag is non-empty, the
     * value is forced to true whatever was passed. Example: setHivePermissionViewOn(false) after
     * the page was shown leaves it true. migrateSdkv1PropData can set that stored flag.
     */
    fun setHivePermissionViewOn(value: Boolean) {
        _hivePermissionViewOn = value
        if (!TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN))) {
            _hivePermissionViewOn = true
        }
        mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] = true
    }

    private var _hivePermissionViewOn = true

    fun getPermissionViewData(language: HIVELanguage): Permission.PermissionViewData {
        return PermissionImpl.getPermissionViewData(language)
    }

    fun getHiveLanguage(): String {
        return com.prilerex.hivecore.Configuration.getGameLanguage()
    }

    @get:JvmName("hiveLanguageProperty") val hiveLanguage: String get() = getHiveLanguage()

    /**
     * With internalCalled true, SDK code can change the language without marking it as set through
     * the API. A null value is stored as an empty string.
     */
    fun setHiveLanguage(value: String?, internalCalled: Boolean) {
        if (!internalCalled) {
            mapChangedByAPI[ConfigKeys.GAME_LANGUAGE.value] = true
        }
        com.prilerex.hivecore.Configuration.setGameLanguage(value ?: "")
    }

    fun getHiveCertificationKey(): String {
        return com.prilerex.hivecore.Configuration.getHiveCertificationKey()
    }

    fun setHiveCertificationKey(value: String) {
        com.prilerex.hivecore.Configuration.setHiveCertificationKey(value)
    }

    /**
     * The theme is kept by the UI Configuration class, not the core.
     */
    fun getHiveTheme(): Configuration.HiveTheme {
        return Configuration.getHiveTheme()
    }

    fun setHiveTheme(value: Configuration.HiveTheme) {
        Configuration.setHiveTheme(value)
    }

    /**
     * Used by init. It reads the raw resource named hive_config through the context held by the
     * shared Configuration class.
     */
    fun parseXmlConfigurationFile(): Boolean {
        return parseXmlConfigurationFile(com.galvivo.Configuration.context, "hive_config")
    }

    /**
     * Returns false and changes nothing when the context is null, the raw resource is missing or
     * the XML cannot be turned into JSON. Otherwise the "properties" object replaces
     * hiveConfigProperties, and each key still marked false is copied from it, with a default when
     * the key is absent. Any exception, such as a missing "properties" object or a zone name with
     * no ZoneType, stops the walk. Keys handled before it keep their new values, later keys keep
     * their old ones, and the result is false.
     */
    private fun parseXmlConfigurationFile(context: Context?, resName: String): Boolean {
        if (context == null) {
            Log.e("HIVE", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()")
            return false
        }

        val input = Resource.openRawResource(context, resName)
        if (input == null) {
            Log.e("HIVE", "$resName file not found!")
            return false
        }

        val hiveConfig = Resource.readXmlToJSON(input)
        if (hiveConfig == null) {
            Log.e("HIVE", "hive_config.xml file is invalid format!")
            return false
        }

        try {
            val properties = hiveConfig.getJSONObject("properties")

            LoggerImpl.iL("HIVE","[hiveConfigProperties] : \n" + properties.toString(4))
            // Stored before any key is applied, so the providers builder sees these properties
            // even if a later step throws.
            hiveConfigProperties = properties

            // The check is == false rather than != true, so a key absent from the table is never
            // taken from the file.
            if (mapChangedByAPI[ConfigKeys.APP_ID.value] == false) {
                // The default is the current core value, so a missing appId leaves it unchanged.
                val defaultValue = com.prilerex.hivecore.Configuration.getAppId()
                _appId = properties.optString(ConfigKeys.APP_ID.value, defaultValue)
            }

            if (mapChangedByAPI[ConfigKeys.ZONE.value] == false) {
                // The file value is upper-cased with Locale.US before valueOf, so "sandbox"
                // becomes ZoneType.SANDBOX whatever the device locale is. A name with no matching
                // constant throws and ends the parse.
                val value = properties.optString(ConfigKeys.ZONE.value, ZoneType.REAL.getValue())
                _zone = ZoneType.valueOf(value.uppercase(Locale.US))
            }

            if (mapChangedByAPI[ConfigKeys.USE_LOG.value] == false) {
                // An absent useLog switches logging off; it does not keep the current setting.
                _useLog = properties.optBoolean(ConfigKeys.USE_LOG.value, false)
            }
            if (mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] == false) {
                // The default is the current core value, so an absent key keeps the age gate as it
                // is.
                _ageGateU13 = properties.optBoolean(ConfigKeys.AGE_GATE_U13.value, com.prilerex.hivecore.Configuration.getAgeGateU13())
            }

            if (mapChangedByAPI[ConfigKeys.SERVER_ID.value] == false) {
                // An absent serverId clears it to empty. This writes the backing property
                // directly, so setServerId's analytics logs are not sent.
                _serverId = properties.optString(ConfigKeys.SERVER_ID.value, "")
            }

            if (mapChangedByAPI[ConfigKeys.PERMISSIONS.value] == false) {
                // A new map replaces the old one. SDWRITE defaults to false and becomes true only
                // when the permissions element's text is exactly "true"; optString turns a JSON
                // true into "true".
                val permissionMap = HashMap<com.galvivo.Configuration.HIVEPermissionType, Any>()
                _permissions = permissionMap
                permissionMap[com.galvivo.Configuration.HIVEPermissionType.SDWRITE] = false

                properties.optJSONObject(ConfigKeys.PERMISSIONS.value)?.let { permissions ->
                    val value = permissions.optString(com.galvivo.Configuration.HIVEPermissionType.SDWRITE.value, "false")
                    permissionMap[com.galvivo.Configuration.HIVEPermissionType.SDWRITE] = value == "true"
                }
            }

            if (mapChangedByAPI[ConfigKeys.COMPANY.value] == false) {
                // The company defaults to "C2S" and the company index to 1 when the file leaves
                // them out.
                _company = properties.optString(ConfigKeys.COMPANY.value, "C2S")
            }

            if (mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] == false) {
                _companyIndex = properties.optInt(ConfigKeys.COMPANY_INDEX.value, 1)
            }

            if (mapChangedByAPI[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] == false) {
                _httpConnectTimeout = properties.optInt(ConfigKeys.HTTP_CONNECT_TIMEOUT.value, 10)
            }

            if (mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] == false) {
                _httpReadTimeout = properties.optInt(ConfigKeys.HTTP_READ_TIMEOUT.value, 15)
            }

            if (mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] == false) {
                _maxGameLogSize = properties.optInt(ConfigKeys.MAX_GAMELOG_SIZE.value, 50)
            }

            if (mapChangedByAPI[ConfigKeys.EXIT_EVENT_ENABLED.value] == false) {
                _exitEventEnabled = properties.optBoolean(ConfigKeys.EXIT_EVENT_ENABLED.value, false)

            }

            // There are three outcomes. If the key is absent the list is null. If the key is
            // present but is not an object, the list is empty. If it is an object, the list holds
            // the strings under "value", which may be an array or a single value. Example:
            // {"value":["a","b"]} gives [a, b], and {"value":"a"} gives [a].
            if (mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] == false) {
                val permissions = properties.optJSONObject(ConfigKeys.FACEBOOK_PERMISSIONS.value)
                if (!properties.has(ConfigKeys.FACEBOOK_PERMISSIONS.value)) {
                    _facebookPermissions = null
                } else {
                    val tempList = ArrayList<String>()
                    if (permissions != null) {
                        var array = permissions.optJSONArray("value")
                        if (array == null) {
                            array = JSONArray()
                            if (permissions.has("value")) {
                                array.put(permissions.optString("value"))
                            }
                        }

                        val length = array.length()
                        if (length > 0) {
                            var i = 0
                            // Visits each index once. optString turns non-string elements into
                            // text, so the number 1 becomes "1".
                            while (true) {
                                val value = array.optString(i)
                                tempList.add(value)
                                i++
                                if (i >= length) {
                                    break
                                }
                            }
                        }
                    }
                    _facebookPermissions = tempList
                }
            }

            // An array under "tracker" is kept as it is, and a single object is wrapped in a
            // one-element array. If trackers or tracker is missing, trackersJsonArray keeps its
            // current value.
            if (mapChangedByAPI[ConfigKeys.TRACKERS.value] == false) {
                properties.optJSONObject(ConfigKeys.TRACKERS.value)?.let { trackers ->
                    trackers.optJSONArray(ConfigKeys.TRACKER.value)?.let { trackerArray ->
                        trackersJsonArray = trackerArray;
                    } ?: run {
                        if (trackers.has(ConfigKeys.TRACKER.value)) {
                            val tracker = trackers.optJSONObject(ConfigKeys.TRACKER.value)
                            val array = JSONArray()
                            array.put(tracker)
                            trackersJsonArray = array
                        }
                    }
                }
            }

            if (mapChangedByAPI[ConfigKeys.QQAPP_ID.value] == false) {
                // The current field is passed as the default, so each social id is looked up with
                // its present value as the fallback.
                _qqAppId = Android.jsonOptString(properties, ConfigKeys.QQAPP_ID.value, _qqAppId)
            }

            if (mapChangedByAPI[ConfigKeys.VKAPP_ID.value] == false) {
                _vkAppId = Android.jsonOptString(properties, ConfigKeys.VKAPP_ID.value, _vkAppId)
            }

            if (mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] == false) {
                _wechatAppId = Android.jsonOptString(properties, ConfigKeys.WECHATAPP_ID.value, _wechatAppId)
            }

            if (mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] == false) {
                _wechatAppSecret = Android.jsonOptString(properties, ConfigKeys.WECHATAPP_SECRET.value, _wechatAppSecret)
            }

            if (mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] == false) {
                _wechatPaymentKey = Android.jsonOptString(properties, ConfigKeys.WECHATPAYMENT_KEY.value, _wechatPaymentKey)
            }

            if (mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] == false) {
                _googleServerClientId = Android.jsonOptString(properties, ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value, _googleServerClientId)
            }

            // Goes through Android.setSystemUI rather than setSystemUI, so the key stays unmarked
            // and a later parse can still change it. A missing key resets it to 0.
            if (mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] == false) {
                val value = properties.optInt(ConfigKeys.SYSTEM_UI.value, 0)
                Android.setSystemUI(value)
            }

            if (mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] == false) {
                // Assigned directly, so the forcing rule in setHivePermissionViewOn (page already
                // shown) does not apply to the file value.
                _hivePermissionViewOn = properties.optBoolean(ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value, true)
            }

            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Applies launch arguments passed as JSON, and every key is optional. Most go through the
     * public setters, which mark them, so a later parseXmlConfigurationFile does not override
     * them. showLog can only switch the SDK log on and does not mark useLog. timeoutSeconds sets
     * only the connect timeout, and only when it is above 0. Empty appId, serverId or gameLanguage
     * strings are ignored. Returns false for a null context or a thrown exception; after an
     * exception, keys applied before it stay applied.
     */
    fun parseArgConfigurationData(context: Context?, argJsonData: JSONObject): Boolean {

        Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData")
        if (context == null) {
            Log.e("HIVE", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()")
            return false
        }

        try {
            Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, parse data start")
            if (argJsonData.has("showLog") && argJsonData.optBoolean("showLog")) {
                Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, showLog true")
                Logger.setLogEnable(true)
            }

            // true selects SANDBOX and false selects REAL; without the key the zone is left as it
            // is.
            if (argJsonData.has("useSandbox")) {
                if (argJsonData.optBoolean("useSandbox")) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, useSandbox")
                    setZone(ZoneType.SANDBOX)
                } else {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, useLive")
                    setZone(ZoneType.REAL)
                }
            }

            // The key must be present and non-empty, so "" cannot clear an app id set earlier.
            if (argJsonData.has("appId") && !argJsonData.optString("appId").isNullOrEmpty()) {
                Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, appId")
                setAppId(argJsonData.optString("appId"))
            }

            // Values are stored as the strings "true" or "false", unlike the Boolean the file
            // parse stores.
            if (argJsonData.has("permissionWriteExternalStorage")) {
                val map: MutableMap<com.galvivo.Configuration.HIVEPermissionType, Any> = HashMap()
                if (argJsonData.optBoolean("permissionWriteExternalStorage")) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, permissionWriteExternalStorage true")
                    map[com.galvivo.Configuration.HIVEPermissionType.SDWRITE] = "true"
                } else {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, permissionWriteExternalStorage false")
                    map[com.galvivo.Configuration.HIVEPermissionType.SDWRITE] = "false"
                }
                setPermissions(map)
            }

            if (argJsonData.has("serverId") && !argJsonData.optString("serverId").isNullOrEmpty()) {
                Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, serverId : " + argJsonData.optString("serverId"))
                // setServerId can also send analytics logs; see that method.
                setServerId(argJsonData.optString("serverId"))
            }

            if (argJsonData.has("gameLanguage") && !argJsonData.optString("gameLanguage").isNullOrEmpty()) {
                Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, gameLanguage : " + argJsonData.optString("gameLanguage"))
                setHiveLanguage(argJsonData.optString("gameLanguage"),false)
            }

            // The notice popup setting is held by AuthImpl, not here, and has no changed mark.
            if (argJsonData.has("showNotice")) {
                if (!argJsonData.optBoolean("showNotice")) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, showNotice false")
                    AuthImpl.setShowsNoticePopup(false)
                } else {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, showNotice true")
                    AuthImpl.setShowsNoticePopup(true)
                }
            }
            if (argJsonData.has("timeoutSeconds") && argJsonData.optInt("timeoutSeconds") > 0) {
                Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, timeoutSeconds : " + argJsonData.optInt("timeoutSeconds"))
                setHttpConnectTimeout(argJsonData.optInt("timeoutSeconds"))
            }

            if (argJsonData.has("showHivePermissionView")) {
                if (!argJsonData.optBoolean("showHivePermissionView")) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, showHivePermissionView false")
                    setHivePermissionViewOn(false)
                } else {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, showHivePermissionView true")
                    setHivePermissionViewOn(true)
                }
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Copies values from older module property stores into the current Property store, once, gated
     * by the MIGRATION_COMPLETION property. Three sections run in order: module manager data,
     * active-user data, then push data. If either of the first two fails, it returns false without
     * setting the completion flag, so the next call retries from the start. A failure in the push
     * section is only printed, and completion is still recorded. Returns true when the copy
     * finishes or was already done.
     */
    fun migrateSdkv1PropData(): Boolean {
        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData")
        if (TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.MIGRATION_COMPLETION))) {
            try {
                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration ModuleManager PropData")
                com.daldavel.module.manager.ModuleDataProperties.setContext(HiveActivity.getRecentActivity().applicationContext)
                com.daldavel.module.manager.ModuleDataProperties.loadProperties()
                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration ModuleManager PropData(load)")

                val analyticsId = com.daldavel.module.manager.ModuleDataProperties.getProperty("common.analytics_id")
                if (!TextUtils.isEmpty(analyticsId)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - Analytic Id : commonAnalyticsId")
                    // The analytics id goes into the core's own property file under the core key,
                    // not into Property.
                    val manager = PropertyManager.getInstance("hivecoreconfig.dat")
                    manager.set("com.prilerex.hivecore.Configuration.HIVE_ANALYTICS_ID", analyticsId)
                }

                val referrer = com.daldavel.module.manager.ModuleDataProperties.getProperty("referrerData")
                if (!TextUtils.isEmpty(referrer)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - referrer")
                    Property.INSTANCE.setValue("auth.referrer", referrer)
                }

                val cookieTypeData = com.daldavel.module.manager.ModuleDataProperties.getProperty("cookieTypePropData")
                if (!TextUtils.isEmpty(cookieTypeData)) {
                    try {
                        // Malformed cookie data is caught here, so the rest of the section still
                        // runs.
                        val cookieTypeProperties = JSONObject(cookieTypeData)
                        if (cookieTypeProperties.has("peppermint")) {
                            Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - peppermint : " + cookieTypeProperties.optString("peppermint"))
                            Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, cookieTypeProperties.optString("peppermint"))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // A DID found later in the active-user section overwrites this one, and the
                // active-user referrer likewise overwrites auth.referrer.
                val deviceId = com.daldavel.module.manager.ModuleDataProperties.getProperty("did_data")
                if (!TextUtils.isEmpty(deviceId)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - DID : $deviceId")
                    Property.INSTANCE.setValue(AuthKeys.DID, deviceId)
                }
            } catch (e: Exception) {

                e.printStackTrace()
                return false
            }

            try {
                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration ActiveUser PropData")
                com.daldavel.module.activeuser.ActiveUserProperties.loadProperties(HiveActivity.getRecentActivity().applicationContext)
                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration ActiveUser PropData(load)")

                val agreementVersion = com.daldavel.module.activeuser.ActiveUserProperties.getProperty("agreement_version")
                if (!TextUtils.isEmpty(agreementVersion)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementVersion : $agreementVersion")
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_VERSION, agreementVersion)
                }

                val agreementVersionData = com.daldavel.module.activeuser.ActiveUserProperties.getProperty("agreement_version_data")
                if (!TextUtils.isEmpty(agreementVersionData)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementVersionData : $agreementVersionData")
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_SCHEME_DATA, agreementVersionData)
                }

                val agreementSmsProperty = com.daldavel.module.activeuser.ActiveUserProperties.getProperty("agreement_sms_property")
                if (!TextUtils.isEmpty(agreementSmsProperty)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementSmsProperty : $agreementSmsProperty")
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_STATE, agreementSmsProperty)
                }

                val agreementExSchemeData = com.daldavel.module.activeuser.ActiveUserProperties.getProperty("agreement_ex_scheme_data")
                if (!TextUtils.isEmpty(agreementExSchemeData)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementExSchemeData : $agreementExSchemeData")
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA, agreementExSchemeData)
                }

                val sendReferrer = com.daldavel.module.activeuser.ActiveUserProperties.getProperty("send_referrer")
                if (!TextUtils.isEmpty(sendReferrer)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - sendreferrer : $sendReferrer")
                    // Only "Y" sets the flag; any other value is logged and ignored.
                    if (sendReferrer == "Y") {
                        Property.INSTANCE.setValue("auth.is_sent_referrer", "true")
                    }
                }

                val referrerActiveUser = com.daldavel.module.activeuser.ActiveUserProperties.getProperty("referrer")
                if (!TextUtils.isEmpty(referrerActiveUser)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - referrerActiveUser : $referrerActiveUser")
                    Property.INSTANCE.setValue("auth.referrer", referrerActiveUser)
                }

                val userinfoAgreePrivacy = com.daldavel.module.activeuser.ActiveUserProperties.getProperty("userinfo_agree_privacy")
                if (!TextUtils.isEmpty(userinfoAgreePrivacy)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - userinfoAgreePrivacy : $userinfoAgreePrivacy")
                    // Only AGREE and COMPLETED map to stored states; other values are dropped.
                    if (userinfoAgreePrivacy == "AGREE") {
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_AGREE)
                    } else if (userinfoAgreePrivacy == "COMPLETED") {
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED)
                    }
                }

                val downloadcheckAppVer = com.daldavel.module.activeuser.ActiveUserProperties.getProperty("downloadcheck_app_ver")
                if (!TextUtils.isEmpty(downloadcheckAppVer)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - downloadcheckAppVer : $downloadcheckAppVer")
                    Property.INSTANCE.setValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION, downloadcheckAppVer)
                }

                val agreementLogProperty = com.daldavel.module.activeuser.ActiveUserProperties.getProperty("agreement_log_property")
                if (!TextUtils.isEmpty(agreementLogProperty)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementLogProperty : $agreementLogProperty")
                    // Only these two exact texts are carried over; any other value is logged and
                    // dropped.
                    if (agreementLogProperty == "agreement_log_sending") {
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_SENDING)
                    } else if (agreementLogProperty == "agreement_log_completed") {
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED)
                    }
                }

                // Any non-empty value marks the permission page as shown, which afterwards makes
                // setHivePermissionViewOn keep the view on.
                val permissionCheck = com.daldavel.module.activeuser.ActiveUserProperties.getProperty("permission_check")
                if (!TextUtils.isEmpty(permissionCheck)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - permissionCheck : $permissionCheck")
                    Property.INSTANCE.setValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN, "true")
                }

                val checkPermissionData = com.daldavel.module.activeuser.ActiveUserProperties.getProperty("check_permission_data")
                // Copied only for the exact text check_permission_checked.
                if (!TextUtils.isEmpty(checkPermissionData) && checkPermissionData == "check_permission_checked") {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - checkPermissionData : $checkPermissionData")
                    Property.INSTANCE.setValue(AuthKeys.IS_CHECKED_PERMISSION, "true")
                }

                val agreementCountryVersionWithVid = com.daldavel.module.activeuser.ActiveUserProperties.getProperty("agreement_country_version_with_vid")
                if (!TextUtils.isEmpty(agreementCountryVersionWithVid)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementCountryVersionWithVid : $agreementCountryVersionWithVid")
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, agreementCountryVersionWithVid)
                }

                val permissionViewDataShown = com.daldavel.module.activeuser.ActiveUserProperties.getProperty("permission_view_data_shown")
                if (!TextUtils.isEmpty(permissionViewDataShown)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - permissionViewDataShown : $permissionViewDataShown")
                    Property.INSTANCE.setValue(AuthKeys.PERMISSION_VIEW_DATA_SHOWN, "true")
                }

                val activeUserDeviceId = com.daldavel.module.activeuser.ActiveUserProperties.getProperty("did_data")
                if (!TextUtils.isEmpty(activeUserDeviceId)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - DID : $activeUserDeviceId")
                    Property.INSTANCE.setValue(AuthKeys.DID, activeUserDeviceId)
                }
            } catch (e: Exception) {

                e.printStackTrace()
                return false
            }

            try {
                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration Push PropData")
                com.daldavel.module.push.PropertyUtil.getInstance(HiveActivity.getRecentActivity().applicationContext)
                com.daldavel.module.push.PropertyUtil.loadProperty()
                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration Push PropData(load)")

                val regidFcm = com.daldavel.module.push.PropertyUtil.getProperty("FCM_REG_ID")
                if (!TextUtils.isEmpty(regidFcm)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - fcmRegistrationId : $regidFcm")
                    Property.INSTANCE.setValue(PushKeys.REGID_FCM, regidFcm)
                }

                val regidAmazon = com.daldavel.module.push.PropertyUtil.getProperty("AmazonPushRegId")
                if (!TextUtils.isEmpty(regidAmazon)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - amazonRegistrationId : $regidAmazon")
                    Property.INSTANCE.setValue(PushKeys.REGID_AMAZON, regidAmazon)
                }

                val usePush = com.daldavel.module.push.PropertyUtil.getProperty("isPush")
                if (!TextUtils.isEmpty(usePush)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - usePush : $usePush")
                    Property.INSTANCE.setValue(PushKeys.USE_PUSH, usePush)
                }

                val pushNotice = com.daldavel.module.push.PropertyUtil.getProperty("isAgreeNotice")
                if (!TextUtils.isEmpty(pushNotice)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - pushNotice : $pushNotice")
                    // Push flags are stored as text: "1" becomes "true", and any other non-empty
                    // value, such as "0", becomes "false".
                    if (pushNotice == "1") {
                        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NOTICE, "true")
                    } else {
                        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NOTICE, "false")
                    }
                }

                val pushNight = com.daldavel.module.push.PropertyUtil.getProperty("isAgreeNight")
                if (!TextUtils.isEmpty(pushNight)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - pushNight : $pushNight")
                    if (pushNight == "1") {
                        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NIGHT, "true")
                    } else {
                        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NIGHT, "false")
                    }
                }

                val localOperation = com.daldavel.module.push.PropertyUtil.getProperty("isOperation")
                if (!TextUtils.isEmpty(localOperation)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - localOperation : $localOperation")
                    Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, localOperation)
                }

                val remoteOperation = com.daldavel.module.push.PropertyUtil.getProperty("isGCMOperation")
                if (!TextUtils.isEmpty(remoteOperation)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - remoteOperation : $remoteOperation")
                    Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, remoteOperation)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Reached only after the first two sections succeeded.
            Property.INSTANCE.setValue(AuthKeys.MIGRATION_COMPLETION, "true")

            Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, sdk v1 migration process over")
        } else {
            Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, already completed migration")
        }

        return true
    }

    /**
     * Returns a fixed string; it queries no library.
     */
    fun getPeppermintNativeVersion(): String {
        return "Hub v.2.8.0"
    }

    /**
     * Exports a snapshot keyed by the ConfigKeys strings, so the server id appears under
     * "_serverId". Booleans and numbers are mostly turned into strings, but companyIndex stays an
     * Int and hivePermissionViewOn a Boolean. Permissions, trackers and facebook permissions are
     * the current objects themselves, not copies.
     */
    fun toMap(): Map<String, Any?> {
        val map: MutableMap<String, Any?> = LinkedHashMap()
        map.put(ConfigKeys.APP_ID.value, getAppId())
        map.put(ConfigKeys.SERVER_ID.value, getServerId())
        map.put(ConfigKeys.ZONE.value, getZone().name)
        map.put(ConfigKeys.USE_LOG.value, java.lang.String.valueOf(getUseLog()))
        map.put(ConfigKeys.AGE_GATE_U13.value, java.lang.String.valueOf(getAgeGateU13()))
        map.put(ConfigKeys.GAME_LANGUAGE.value, getHiveLanguage())
        map.put(ConfigKeys.PERMISSIONS.value, getPermissions())
        map.put(ConfigKeys.COMPANY.value, getCompany())
        map.put(ConfigKeys.COMPANY_INDEX.value, getCompanyIndex())
        map.put(ConfigKeys.HTTP_CONNECT_TIMEOUT.value, java.lang.String.valueOf(getHttpConnectTimeout()))
        map.put(ConfigKeys.HTTP_READ_TIMEOUT.value, java.lang.String.valueOf(getHttpReadTimeout()))
        map.put(ConfigKeys.MAX_GAMELOG_SIZE.value, java.lang.String.valueOf(getMaxGameLogSize()))
        map.put(ConfigKeys.TRACKERS.value, getTrackers())
        map.put(ConfigKeys.QQAPP_ID.value, getQQAppId())
        map.put(ConfigKeys.VKAPP_ID.value, getVKAppId())
        map.put(ConfigKeys.WECHATAPP_ID.value, getWechatAppId())
        map.put(ConfigKeys.WECHATAPP_SECRET.value, getWechatAppSecret())
        map.put(ConfigKeys.WECHATPAYMENT_KEY.value, getWechatPaymentKey())
        map.put(ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value, getGoogleServerClientId())
        // Uses the raw value, not the clamped getSystemUI, so -1 is exported as "-1".
        map.put(ConfigKeys.SYSTEM_UI.value, java.lang.String.valueOf(Android.getSystemUI()))
        map.put(ConfigKeys.EXIT_EVENT_ENABLED.value, java.lang.String.valueOf(getExitEventEnabled()))
        map.put(ConfigKeys.FACEBOOK_PERMISSIONS.value, getFacebookPermissions())
        map.put(ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value, getHivePermissionViewOn())
        return map
    }

    override fun getServiceGameLanguage(): String {
        return getHiveLanguage()
    }

    /**
     * Sets HiveContext's locale to the game language on every call before returning its resource
     * context, so resources resolve in the current language.
     */
    override fun getServiceResourceContext(): Context {
        HiveContext.updateLocale(getServiceGameLanguage())
        return HiveContext.getResourceContext()
    }

    /**
     * Each call builds a new object and passes it to putCI.
     */
    override fun getServiceJSONObjectCI(): JSONObject {
        return putCI(JSONObject())
    }

    override fun getConnectTimeoutSeconds(): Int {
        return getHttpConnectTimeout()
    }

    // Placed after all property initializers so the parsed configuration is not overwritten
    init {
        // Order matters: the table must be reset before the parse reads its false flags, and the
        // service is registered last, once the parsed values are in place.
        resetTableForChangedValueByAPI()
        parseXmlConfigurationFile()
        Configuration.setService(this)
    }

    /**
     * These strings are the keys in the hive_config properties, in the changed table and in
     * toMap's output. TRACKER is the inner element name under trackers.
     */
    private enum class ConfigKeys(val value: String) {
        APP_ID("appId"),
        SERVER_ID("_serverId"),
        ZONE("zone"),
        USE_LOG("useLog"),
        AGE_GATE_U13("ageGateU13"),
        COMPANY("company"),
        COMPANY_INDEX("companyIndex"),
        GAME_LANGUAGE("gameLanguage"),
        PERMISSIONS("permissions"),
        HTTP_CONNECT_TIMEOUT("httpConnectTimeout"),
        HTTP_READ_TIMEOUT("httpReadTimeout"),
        MAX_GAMELOG_SIZE("maxGameLogSize"),
        TRACKERS("trackers"),
        TRACKER("tracker"),
        QQAPP_ID("qqAppId"),
        VKAPP_ID("vkAppId"),
        WECHATAPP_ID("wechatAppId"),
        WECHATAPP_SECRET("wechatAppSecret"),
        WECHATPAYMENT_KEY("wechatPaymentKey"),
        GOOGLE_SERVER_CLIENT_ID("googleServerClientId"),
        EXIT_EVENT_ENABLED("exitEventEnabled"),
        SIGN_IN("signin"),
        CONNECT("connect"),
        ACHIEVEMENT("achievement"),
        SYNC_ACCOUNT("syncAccount"),
        SYSTEM_UI("systemUI"),
        FACEBOOK_PERMISSIONS("facebookPermissions"),
        HIVE_PERMISSSION_VIEW_ON("hivePermissionViewOn");
    }
}

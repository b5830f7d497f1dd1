/*
 * Holds process-wide core settings in one object. Public values are Kotlin properties whose JVM
 * accessors are renamed, such as zoneValue, so the explicit getZone and setZone functions can keep
 * the plain names without a signature clash. Private values are reachable only through their get
 * and set functions. The analytics id is read from and written to a property store instead of a
 * field.
 */
package com.prilerex.hivecore

import org.json.JSONObject
import java.util.UUID

/**
 * Core settings shared by the protocol layer and the SDK. Values read as properties by some callers
 * and through get/set functions by others keep both forms.
 */
object Configuration {
    enum class ZoneType(private val value: String) {
        /**
         * getValue gives the lowercase zone name; REAL gives "real".
         */
        SANDBOX("sandbox"), TEST("test"), DEV("dev"), REAL("real");

        fun getValue() = value
    }

    /**
     * Each value is a language tag; simplified and traditional Chinese use the script forms
     * "zh-hans" and "zh-hant".
     */
    enum class HIVELanguage(val value: String) {
        EN("en"), KO("ko"), JA("ja"), ZHS("zh-hans"), ZHT("zh-hant"), DE("de"), ES("es"), FR("fr"),
        IT("it"), PT("pt"), RU("ru"), TH("th"), TR("tr"), VI("vi"), ID("id"), AR("ar")
    }

    /**
     * Key under which the analytics id is stored in hivecoreconfig.dat.
     */
    private const val HIVE_ANALYTICS_ID = "com.prilerex.hivecore.Configuration.HIVE_ANALYTICS_ID"

    @get:JvmName("zoneValue") @set:JvmName("zoneValue")
    var zone: ZoneType = ZoneType.REAL

    @get:JvmName("appIdValue") @set:JvmName("appIdValue")
    var appId: String = ""

    @get:JvmName("companyValue") @set:JvmName("companyValue")
    var company: String = "C2S"

    @get:JvmName("companyIndexValue") @set:JvmName("companyIndexValue")
    var companyIndex: Int = 1

    /**
     * Fixed at build time from the module's version name.
     */
    val sdkVersion: String = BuildConfig.VERSION_NAME

    /** Mirror domains by host + path, as JSON text (see UrlManager.getMirrorUrl). */
    var mirrorUrl: String? = null

    private var serverId = ""
    private var ageGateU13 = false
    /**
     * Both timeouts are in seconds, 10 unless set.
     */
    private var connectTimeoutSeconds = 10
    private var readTimeoutSeconds = 10
    private var hiveCountry = ""
    private var timezone = JSONObject()
    private var gameLanguage = ""
    private var hiveCertificationKey = ""

    fun getZone() = zone
    fun setZone(value: ZoneType) { zone = value }
    fun getAppId() = appId
    fun setAppId(value: String) { appId = value }
    fun getCompany() = company
    fun setCompany(value: String) { company = value }
    fun getCompanyIndex() = companyIndex
    fun setCompanyIndex(value: Int) { companyIndex = value }
    fun getServerId() = serverId
    fun setServerId(value: String) { serverId = value }
    fun getAgeGateU13() = ageGateU13
    fun setAgeGateU13(value: Boolean) { ageGateU13 = value }
    fun getConnectTimeoutSeconds() = connectTimeoutSeconds
    fun setConnectTimeoutSeconds(value: Int) { connectTimeoutSeconds = value }
    fun getReadTimeoutSeconds() = readTimeoutSeconds
    fun setReadTimeoutSeconds(value: Int) { readTimeoutSeconds = value }
    fun getHiveCountry() = hiveCountry
    fun setHiveCountry(value: String) { hiveCountry = value }
    fun getTimezone() = timezone
    fun setTimezone(value: JSONObject) { timezone = value }
    fun getGameLanguage() = gameLanguage
    fun setGameLanguage(value: String) { gameLanguage = value }
    fun getHiveCertificationKey() = hiveCertificationKey
    fun setHiveCertificationKey(value: String) { hiveCertificationKey = value }

    /** The install's analytics id, made once and kept in hivecoreconfig.dat. */
    @Synchronized
    fun getAnalyticsId(): String {
        // Synchronized so two first calls cannot each create and store a different random UUID;
        // once one is stored, later calls return that same id.
        val manager = PropertyManager.getInstance("hivecoreconfig.dat")
        return manager.get(HIVE_ANALYTICS_ID) ?: UUID.randomUUID().toString().also { manager.set(HIVE_ANALYTICS_ID, it) }
    }
}

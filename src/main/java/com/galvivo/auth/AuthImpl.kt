/*
 * Runs the v1 auth flows, mostly by handing work to background threads or protocol requests and
 * bringing each result back to the main thread through mainHandler. initializeV1 gets a DID on a
 * worker thread, then on the main thread runs checkPermissions and then runAgreement, and the
 * stored initializeListener is answered later through onInitializeFinishV1. The object holds
 * shared state, namely the in-progress flags, the current account and the listeners, which the
 * runnables and lifecycles in this package read and reset. Persisted values live in Property under
 * the AuthKeys names.
 */
package com.galvivo.auth

import android.Manifest
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.prilerex.hivecore.Configuration.HIVELanguage
import com.prilerex.hivecore.Configuration.ZoneType
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.activeuser.GetNotice
import com.prilerex.hiveprotocol.analytics.AnalyticsLog
import com.prilerex.hiveprotocol.logincenter.Login
import com.galvivo.Auth
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.SocialKeys
import com.galvivo.ui.HiveUiActivity
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Auth v1: initialize (DID, permission and agreement steps, maintenance check), the maintenance
 * notice, the login-center account login, terms and runtime permissions.
 */
object AuthImpl {
    /** Result of the agreement step that lets initialize go on. */
    const val ON_AGREEMENT_UI_FINISH_DO_PGS_LOGIN_PROC = 1

    interface AuthInitListener {
        fun onFinish(resultCode: Int)
    }

    interface AgreementUIFinishListener {
        fun onFinish(resultCode: Int)
    }

    interface UserAgreeListener {
        fun onUserAgreeResult(result: Int)
    }

    /** A blocked user's notice from the login center. */
    class AuthMaintenanceInfoInternal(
        val title: String?,
        val message: String?,
        val htmlMessage: String?,
        val button: String?,
        val action: Auth.AuthMaintenanceActionType,
        val url: String?,
        val remainingTime: Int,
        val customerButton: String?,
        val customerLink: String?
    )

    /**
     * Set by initializeV1 and never cleared in this object; while it is true, every later
     * initializeV1 call is answered with IN_PROGRESS.
     */
    @Volatile
    var isInProgressInitialize = false
    @Volatile
    var isInitialize = false
    /**
     * Set by login and cleared by AccountResetRunnable and BlockedUserLifecycle before they
     * report.
     */
    @Volatile
    var isLoginInProgress = false
    var loginType: Auth.LoginType? = null
    var currentAccount: Auth.Account? = null
    var recentSelectAccountUrl: String? = null

    private var _showsNoticePopup = true
    val showsNoticePopup: Boolean get() = _showsNoticePopup
    fun setShowsNoticePopup(isShow: Boolean) {
        _showsNoticePopup = isShow
    }

    /**
     * Kept from the last initializeV1 call that was not rejected, so onInitializeFinishV1 can
     * answer it; a rejected call leaves it as it was.
     */
    private var initializeListener: Auth.AuthInitializeListener? = null
    private var userAgreeListener: UserAgreeListener? = null
    /**
     * Cleared only inside the main-thread post of requestPermissionViewData, so it stays set until
     * that post has run.
     */
    private var isInProgressPermissionViewData = false
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * DID (stored one or a new one from the activeuser server), then the permission and agreement
     * steps; agreementUIFinishListener replaces the default AgreementFinishListener when given.
     */
    fun initializeV1(
        zone: ZoneType,
        listener: Auth.AuthInitializeListener?,
        agreementUIFinishListener: AgreementUIFinishListener?
    ) {
        val fApiName = "initializeV1"
        LoggerImpl.apiCalledLog(Auth.TAG, "$fApiName zone: $zone")
        // A second call is answered on the main thread through its own listener and does not
        // replace the stored one or the zone.
        if (isInProgressInitialize) {
            mainHandler.post(InitializeFinishRunnable(fApiName,
                ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthServerResponseNotSuccessful, "initialize in progress"),
                listener, null))
            return
        }
        isInProgressInitialize = true
        initializeListener = listener
        ConfigurationImpl.setZone(zone)

        Thread {
            // The network request for a DID runs only when none is stored yet; with a stored DID
            // the step counts as a success.
            val result = if (Property.INSTANCE.getValue(AuthKeys.DID).isNullOrEmpty()) requestDid() else ResultAPI()
            if (result.isFailure()) {
                InitializeResultListener(fApiName, listener).onAuthInitialize(result, null)
                return@Thread
            }
            // resultCode is not read; once the permission step finishes, the agreement step always
            // runs.
            val initListener = object : AuthInitListener {
                override fun onFinish(resultCode: Int) {
                    runAgreement(agreementUIFinishListener ?: AgreementFinishListener())
                }
            }
            // The permission prompt and the agreement UI need the main thread, so the worker
            // thread hands off here.
            mainHandler.post { checkPermissions(PermissionInitCallback(initListener)) }
        }.start()
    }

    fun onInitializeFinishV1(authInitResult: Auth.AuthInitResult) {
        InitializeResultListener("initializeV1", initializeListener).onAuthInitialize(ResultAPI(), authInitResult)
    }

    /**
     * Runs on the initialize worker thread because the request blocks. A reply other than success
     * is turned into an IOException, and that exception, like a JSON parse error, ends as a
     * NETWORK result.
     */
    private fun requestDid(): ResultAPI = try {
        val context = Configuration.context
        val body = JSONObject()
            .put(HiveKeys.KEY_api, "did")
            .put(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
            .put(HiveKeys.KEY_model, Android.deviceModel)
            .put("device_id", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "")
        val reply = Request(UrlManager.ActiveUser.getDid).post(body.toString())
        val response = if (reply.result.isSuccess()) JSONObject(reply.contentString) else throw IOException(reply.result.toString())
        val did = response.optString("did")
        // Both tests must pass: {"errno":0,"did":""} is RESPONSE_FAIL, and a reply with no errno
        // reads as -1 and fails as well.
        if (response.optInt("errno", -1) == 0 && did.isNotEmpty()) {
            Property.INSTANCE.setValue(AuthKeys.DID, did)
            ResultAPI()
        } else {
            ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthServerResponseNotSuccessful, "[initializeV1] did: $response")
        }
    } catch (e: Exception) {
        ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthServerResponseNotSuccessful, "[initializeV1] did network error: $e")
    }

    /** Asks once for the storage permission when the configuration enables it. */
    private fun checkPermissions(callback: () -> Unit) {
        val storage = ConfigurationImpl.getPermissions()[Configuration.HIVEPermissionType.SDWRITE]
        // toString() matches both a Boolean true and the string "true"; a missing entry gives
        // "null" and skips the prompt.
        if (Property.INSTANCE.getValue(AuthKeys.IS_CHECKED_PERMISSION).isNullOrEmpty() && storage.toString() == "true") {
            // The flag is stored before the prompt is shown, so the storage permission is asked
            // for only while no flag is stored.
            Property.INSTANCE.setValue(AuthKeys.IS_CHECKED_PERMISSION, "true")
            PlatformHelper.requestUserPermissions(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                object : PlatformHelper.RequestUserPermissionsListener {
                    // The grant result is ignored; initialize goes on whether the permission was
                    // granted or denied.
                    override fun onRequestUserPermissions(resultAPI: ResultAPI, grantedList: List<String>?, deniedList: List<String>?) = callback()
                })
        } else {
            callback()
        }
    }

    /**
     * Without a stored agreement, the agreement page is shown first; when the user closes it the
     * agreement is stored, the user agree listener gets the result and initialize goes on.
     */
    private fun runAgreement(listener: AgreementUIFinishListener) {
        // Any non-empty stored value counts as agreed, so both "agree" and "completed" skip the
        // page.
        if (!Property.INSTANCE.getValue(AuthKeys.AGREEMENT_PRIVACY_STATE).isNullOrEmpty()) {
            listener.onFinish(ON_AGREEMENT_UI_FINISH_DO_PGS_LOGIN_PROC)
            return
        }
        showTerms(object : Auth.AuthShowTermsListener {
            override fun onAuthShowTerms(resultAPI: ResultAPI) {
                // "agree" is stored whatever the result; TermsLifecycle reports Success when its
                // activity is destroyed.
                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_AGREE)
                userAgreeListener?.onUserAgreeResult(resultAPI.errorCode)
                listener.onFinish(ON_AGREEMENT_UI_FINISH_DO_PGS_LOGIN_PROC)
            }
        })
    }

    fun getDID(): String? = Property.INSTANCE.getValue(AuthKeys.DID)

    fun setUserAgreeListener(listener: UserAgreeListener?) {
        userAgreeListener = listener
    }

    fun checkMaintenance(isShow: Boolean, listener: Auth.AuthMaintenanceListener?) {
        LoggerImpl.apiCalledLog(Auth.TAG, "checkMaintenance isShow: $isShow")
        val protocol = Protocol<GetNotice>()
        // Parameter errors are only logged; the request is still sent with the parameters set up
        // to that point.
        try {
            protocol.setParam(HiveKeys.KEY_api, "notice")
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
            protocol.setParam(HiveKeys.KEY_appversion, Android.appVersion)
            protocol.setParam(HiveKeys.KEY_did, getDID() ?: "")
            protocol.setParam(HiveKeys.KEY_server_id, ConfigurationImpl.getServerId())
            protocol.setParam(HiveKeys.KEY_language, ConfigurationImpl.getHiveLanguage())
        } catch (e: Exception) {
            LoggerImpl.w(Auth.TAG, "[checkMaintenance] Exception: $e")
        }
        protocol.request(MaintenanceNoticeCallback(isShow, "checkMaintenance", listener))
    }

    /** v1 account login of the stored social account (SocialKeys.UID) at the login center. */
    fun login(listener: Auth.AuthLoginListener) {
        val fApiName = "login"
        LoggerImpl.apiCalledLog(Auth.TAG, fApiName)
        if (isLoginInProgress) {
            // The rejected call is answered on the main thread, and the flag stays set for the
            // login that is already running.
            onLoginFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthServerResponseNotSuccessful, "login in progress"),
                Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
            return
        }
        // The flag is set here; the response callback path clears it before it reports the result.
        isLoginInProgress = true
        val protocol = Protocol<Login>()
        try {
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
            protocol.setParam(HiveKeys.KEY_did, getDID() ?: "")
            // A missing social UID or guest VID is sent as an empty string.
            protocol.setParam(HiveKeys.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID, ""))
            protocol.setParam(HiveKeys.KEY_vid, Property.INSTANCE.getValue(AuthKeys.GUEST_VID, ""))
        } catch (e: Exception) {
            LoggerImpl.w(Auth.TAG, "[login] Exception: $e")
        }
        protocol.request(LoginResponseCallback(fApiName, listener))
    }

    fun onLoginFinish(
        result: ResultAPI,
        loginType: Auth.LoginType,
        currentAccount: Auth.Account?,
        usedAccount: Auth.Account?,
        fApiName: String,
        listener: Auth.AuthLoginListener
    ) {
        // Reports only. The currentAccount and loginType parameters hide the object's fields of
        // the same name, and those fields are left unchanged here.
        mainHandler.post {
            LoggerImpl.apiReturnLog(Auth.TAG, "$fApiName $result")
            listener.onAuthLogin(result, loginType, currentAccount, usedAccount)
        }
    }

    fun showTerms(listener: Auth.AuthShowTermsListener) = showTerms(null, listener)

    /** Shows uri, or without one the activeuser agreement page, in a web view. */
    fun showTerms(uri: String?, listener: Auth.AuthShowTermsListener) {
        LoggerImpl.apiCalledLog(Auth.TAG, "showTerms $uri")
        // A form body is built only when uri is null or empty; TermsLifecycle then posts it with
        // postUrl instead of loading the page with a GET.
        val post = if (uri.isNullOrEmpty()) {
            "${HiveKeys.KEY_api}=agreement&${HiveKeys.KEY_appid}=${ConfigurationImpl.getAppId()}&${HiveKeys.KEY_language}=${ConfigurationImpl.getHiveLanguage()}"
        } else null
        HiveUiActivity.launch(HiveActivity.recentActivity, android.content.Intent(),
            TermsLifecycle(uri ?: UrlManager.ActiveUser.getAgreement, post, listener))
    }

    fun setEnableRequestStoragePermission() {
        // Adding the pair makes a new map in which SDWRITE is true, replacing any earlier value,
        // so the next checkPermissions sees "true".
        ConfigurationImpl.setPermissions(ConfigurationImpl.getPermissions() + (Configuration.HIVEPermissionType.SDWRITE to true))
    }

    fun setPermissionViewState(isOn: Boolean) {
        ConfigurationImpl.setHivePermissionViewOn(isOn)
    }

    /** The view data in the game language; a view turned off reports skip, with the data still. */
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        // A second call made before the main thread has run the first call's post gets
        // AuthInProgressRequestPermissionViewData and null data.
        if (isInProgressPermissionViewData) {
            mainHandler.post {
                listener.onPermissionViewData(ResultAPI(ResultAPI.Code.AuthInProgressRequestPermissionViewData, "in progress"), null)
            }
            return
        }
        isInProgressPermissionViewData = true
        val language = ConfigurationImpl.getHiveLanguage()
        val data = ConfigurationImpl.getPermissionViewData(
            HIVELanguage.values().firstOrNull { it.value.equals(language, true) } ?: HIVELanguage.values().first())
        val result = if (ConfigurationImpl.getHivePermissionViewOn()) ResultAPI()
            else ResultAPI(ResultAPI.Code.AuthSkipPermissionView, "permission view is off")
        mainHandler.post {
            isInProgressPermissionViewData = false
            // The data is marked as shown even when the view is off and the result is a skip.
            Property.INSTANCE.setValue(AuthKeys.PERMISSION_VIEW_DATA_SHOWN, "true")
            listener.onPermissionViewData(result, data)
        }
    }

    fun requestUserPermissions(permissions: List<String>, listener: PlatformHelper.RequestUserPermissionsListener) {
        PlatformHelper.requestUserPermissions(permissions, listener)
    }

    /** Sends the game's funnel log (a JSON object) with its dimension to the analytics server. */
    fun sendFunnelsLogs(jsonData: String, dimention: String?) {
        try {
            // put overwrites any category, dimension or did key already in the game's JSON; a null
            // dimension is sent as an empty string.
            val log = JSONObject(jsonData).put("category", "funnels").put("dimension", dimention ?: "")
                .put(HiveKeys.KEY_did, getDID() ?: "")
            val protocol = Protocol<AnalyticsLog>()
            protocol.setParam(HiveKeys.KEY_appId, ConfigurationImpl.getAppId())
            // The server takes a list of logs, so the single log is sent as a one-element array.
            protocol.setParam(HiveKeys.KEY_logBody, JSONArray().put(log))
            protocol.request { response -> LoggerImpl.i(Auth.TAG, "[sendFunnelsLogs] ${response.response}") }
        } catch (e: Exception) {
            LoggerImpl.w(Auth.TAG, "[sendFunnelsLogs] Exception: $e")
        }
    }
}

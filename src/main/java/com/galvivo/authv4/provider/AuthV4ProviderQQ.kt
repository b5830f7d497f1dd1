/*
 * Connects the AuthV4 provider framework to the Tencent QQ SDK for login, logout and profile
 * loading, and reports friends as unsupported. Login, logout and getProfile first check that a QQ
 * app id exists and that a Tencent instance can be made, creating it lazily on first use, and
 * report a failure to the caller's listener if either check fails. Login passes control to the
 * Tencent SDK with loginListener. onResult later forwards the SDK's answer to that same listener,
 * which reports to the caller through this object's listener field. Results from SDK callbacks,
 * logout and getFriends are posted to mainThreadHandler so that callers receive them on the main
 * thread.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.tencent.connect.UserInfo
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONException
import org.json.JSONObject

object AuthV4ProviderQQ : AuthV4ProviderAdapter(AuthV4.ProviderType.QQ) {

    /**
     * Assigned only by initialize; isQQSdkInitialized checks ::mTencent.isInitialized before any
     * use, because reading an unset lateinit throws.
     */
    private lateinit var mTencent: Tencent
    private const val KEY_id = "@id"

    /**
     * Replaced with a new UserInfo on every getProfile call that passes the key and SDK checks.
     */
    var mUserInfo: UserInfo? = null
    /**
     * Stored by login and read by AuthV4ProviderQQLoginListener when the SDK answers; a second
     * login before the first completes overwrites it, so only the latest caller is notified.
     */
    var listener: ProviderLoginListener? = null
    /**
     * Taken from HiveActivity.recentActivity when this object is first loaded; used to start the
     * SDK login and for its applicationContext.
     */
    var activity: Activity = HiveActivity.recentActivity
    /**
     * Loaded once, on first access, from QponSdkInfo.loadQQId; a null or blank value means no QQ
     * key is configured.
     */
    val QQ_ID by lazy { QponSdkInfo.loadQQId() }

    /**
     * One listener instance is shared by mTencent.login and onResult, so the SDK result always
     * reaches the same handler.
     */
    private val loginListener: IUiListener by lazy {
        AuthV4ProviderQQLoginListener()
    }

    // Result
    override fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        // Both request codes go to Tencent.onActivityResultData with loginListener; any other code
        // skips the SDK and only reaches super.onResult.
        when (requestCode) {
            10102 -> {
                Tencent.onActivityResultData(
                    requestCode,
                    responseCode,
                    intent,
                    loginListener
                )
            }
            11101 -> {
                Tencent.onActivityResultData(
                    requestCode,
                    responseCode,
                    intent,
                    loginListener
                )
            }
        }
        // Runs for every request code, including the two handled above.
        super.onResult(requestCode, responseCode, intent)
    }

    /**
     * True when QQ_ID is non-null and non-blank; login, logout and getProfile all check this
     * before touching the SDK.
     */
    override fun isProvisionalKey(): Boolean {
        return !QQ_ID.isNullOrBlank()
    }

    /**
     * Short-circuits, so initialize runs only while mTencent is unset; a failed initialize is
     * retried on the next call.
     */
    private fun isQQSdkInitialized(): Boolean =
        ::mTencent.isInitialized || initialize()

    /**
     * Reads the qq_appid string resource, independently of QQ_ID.
     */
    fun getSdkv1QQAppId(): String? {
        return Resource.getString("qq_appid")
    }

    /**
     * Returns false if QQ_ID is missing, if createInstance returns null, or on any exception.
     * Class.forName throws when the Tencent classes are absent, and that exception is caught here.
     * The stack trace is printed only when Configuration.useLog is set.
     */
    private fun initialize(): Boolean {
        if (QQ_ID.isNullOrBlank()) {
            LoggerImpl.e("[Provider QQ] Can not get QQAppId. must set qqAppId Attribute in hive_config.xml")
            return false
        } else {
            try {
                Class.forName("com.tencent.tauth.Tencent")

                // The elvis return leaves mTencent unset, so the next isQQSdkInitialized call
                // tries again.
                mTencent = Tencent.createInstance(QQ_ID, activity.applicationContext)
                    ?: return false

                return true
            } catch (e: Exception) {
                if (Configuration.useLog) {
                    e.printStackTrace()
                }
            }
            return false
        }
    }

    /**
     * Order matters: key check, SDK setup, store the listener, then either start the SDK login or
     * report success at once.
     */
    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider QQ] Login")
        if (!isProvisionalKey()) {
            listener.onProviderLoginListener(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
                )
            )
            return
        }

        if (!isQQSdkInitialized()) {
            listener.onProviderLoginListener(
                ResultAPI(
                    Code.AuthV4QQNotInitialized,
                    ""
                )
            )
            return
        }

        // Must be set before mTencent.login, because loginListener reports to this field rather
        // than to the argument.
        this.listener = listener

        // The SDK is called only when the user is not logged in or has no token. For example, with
        // isLogIn() true and a token "abc", ResultAPI() is delivered synchronously and the SDK is
        // not called.
        if (!isLogIn() || getUserToken() == null) {
            mTencent.login(activity, "get_user_info", loginListener)
        } else {
            listener.onProviderLoginListener(ResultAPI())
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider QQ] logout")
        if (!isProvisionalKey()) {
            listener.onProviderLogoutListener(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
                )
            )
            return
        }

        if (!isQQSdkInitialized()) {
            listener.onProviderLogoutListener(
                ResultAPI(
                    Code.AuthV4QQNotInitialized,
                    ""
                )
            )
            return
        }

        // The SDK session ends first, then local state is cleared: user id "", app id null, logged
        // out, token "". The result is posted afterwards.
        mTencent.logout(activity.applicationContext)

        getMyProviderInfo().setProviderUserId("")
        getMyProviderInfo().setProviderAppId(null)
        setLogIn(false)
        setUserToken("")

        mainThreadHandler.post(
            QQLogoutRunnable(
                listener
            )
        )
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider " + getIdpType() + "] getProfile.")
        if (!isProvisionalKey()) {
            val result = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.AuthV4ProviderMissingKey,
                "Provisional key does not exist"
            )
            listener?.onProviderGetProfileListener(result)
            return
        }

        if (!isQQSdkInitialized()) {
            listener?.onProviderGetProfileListener(
                ResultAPI(
                    Code.AuthV4QQNotInitialized,
                    ""
                )
            )
            return
        }

        val context = activity.applicationContext

        // Uses the token of the current Tencent session.
        val qqToken = mTencent.qqToken
        mUserInfo = UserInfo(context, qqToken)
        mUserInfo!!.getUserInfo(object : IUiListener {
            override fun onComplete(response: Any) {
                // The response is parsed inside the posted runnable, so every listener call below
                // happens on the main thread.
                mainThreadHandler.post(object : Runnable {
                    override fun run() {
                        val obj = response as JSONObject
                        // A missing or non-integer "ret" is reported as RESPONSE_FAIL, and the
                        // runnable returns early.
                        val isSuccessful = try {
                            obj.getInt("ret") == 0
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            listener?.onProviderGetProfileListener(
                                ResultAPI(
                                    ResultAPI.RESPONSE_FAIL,
                                    Code.AuthV4QQResponseFailUploadProfile,
                                    "[ProviderQQ] Failed to upload profile. $e"
                                )
                            )
                            return
                        }

                        // Success needs ret == 0 and a "figureurl" key, but the image is read from
                        // "figureurl_qq_2". If that key or "nickname" is absent, the JSONException
                        // branch reports failure. On success, the adapter's getProfile delivers
                        // the result.
                        if (isSuccessful && obj.has("figureurl")) {
                            try {
                                setUserProfileImage(obj.getString("figureurl_qq_2"))
                                setUserName(obj.getString("nickname"))
                                super@AuthV4ProviderQQ.getProfile(listener)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                listener?.onProviderGetProfileListener(
                                    ResultAPI(
                                        ResultAPI.RESPONSE_FAIL,
                                        Code.AuthV4QQResponseFailUploadProfile,
                                        e.toString()
                                    )
                                )
                            }
                        } else {
                            // The failure text is the response's "msg", or the exception text if
                            // "msg" is absent.
                            val errorMsg = try {
                                obj.getString("msg")
                            } catch (e: JSONException) {
                                e.toString()
                            }

                            listener?.onProviderGetProfileListener(
                                ResultAPI(
                                    ResultAPI.RESPONSE_FAIL,
                                    Code.AuthV4QQResponseFailUploadProfile,
                                    errorMsg
                                )
                            )
                        }
                    }
                })
            }

            override fun onError(uiError: UiError) {
                LoggerImpl.w("[Provider QQ] getProfile failed.")
                mainThreadHandler.post(
                    QQGetProfileErrorRunnable(
                        listener,
                        uiError
                    )
                )
            }

            override fun onCancel() {
                LoggerImpl.w("[Provider QQ] getProfile cancled.")
                mainThreadHandler.post(
                    QQGetProfileCancelRunnable(
                        listener,
                        "[Provider QQ] getProfile cancled."
                    )
                )
            }
        })
    }

    /**
     * Performs no key or SDK check; it always posts the unsupported result.
     */
    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] QQ is not supported provider.")

        mainThreadHandler.post(
            QQGetFriendsRunnable(
                listener,
                "[getFriends] QQ is not supported provider."
            )
        )
    }
}

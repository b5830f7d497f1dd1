/*
 * Signs in with WeChat as a singleton provider. login keeps the caller's listener and sends a
 * SendAuth request through a lazily built IWXAPI; WeChatAccessToken then trades the returned code
 * for tokens on a new thread, and WeChatUserInfo fetches the nickname and avatar with that token.
 * The token and user-info objects are shared singletons: getProfile compares their open ids to
 * decide whether to fetch, and logout clears both. config, WECHAT_ID and api are lazy, so the hive
 * config and the recent activity are read on first use.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * WeChat sign-in: the WeChat app answers a SendAuth request through WeChatAuthRespHandler, and the
 * code it returns is exchanged for an access token over WeChat's OAuth web API.
 */
object AuthV4ProviderWeChat : AuthV4ProviderAdapter(AuthV4.ProviderType.WECHAT) {

    /**
     * onGetAccessToken is called on the worker thread that made the request, not on the main
     * thread.
     */
    interface AccessTokenListener {
        fun onGetAccessToken(resultApi: ResultAPI)
        fun onRefreshAccessToken(resultApi: ResultAPI)
    }

    interface UserInfoListener {
        fun onGetUserInfo(resultApi: ResultAPI)
    }

    private const val OAUTH_URL = "https://api.weixin.qq.com/sns"

    private val config by lazy { ConfigurationImpl.getProviderFromHiveConfig("wechat") }

    val WECHAT_ID: String by lazy { config.optString("@id") }

    private val api: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(HiveActivity.recentActivity, WECHAT_ID, true).apply { registerApp(WECHAT_ID) }
    }

    // Set by login and answered once, by WeChatAuthRespHandler or the token listener.
    var providerLoginListener: ProviderLoginListener? = null

    val getAccessTokenListener: AccessTokenListener = AuthV4ProviderWeChatAccessTokenListener()

    val mWeChatAccessToken = WeChatAccessToken()

    /**
     * Its mOpenId is set only after a successful fetch, and getProfile uses it as the cache key.
     */
    val myInfo = WeChatUserInfo()

    private fun request(path: String, vararg params: Pair<String, String?>): JSONObject {
        // Each value is URL-encoded and a null becomes empty, so a null code is still sent as
        // code=.
        val query = params.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v ?: "", "UTF-8") }
        // The reply body is parsed whatever it holds. An HTTP error status instead makes
        // inputStream throw into the caller's catch.
        val connection = URL("$OAUTH_URL/$path?$query").openConnection() as HttpURLConnection
        try {
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    // A reply without the expected key fails with WeChat's errcode and errmsg.
    private fun failure(reply: JSONObject) =
        ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4WechatResponseFailLogin, "${reply.optInt("errcode")} ${reply.optString("errmsg")}")

    class WeChatAccessToken {
        @Volatile var mAccessToken: String? = null
        @Volatile var mRefreshToken: String? = null
        @Volatile var mOpenId: String? = null

        fun getAccessToken(code: String?, listener: AccessTokenListener) {
            Thread {
                // The request runs on a new thread because Android forbids blocking network I/O on
                // the main thread.
                val result = try {
                    val reply = request("oauth2/access_token", "appid" to WECHAT_ID, "secret" to config.optString("@secret"),
                        "code" to code, "grant_type" to "authorization_code")
                    // Only access_token decides success; refresh_token and openid fall back to
                    // empty strings.
                    if (reply.has("access_token")) {
                        mAccessToken = reply.getString("access_token")
                        mRefreshToken = reply.optString("refresh_token")
                        mOpenId = reply.optString("openid")
                        ResultAPI()
                    } else failure(reply)
                } catch (e: Exception) {
                    // Any thrown exception, a malformed body included, is reported as NETWORK.
                    ResultAPI(ResultAPI.NETWORK, Code.AuthV4WechatResponseFailLogin, e.toString())
                }
                LoggerImpl.i(AuthV4.TAG, "[Provider WeChat] access token - $result")
                listener.onGetAccessToken(result)
            }.start()
        }
    }

    class WeChatUserInfo {
        @Volatile var mOpenId: String? = null
        @Volatile var mNickname: String? = null
        @Volatile var mHeadimgurl: String? = null

        // Answers on the main thread.
        fun getUserInfo(token: WeChatAccessToken, listener: UserInfoListener) {
            val accessToken = token.mAccessToken
            val openId = token.mOpenId
            // Token and open id are read once into locals, so a logout that clears them mid-call
            // does not change this request.
            if (accessToken == null || openId == null) {
                mainThreadHandler.post { listener.onGetUserInfo(ResultAPI(Code.AuthV4WechatResponseFailLogin, "Not logged in.")) }
                return
            }
            Thread {
                val result = try {
                    val reply = request("userinfo", "access_token" to accessToken, "openid" to openId)
                    if (reply.has("nickname")) {
                        mNickname = reply.getString("nickname")
                        mHeadimgurl = reply.optString("headimgurl")
                        // Stored last, so a failed fetch leaves the previous cache key as it was.
                        mOpenId = openId
                        ResultAPI()
                    } else failure(reply)
                } catch (e: Exception) {
                    ResultAPI(ResultAPI.NETWORK, Code.AuthV4WechatResponseFailLogin, e.toString())
                }
                mainThreadHandler.post { listener.onGetUserInfo(result) }
            }.start()
        }
    }

    override fun isProvisionalKey(): Boolean = WECHAT_ID.isNotBlank()

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider WeChat] Login - app_id : $WECHAT_ID")
        if (!isProvisionalKey()) {
            toMainThread(ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4ProviderMissingKey, "Provisional key does not exist"), listener)
            return
        }
        // Must be set before sendReq, since the answer arrives later and finds the listener only
        // through this field.
        providerLoginListener = listener
        val request = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "login"
        }
        // WeChat refuses the request when its app is missing.
        if (!api.sendReq(request)) {
            // Cleared so that no later answer reaches this listener, which gets the failure
            // directly instead.
            providerLoginListener = null
            toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4WechatResponseFailLogin, "[Provider WeChat] WeChat app is not available."), listener)
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider WeChat] logout.")
        // The next getProfile fetches again. The base-class name and picture are not cleared here.
        mWeChatAccessToken.apply { mAccessToken = null; mRefreshToken = null; mOpenId = null }
        myInfo.mOpenId = null
        myProviderInfo.providerUserId = ""
        logIn = false
        toMainThread(ResultAPI(), listener)
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(listener)
    }

    override fun getProfile() {
        getProfile(null)
    }

    /**
     * Fetches the signed-in user's info once; GetProfileUserInfoListener stores it and comes back
     * here to report it.
     */
    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider ${getIdpType()}] getProfile.")
        // A cache hit needs a fetched profile for the open id the token holds. After logout both
        // are null, so it fetches and gets Not logged in.
        if (myInfo.mOpenId != null && myInfo.mOpenId == mWeChatAccessToken.mOpenId) {
            super.getProfile(listener)
        } else {
            myInfo.getUserInfo(mWeChatAccessToken, GetProfileUserInfoListener(listener))
        }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        val message = "[getFriends] WeChat is not supported provider."
        LoggerImpl.w(AuthV4.TAG, message)
        // Posted so that the NOT_SUPPORTED answer always arrives on the main thread.
        mainThreadHandler.post(getFriendsRunnable(listener, message))
    }
}

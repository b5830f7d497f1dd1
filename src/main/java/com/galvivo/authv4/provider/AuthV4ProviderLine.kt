/*
 * Adapts LINE SDK login to the provider adapter interface for the LINE provider type. login first
 * reuses a cached signed-in profile. Failing that, it checks the stored token and loads the
 * profile on a background thread, and launches the LINE login screen through the recent activity
 * only when that check fails. onResult turns the screen's answer into a ResultAPI for the listener
 * that login saved. Logout clears the token, user id, profile and logged-in flag, and getProfile
 * copies the cached profile's name and picture.
 */
package com.galvivo.authv4.provider

import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.LineProfile
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.api.LineApiClient
import com.linecorp.linesdk.api.LineApiClientBuilder
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi
import java.util.Arrays

internal object AuthV4ProviderLine : AuthV4ProviderAdapter(AuthV4.ProviderType.LINE) {

    private const val KEY_channelId = "@channelId"

    /**
     * Read once from the provider config; a blank value makes isProvisionalKey false, so login
     * reports a missing key before any SDK call.
     */
    internal val CHANNEL_ID: String by lazy {
        channelIdInitializer()
    }

    /**
     * Built on first access from the recent activity's application context and the channel id,
     * then reused by login and logout.
     */
    internal val lineApiClient by lazy {
        createLineApiClient()
    }

    private val REQUEST_CODE by lazy {
        requestCodeInitializer()
    }

    // "@channelId" of the "line" provider config; blank when it is not set.
    private fun channelIdInitializer(): String =
        ConfigurationImpl.getProviderFromHiveConfig("line").optString(KEY_channelId)

    private fun createLineApiClient(): LineApiClient =
        LineApiClientBuilder(HiveActivity.recentActivity.applicationContext, CHANNEL_ID).build()

    // The LINE login screen answers under this code ("LI"), apart from QQ's 10102 and 11101.
    private fun requestCodeInitializer(): Int = 0x4C49

    // LINE
    var lineProfile : LineProfile? = null

    /**
     * Holds the caller between login and onResult, because the login screen's answer arrives
     * through onResult rather than the thread that launched it; it is cleared whenever login
     * reports directly.
     */
    private var loginListener : ProviderLoginListener? = null

    // Line Login
    override fun login(listener: ProviderLoginListener){
        LoggerImpl.i(AuthV4.TAG,"[Provider Line] Login - channel_id : $CHANNEL_ID")

        loginListener = listener
        // Needs both the logged-in flag and a cached profile, so getProfile always has a name and
        // picture source after this shortcut.
        if (isLogIn() && lineProfile != null) {
            toMainThread(ResultAPI(),listener)
            loginListener = null
        } else {
            if (!isProvisionalKey()) {   // 프로비전널 키가 없다면,
                val result = ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4ProviderMissingKey, "Provisional key does not exist")
                toMainThread(result, listener)
                loginListener = null
                return
            }
           // Runs on its own thread because verifyToken and profile are blocking SDK calls; every
           // result goes back through toMainThread.
           Thread{
                try {
                    val verifyTokenResult = lineApiClient.verifyToken()
                    // A valid stored token plus a readable profile logs in without any screen; if
                    // either call fails, control falls through to the interactive login below.
                    if (verifyTokenResult.responseCode === LineApiResponseCode.SUCCESS) {
                        val result = lineApiClient.profile
                        if(result.responseCode === LineApiResponseCode.SUCCESS)
                        {
                            setUserToken(verifyTokenResult.responseData.accessToken.tokenString)
                            myProviderInfo.providerUserId = result.responseData.userId
                            myProviderInfo.providerAppId = CHANNEL_ID
                            lineProfile = result.responseData
                            LoggerImpl.dL(AuthV4.TAG,"[Provider Line] Login - lineProfile : $lineProfile")
                            setLogIn(true)
                            toMainThread(ResultAPI(),listener)
                            loginListener = null
                            return@Thread
                        }
                    }
                    // Asks only for the PROFILE scope and shows the bot prompt in aggressive mode.
                    val loginIntent = LineLoginApi.getLoginIntent(
                            HiveActivity.recentActivity,
                            CHANNEL_ID,
                            LineAuthenticationParams.Builder()
                                    .botPrompt(LineAuthenticationParams.BotPrompt.aggressive)
                                    .scopes(Arrays.asList(Scope.PROFILE))
                                    .build()
                    )
                    // The answer returns to onResult under REQUEST_CODE, so loginListener is kept
                    // here rather than cleared.
                    HiveActivity.recentActivity.startActivityForResult(loginIntent, REQUEST_CODE)
                } catch (e: Exception) {
                   // Any exception, from the SDK calls or the activity launch, is reported as
                   // RESPONSE_FAIL with the LINE invalid-param code.
                   val msg = "[Provider Line] login failed - $e"
                   LoggerImpl.w(AuthV4.TAG, msg)
		           val result = ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4LineInvalidParam, msg)
				   toMainThread(result, listener)
				   loginListener = null
                }
           }.start()
       }
    }

    override fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        // Results with any other request code are handed to the base adapter untouched.
        if (requestCode == REQUEST_CODE) {
            val result = LineLoginApi.getLoginResultFromIntent(intent)

            LoggerImpl.i(AuthV4.TAG,"[Provider Line] Login - ResponseCode : ${result.responseCode}")

            val response = when (result.responseCode) {
                LineApiResponseCode.SUCCESS -> {
                    // The credential or its token may be null here. If the result carries no
                    // profile, the logged-in flag is still set and the earlier user id and profile
                    // stay as they were.
                    setUserToken(result.lineCredential?.accessToken?.tokenString)
                    result.lineProfile?.let {
                        myProviderInfo.providerUserId = it.userId
                        myProviderInfo.providerAppId = CHANNEL_ID
                        lineProfile = it
                        LoggerImpl.dL(AuthV4.TAG,"[Provider Line] Login - lineProfile : $it")
                    }
                    setLogIn(true)
                    ResultAPI()
                }

                LineApiResponseCode.CANCEL -> {
                    ResultAPI(ResultAPI.CANCELED, Code.AuthV4LineCancel, "LINE Login Canceled by user.")
                }

                LineApiResponseCode.NETWORK_ERROR -> {
                    ResultAPI(ResultAPI.NETWORK, Code.AuthV4LineNetworkError, "LINE login failed because the SDK could not connect to the LINE Platform.")
                }

                else -> {
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        Code.AuthV4LineResponseError,
                        "LINE Login canceled due to other error. - ${result.responseCode}"
                    )
                }
            }
            // Reports to the listener that login stored before launching the screen.
            toMainThread(response,loginListener)
        } else {
            super.onResult(requestCode, responseCode, intent)
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i(AuthV4.TAG,"[Provider Line] Line logout.")
        // The SDK logout is a network call, so it runs off the main thread and local state is
        // reset after it returns or throws.
        Thread{
           try {
               lineApiClient.logout()
           } catch (e: Exception) {
               // Local state is cleared even if the SDK logout fails
           }
           setUserToken(null)
           myProviderInfo.providerUserId = ""
           lineProfile = null
           setLogIn(false)
           toMainThread(ResultAPI(),listener)
       }.start()
    }

    /**
     * bRemoveProviderAlso is not used; this behaves exactly like the single-argument logout.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun getProfile() {
        getProfile(null)
    }
    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG,"[Provider ${getIdpType()}] getProfile.")
        // With no cached profile the name becomes an empty string and the image null before the
        // base getProfile runs.
        setUserName(lineProfile?.displayName ?: "")
        setUserProfileImage(lineProfile?.pictureUrl?.toString())
        super.getProfile(listener)
    }

    override fun getFriends(listener: ProviderFriendsListener)
    {
        val message = "[Provider Line] getFriends() - not supported."
        LoggerImpl.w(AuthV4.TAG, message)

        // Answers on the main thread through the runnable built from this message instead of
        // calling the listener directly.
        getMainThreadHandler().post(getFriendsRunnable(listener, message))
    }

    override fun isProvisionalKey(): Boolean {
        return CHANNEL_ID.isNotBlank()
    }

}

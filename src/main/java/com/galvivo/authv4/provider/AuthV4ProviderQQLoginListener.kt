/*
 * Turns the Tencent SDK's login outcome into AuthV4ProviderQQ state and a ResultAPI. Each callback
 * reports to whatever AuthV4ProviderQQ.listener holds at that moment, through
 * AuthV4ProviderAdapter.toMainThread. Success stores the openid as the provider user id, stores
 * QQ_ID as the app id, and marks the user logged in. Error and cancel clear those values and mark
 * the user logged out.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import org.json.JSONException
import org.json.JSONObject

internal class AuthV4ProviderQQLoginListener : IUiListener {
    override fun onComplete(response: Any) {
        // These defaults mean that a response missing "ret" is reported as a failure.
        var isSuccessful = false
        var openId = ""
        try {
            val obj = response as JSONObject
            isSuccessful = obj.getInt("ret") == 0
            // If "ret" is 0 but "openid" is missing, isSuccessful stays true and login succeeds
            // with an empty openId.
            openId = obj.getString("openid")

            // Has its own try, so a missing access_token does not fail the login and leaves the
            // stored token unchanged. A token present with a nonzero "ret" is still saved.
            try {
                val accessToken = obj.getString("access_token")
                AuthV4ProviderQQ.setUserToken(accessToken)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // For example, {"ret":0,"openid":"X","access_token":"T"} stores token T and user id X and
        // reports SUCCESS; {"ret":1} reports RESPONSE_FAIL.
        if (isSuccessful) {
            val message = "[Provider QQ] login succeeded\nplayerId: $openId"

            LoggerImpl.d(AuthV4.TAG, message)
            AuthV4ProviderQQ.getMyProviderInfo().setProviderUserId(openId)
            AuthV4ProviderQQ.getMyProviderInfo().setProviderAppId(AuthV4ProviderQQ.QQ_ID)
            AuthV4ProviderQQ.setLogIn(true)

            AuthV4ProviderAdapter.toMainThread(
                ResultAPI(
                    ResultAPI.SUCCESS,
                    Code.Success,
                    message
                ), AuthV4ProviderQQ.listener
            )
        } else {
            LoggerImpl.d(AuthV4.TAG, "[Provider QQ] login Failed")

            AuthV4ProviderAdapter.toMainThread(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    Code.AuthV4QQInvalidResponseData,
                    "[Provider QQ] login Failed"
                ), AuthV4ProviderQQ.listener
            )
        }
    }

    /**
     * Clears the user id, app id and logged-in flag, but not the token.
     */
    override fun onError(uiError: UiError) {
        val errorMessage = "[Provider QQ] login Failed\n" + uiError.errorMessage

        LoggerImpl.w(AuthV4.TAG, errorMessage)

        AuthV4ProviderQQ.getMyProviderInfo().setProviderUserId("")
        AuthV4ProviderQQ.getMyProviderInfo().setProviderAppId(null)
        AuthV4ProviderQQ.setLogIn(false)

        AuthV4ProviderAdapter.toMainThread(
            ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                Code.AuthV4QQInvalidResponseData,
                errorMessage
            ), AuthV4ProviderQQ.listener
        )
    }

    /**
     * Clears the same state as onError, then reports CANCELED instead of RESPONSE_FAIL.
     */
    override fun onCancel() {
        AuthV4ProviderQQ.getMyProviderInfo().setProviderUserId("")
        AuthV4ProviderQQ.getMyProviderInfo().setProviderAppId(null)
        AuthV4ProviderQQ.setLogIn(false)

        AuthV4ProviderAdapter.toMainThread(
            ResultAPI(
                ResultAPI.CANCELED,
                Code.AuthV4QQCancel,
                "Canceled."
            ), AuthV4ProviderQQ.listener
        )
    }
}

/*
 * Completes a WeChat login once the access-token call returns. On success it copies the open ID
 * and app ID into the shared provider info and sets the logged-in flag, then sends a default
 * ResultAPI to the pending login listener. On failure it sends a failed-login result instead.
 */
package com.galvivo.authv4.provider

import com.galvivo.ResultAPI

class AuthV4ProviderWeChatAccessTokenListener : AuthV4ProviderWeChat.AccessTokenListener {
    override fun onRefreshAccessToken(resultApi: ResultAPI) {}

    override fun onGetAccessToken(resultApi: ResultAPI) {
        // With no pending login listener, nothing is updated or reported.
        AuthV4ProviderWeChat.providerLoginListener?.let { listener ->

            if (resultApi.isSuccess()) {
                AuthV4ProviderWeChat.myProviderInfo.providerUserId = AuthV4ProviderWeChat.mWeChatAccessToken.mOpenId ?: ""
                AuthV4ProviderWeChat.myProviderInfo.providerAppId = AuthV4ProviderWeChat.WECHAT_ID
                AuthV4ProviderWeChat.logIn = true
                AuthV4ProviderAdapter.toMainThread(
                    ResultAPI(),
                    listener
                )
            } else {
                AuthV4ProviderAdapter.toMainThread(
                    ResultAPI(
                        ResultAPI.UNKNOWN,
                        ResultAPI.Code.AuthV4WechatResponseFailLogin,
                        ""
                    ), listener
                )
            }

            // Cleared after either branch so the same listener is never answered twice.
            AuthV4ProviderWeChat.providerLoginListener = null
        }

    }
}

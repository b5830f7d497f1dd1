/*
 * Receives WeChat SDK responses and routes only SendAuth responses into the login flow. A
 * successful authorization whose state is "login" passes its code to
 * mWeChatAccessToken.getAccessToken with the shared token listener, which finishes the login
 * later. Every other outcome (wrong state, user cancel, other error codes, non-SendAuth responses)
 * sends a failure ResultAPI to the pending providerLoginListener, if there is one, and then clears
 * it so it is answered at most once. Incoming requests are ignored.
 */
package com.galvivo.authv4.provider

import com.galvivo.ResultAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WeChatAuthRespHandler : IWXAPIEventHandler {
    override fun onReq(baseReq: BaseReq) {}

    override fun onResp(baseResp: BaseResp) {
        if (baseResp is SendAuth.Resp) {
            val code = baseResp.code
            val state = baseResp.state
            when (baseResp.errCode) {
                // The state must equal "login". A null or different state is treated as a
                // mismatched response, and its code is not used.
                BaseResp.ErrCode.ERR_OK -> if (state != null && state == "login") {
                    // The login listener is left in place here so the token callback can answer it
                    // when the token call returns.
                    AuthV4ProviderWeChat.mWeChatAccessToken.getAccessToken(
                        code,
                        AuthV4ProviderWeChat.getAccessTokenListener
                    )
                } else {
                    if (AuthV4ProviderWeChat.providerLoginListener != null) {
                        AuthV4ProviderAdapter.toMainThread(
                            ResultAPI(
                                ResultAPI.UNKNOWN,
                                ResultAPI.Code.AuthV4WechatResponseFailLogin,
                                "Response's state error"
                            ),
                            AuthV4ProviderWeChat.providerLoginListener
                        )
                        AuthV4ProviderWeChat.providerLoginListener = null
                    }
                }
                // A cancel carries a "User Canceled" message so callers can tell it apart from
                // other failed logins.
                BaseResp.ErrCode.ERR_USER_CANCEL -> if (AuthV4ProviderWeChat.providerLoginListener != null) {
                    AuthV4ProviderAdapter.toMainThread(
                        ResultAPI(
                            ResultAPI.UNKNOWN,
                            ResultAPI.Code.AuthV4WechatResponseFailLogin,
                            "User Canceled"
                        ),
                        AuthV4ProviderWeChat.providerLoginListener
                    )
                    AuthV4ProviderWeChat.providerLoginListener = null
                }
                else -> {
                    if (AuthV4ProviderWeChat.providerLoginListener != null) {
                        AuthV4ProviderAdapter.toMainThread(
                            ResultAPI(
                                ResultAPI.UNKNOWN,
                                ResultAPI.Code.AuthV4WechatResponseFailLogin,
                                ""
                            ),
                            AuthV4ProviderWeChat.providerLoginListener
                        )
                        AuthV4ProviderWeChat.providerLoginListener = null
                    }
                }
            }
        } else {
            // Non-auth responses use the not-supported code rather than the failed-login code.
            if (AuthV4ProviderWeChat.providerLoginListener != null) {
                AuthV4ProviderAdapter.toMainThread(
                    ResultAPI(
                        ResultAPI.Code.AuthV4WechatNotSupportedRequest,
                        "Response is Not a member of SendAuth."
                    ), AuthV4ProviderWeChat.providerLoginListener
                )
                AuthV4ProviderWeChat.providerLoginListener = null
            }
        }
    }

}

/*
 * Receives the WeChat user-info result for a profile request. Failure reports a failed-login code
 * to the caller's listener. Success caches the head image and nickname in AuthV4ProviderWeChat
 * before getProfile answers that same listener.
 */
package com.galvivo.authv4.provider

import com.galvivo.ResultAPI

class GetProfileUserInfoListener(private val listener : AuthV4ProviderAdapter.ProviderGetProfileListener?) : AuthV4ProviderWeChat.UserInfoListener {
    override fun onGetUserInfo(resultApi: ResultAPI) {

        if(resultApi.isFailure()) {
            listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.Code.AuthV4WechatResponseFailLogin, ""))
            return
        }

        AuthV4ProviderWeChat.userProfileImage = AuthV4ProviderWeChat.myInfo.mHeadimgurl ?: ""
        AuthV4ProviderWeChat.userName = AuthV4ProviderWeChat.myInfo.mNickname ?: ""

        AuthV4ProviderWeChat.getProfile(listener)

    }

}

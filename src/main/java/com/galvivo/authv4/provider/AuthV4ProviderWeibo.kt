/*
 * Turns down every Weibo provider request: login, both logout forms, getProfile and getFriends
 * each log a warning and report a NOT_SUPPORTED ResultAPI with AuthV4NotSupportedProviderType.
 * Delivery goes through toMainThread or a runnable posted to mainThreadHandler, never a direct
 * listener call. The object holds no state.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal object AuthV4ProviderWeibo : AuthV4ProviderAdapter (AuthV4.ProviderType.WEIBO) {
  override fun login (listener: ProviderLoginListener) {
    //-- NotSupportedProviderType
    LoggerImpl.w (AuthV4.TAG, "[Login] Weibo is not supported provider.")
    toMainThread (ResultAPI (ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Login] Weibo is not supported provider."), listener)
  }
  override fun logout (logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
    // bRemoveProviderAlso is ignored, so both logout overloads give the same not-supported result.
    logout (logoutListener)
  }
  override fun logout (listener: ProviderLogoutListener) {
    //-- NotSupportedProviderType
    LoggerImpl.w (AuthV4.TAG, "[Logout] Weibo is not supported provider.")
    toMainThread (ResultAPI (ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Logout] Weibo is not supported provider."), listener)
  }
  override fun getProfile () {
    getProfile (null)
  }
  override fun getProfile (listener: ProviderGetProfileListener?) {
    val message = "[getProfile] Weibo is not supported provider."
    LoggerImpl.w (AuthV4.TAG, message)
    // Nothing is posted when listener is null, as happens with the no-argument getProfile.
    // getFriends, by contrast, always posts because its listener is non-null.
    listener?.run {
      mainThreadHandler.post {
        onFailure (ResultAPI (ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, message))
      }
    }
  }
  override fun getFriends (listener: ProviderFriendsListener) {
    //-- NotSupportedProviderType
    val message = "[getFriends] Weibo is not supported provider."
    LoggerImpl.w (AuthV4.TAG, message)
    mainThreadHandler.post {
      listener.onFailure (ResultAPI (ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, message))
    }
  }
  override fun isProvisionalKey (): Boolean {
    return true
  }
}

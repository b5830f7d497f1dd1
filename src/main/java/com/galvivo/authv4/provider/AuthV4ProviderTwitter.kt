/*
 * Answers the Twitter provider's login, one-argument logout, getProfile and getFriends by logging
 * a warning and reporting a NOT_SUPPORTED ResultAPI with AuthV4NotSupportedProviderType. Results
 * reach the listener through toMainThread or a runnable on mainThreadHandler, not a direct call.
 * The object keeps no state.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal object AuthV4ProviderTwitter : AuthV4ProviderAdapter (AuthV4.ProviderType.TWITTER) {
  override fun login (listener: ProviderLoginListener) {
    //-- NotSupportedProviderType
    LoggerImpl.w (AuthV4.TAG, "[Login] Twitter is not supported provider.")
    toMainThread (ResultAPI (ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Login] Twitter is not supported provider."), listener)
  }
  override fun logout (listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
  }
  override fun logout (listener: ProviderLogoutListener) {
    //-- NotSupportedProviderType
    LoggerImpl.w (AuthV4.TAG, "[Logout] Twitter is not supported provider.")
    toMainThread (ResultAPI (ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Logout] Twitter is not supported provider."), listener)
  }
  override fun getProfile () {
    // The no-argument form passes a null listener, so the only visible effect is the logged
    // warning.
    getProfile (null)
  }
  override fun getProfile (listener: ProviderGetProfileListener?) {
    val message = "[getProfile] Twitter is not supported provider."
    LoggerImpl.w (AuthV4.TAG, message)
    // The runnable is posted even when listener is null. The safe call inside then does nothing,
    // so no one receives the failure.
    mainThreadHandler.post {
      listener?.onFailure (ResultAPI (ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, message))
    }
  }
  override fun getFriends (listener: ProviderFriendsListener) {
    //-- NotSupportedProviderType
    val message = "[getFriends] Twitter is not supported provider."
    LoggerImpl.w (AuthV4.TAG, message)
    mainThreadHandler.post {
      listener.onFailure (ResultAPI (ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, message))
    }
  }
  override fun isProvisionalKey (): Boolean {
    return true
  }
}

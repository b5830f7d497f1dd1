/*
 * Registers SIGNIN_APPLE as a provider whose login, logout, getProfile and getFriends each report
 * not supported. isProvisionalKey returns true, so a key check never blocks it. login and logout
 * send their result through toMainThread. getProfile and getFriends post runnables to
 * mainThreadHandler, so callers receive every result on the main thread.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl

object AuthV4ProviderSignInApple : AuthV4ProviderAdapter(AuthV4.ProviderType.SIGNIN_APPLE) {

    /**
     * Always true, so no key is needed for this provider.
     */
    override fun isProvisionalKey(): Boolean = true

    // Method
    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.w(AuthV4.TAG, "[Login] SignInApple is not supported provider.")

        toMainThread(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                Code.AuthV4NotSupportedProviderType,
                "[Login] SignInApple is not supported provider."
            ), listener
        )
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG, "[Logout] SignInApple is not supported provider.")

        toMainThread(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                Code.AuthV4NotSupportedProviderType,
                "[Logout] SignInApple is not supported provider."
            ), listener
        )
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
    }

    override fun getProfile() {
        // Passes a null listener to the runnable.
        getProfile(null)
    }

    /**
     * Performs no key or SDK check; it always posts the unsupported result.
     */
    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w(AuthV4.TAG, "[getProfile] SignInApple is not supported provider.")

        mainThreadHandler.post(
            AppleGetProfileRunnable(
                listener,
                "[getProfile] SignInApple is not supported provider."
            )
        )
    }

    /**
     * Like getProfile, always posts the unsupported result, here through AppleGetFriendsRunnable.
     */
    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] SignInApple is not supported provider.")

        mainThreadHandler.post(
            AppleGetFriendsRunnable(
                listener,
                "[getFriends] SignInApple is not supported provider."
            )
        )
    }
}

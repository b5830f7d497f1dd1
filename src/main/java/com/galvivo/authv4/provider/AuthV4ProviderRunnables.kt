/*
 * Runnables that deliver provider answers to listeners, each built with what it reports so a
 * caller can post it to a Handler. The two friends runnables delegate to
 * AuthV4ProviderAdapter.getFriendsRunnable. The others build their ResultAPI when run, and the
 * getProfile ones skip a null listener.
 */
package com.galvivo.authv4.provider

import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.authv4.provider.AuthV4ProviderAdapter.ProviderFriendsListener
import com.galvivo.authv4.provider.AuthV4ProviderAdapter.ProviderGetProfileListener
import com.galvivo.authv4.provider.AuthV4ProviderAdapter.ProviderLogoutListener
import com.tencent.tauth.UiError

class AppleGetProfileRunnable(private val listener: ProviderGetProfileListener?, private val message: String) : Runnable {
    override fun run() {
        listener?.onFailure(ResultAPI(ResultAPI.NOT_SUPPORTED, Code.AuthV4NotSupportedProviderType, message))
    }
}

class AppleGetFriendsRunnable(listener: ProviderFriendsListener, message: String) :
    Runnable by AuthV4ProviderAdapter.getFriendsRunnable(listener, message)

class QQGetFriendsRunnable(listener: ProviderFriendsListener, message: String) :
    Runnable by AuthV4ProviderAdapter.getFriendsRunnable(listener, message)

class QQLogoutRunnable(private val listener: ProviderLogoutListener) : Runnable {
    override fun run() = listener.onProviderLogoutListener(ResultAPI())
}

/**
 * Appends the QQ SDK's errorMessage to a fixed prefix, and a null message shows as the text null.
 */
class QQGetProfileErrorRunnable(private val listener: ProviderGetProfileListener?, private val uiError: UiError) : Runnable {
    override fun run() {
        listener?.onProviderGetProfileListener(
            ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4QQResponseFailUploadProfile, "[Provider QQ] getProfile failed. ${uiError.errorMessage}")
        )
    }
}

class QQGetProfileCancelRunnable(private val listener: ProviderGetProfileListener?, private val message: String) : Runnable {
    override fun run() {
        // Reports CANCELED with AuthV4QQCancel rather than the RESPONSE_FAIL that
        // QQGetProfileErrorRunnable sends, so a listener can tell the two apart.
        listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.CANCELED, Code.AuthV4QQCancel, message))
    }
}

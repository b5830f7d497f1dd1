package com.galvivo.authv4

import android.app.Activity
import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderLine
import com.galvivo.authv4.provider.AuthV4ProviderQQ
import com.galvivo.authv4.provider.AuthV4ProviderSignInApple
import com.galvivo.authv4.provider.AuthV4ProviderTwitter
import com.galvivo.authv4.provider.AuthV4ProviderWeChat
import com.galvivo.authv4.provider.AuthV4ProviderWeibo
import com.galvivo.base.Property
import com.galvivo.ui.OnActivityLifecycle

object AuthV4Impl {
    /**
     * The signed-in player: vid and its type ("v1" or "v4"), uid and the device's did.
     */
    class AccountV4(
        @get:JvmName("vid") val vid: String? = null,
        private val uid: String? = null,
        private var did: String? = null,
        private val vidType: String? = null
    ) {
        fun getVid() = vid
        fun getUid() = uid
        fun getDid() = did
        fun setDid(did: String?) { this.did = did }
        fun getVidType() = vidType
    }

    /** Set once AuthV4 setup has finished. */
    @Volatile
    var isSetup = false

    @Volatile
    var accountV4 = AccountV4()

    /**
     * Each provider registers on creation, so the game's activity results (LINE and QQ sign-in
     * answer that way) reach its onResult.
     */
    fun register(provider: AuthV4ProviderAdapter) =
        HiveActivity.registerHiveActivityLifecycleListeners(object : OnActivityLifecycle {
            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
                provider.onResult(requestCode, resultCode, data)
        })

    /**
     * Disconnects the provider from the current account. HIVE membership drops its stored session;
     * any other provider signs out and reports its own result.
     */
    fun disconnect(providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4DisconnectListener?) {
        LoggerImpl.i(AuthV4.TAG, "[disconnect] $providerType")
        val provider: AuthV4ProviderAdapter = when (providerType) {
            AuthV4.ProviderType.HIVE -> {
                listOf(AuthV4Keys.HIVE_UID, AuthV4Keys.HIVE_SESSION, AuthV4Keys.HIVE_MEMBER_SESSION,
                    AuthV4Keys.HIVE_PROFILE_NAME, AuthV4Keys.HIVE_PROFILE_IMG).forEach { Property.INSTANCE.setValue(it, null) }
                AuthV4ProviderAdapter.mainThreadHandler.post { listener?.onAuthV4Disconnect(ResultAPI()) }
                return
            }
            AuthV4.ProviderType.LINE -> AuthV4ProviderLine
            AuthV4.ProviderType.QQ -> AuthV4ProviderQQ
            AuthV4.ProviderType.WECHAT -> AuthV4ProviderWeChat
            AuthV4.ProviderType.SIGNIN_APPLE -> AuthV4ProviderSignInApple
            AuthV4.ProviderType.TWITTER -> AuthV4ProviderTwitter
            AuthV4.ProviderType.WEIBO -> AuthV4ProviderWeibo
        }
        provider.logout { listener?.onAuthV4Disconnect(it) }
    }
}

package com.galvivo.standalone

import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Property
import com.galvivo.social.SocialKeys
import org.json.JSONObject

/**
 * SDK state shared by the feature modules: whether the SDK is set up and who is signed in, and
 * the listeners told when initialize finishes and when the SDK state is reset.
 */
object HiveLifecycle {
    data class HiveAccount(val vid: String?, val uid: String?)

    interface HiveLifecycleListener {
        fun onReset() {}
        fun onInitializeFinished(providers: JSONObject) {}
    }

    /** Set when a module runs without SDK sign-in. */
    @Volatile
    internal var standAlone = false

    private val listeners = ArrayList<HiveLifecycleListener>()

    @JvmStatic
    fun isStandAlone(): Boolean = standAlone

    @JvmStatic
    fun isInitialize(): Boolean = AuthImpl.isInitialize

    @JvmStatic
    fun isSetup(): Boolean = AuthV4Impl.isSetup

    /** The AuthV4 account once AuthV4 is set up, else the v1 account stored at login. */
    @JvmStatic
    fun getAccount(): HiveAccount = if (isSetup()) {
        val account = AuthV4Impl.accountV4
        HiveAccount(account.vid, account.getUid())
    } else {
        HiveAccount(
            Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)?.ifEmpty { null },
            Property.INSTANCE.getValue(SocialKeys.UID)?.ifEmpty { null }
        )
    }

    @JvmStatic
    @Synchronized
    fun registerHiveLifecycleListeners(listener: HiveLifecycleListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    @Synchronized
    private fun snapshot() = ArrayList(listeners)

    @JvmStatic
    fun onInitializeFinished(providers: JSONObject) = snapshot().forEach { it.onInitializeFinished(providers) }

    /** Tells every listener that the SDK state (account, pending data) was reset. */
    @JvmStatic
    fun reset() = snapshot().forEach { it.onReset() }
}

/*
 * Sets up the analytics trackers listed in the SDK configuration and sends user-entry log events.
 * initialize walks the tracker list and enables each provider whose init succeeds. It gives that
 * provider the account's vid as its custom user id and keeps it in providers. When the first
 * provider is kept, one HiveActivity listener is registered that passes resume and pause to every
 * kept provider. Both log events start from the shared fields built by log and go to
 * AnalyticsLogTransfer. The send limit, queue limit and send cycle are plain settable values, 50,
 * 500 and 5 seconds by default.
 */
package com.galvivo.analytics

import android.app.Activity
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.analytics.provider.AnalyticsProviderAdjust
import com.galvivo.analytics.provider.AnalyticsProviderType
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

object AnalyticsImpl {

    /** Steps of a user's way into the game, logged as user entry funnels. */
    enum class FunnelsTrack {
        SELECT_SERVER,
        SERVER_MAINTENANCE_POPUP
    }

    /** A payment reported to the trackers. */
    class AnalyticsRevenue {
        var amountMicros: Long = 0L
        var currency: String? = null
        var description: String? = null
        var price: String? = null
        var formattedString: String? = null
        var itemCount: Int = 0
        var pid: String? = null
        var title: String? = null
        var refId: String? = null

        /**
         * Converts micro-units to whole units, e.g. 990000 becomes 0.99.
         */
        val priceDouble: Double
            get() = amountMicros / 1_000_000.0
    }

    private var analyticsSendLimit = 50
    private var analyticsQueueLimit = 500

    /** Read by the sender on every cycle; a change reschedules it. */
    internal var analyticsSendCycleSeconds = 5f

    private val providers = ArrayList<AnalyticsProviderAdapter>()

    fun getAnalyticsSendLimit(): Int = analyticsSendLimit
    fun setAnalyticsSendLimit(value: Int) { analyticsSendLimit = value }
    fun getAnalyticsQueueLimit(): Int = analyticsQueueLimit
    fun setAnalyticsQueueLimit(value: Int) { analyticsQueueLimit = value }
    fun getAnalyticsSendCycleSeconds(): Float = analyticsSendCycleSeconds
    fun setAnalyticsSendCycleSeconds(value: Float) { analyticsSendCycleSeconds = value }

    fun setTransferReadyState(ready: Boolean) = AnalyticsLogTransfer.setTransferReadyState(ready)

    /**
     * Starts every configured tracker whose "@name" names a provider, then reports the install
     * referrer.
     */
    fun initialize(did: String?, analyticsId: String?) {
        LoggerImpl.i("[AnalyticsImpl] initialize")
        val trackers = ConfigurationImpl.getTrackers()
        // Entries that are not JSON objects, and entries whose @name matches no provider type
        // (compared ignoring case), are skipped.
        for (i in 0 until trackers.length()) {
            val tracker = trackers.optJSONObject(i) ?: continue
            val type = AnalyticsProviderType.values().firstOrNull { it.name.equals(tracker.optString("@name"), true) } ?: continue
            // The when must be exhaustive, so each further AnalyticsProviderType needs its own
            // branch here.
            val provider: AnalyticsProviderAdapter = when (type) {
                AnalyticsProviderType.ADJUST -> AnalyticsProviderAdjust
            }
            // Set before init is called, so init can see this tracker's settings.
            provider.providerJsonObject = tracker
            provider.enabled = provider.init(did, analyticsId)
            LoggerImpl.i("[AnalyticsImpl] tracker $type enabled: ${provider.enabled}")
            if (!provider.enabled) continue
            provider.setCustomUserId(HiveLifecycle.getAccount().vid)
            // Checked before the add, so the lifecycle listener is registered only when the first
            // provider is kept; a later initialize with providers already present registers none.
            if (providers.isEmpty()) registerLifecycle()
            // Providers are singleton objects such as AnalyticsProviderAdjust, so a repeated
            // initialize would otherwise add the same one twice.
            if (provider !in providers) providers.add(provider)
        }
        // Sent even when no tracker was enabled.
        AnalyticsReferrerSender.send(Configuration.context)
    }

    private fun registerLifecycle() = HiveActivity.registerHiveActivityLifecycleListeners(object : OnActivityLifecycle {
        // Reads providers at each callback, so providers added after registration are included.
        override fun onResume(activity: Activity) = providers.forEach { it.onResume() }
        override fun onPause(activity: Activity) = providers.forEach { it.onPause() }
    })

    /**
     * These are the fields every log shares. The timestamp is in whole seconds, e.g. 12345678 ms
     * becomes 12345.
     */
    private fun log(category: String): JSONObject = JSONObject()
        .put("category", category)
        .put("did", Property.INSTANCE.getValue(AuthKeys.DID))
        .put("vid", HiveLifecycle.getAccount().vid)
        .put("serverId", ConfigurationImpl.getServerId())
        .put("timestamp", System.currentTimeMillis() / 1000)

    fun sendUserEntryFunnelsLogs(funnelsTrack: FunnelsTrack) {
        // funnelsTrack is sent in lower case, e.g. select_server.
        AnalyticsLogTransfer.sendLog(log("hive_user_entry_funnels_log").put("funnelsTrack", funnelsTrack.name.lowercase()))
    }

    fun sendLoginServerSelectLog() {
        AnalyticsLogTransfer.sendLog(log("hive_login_server_select_log"))
    }
}

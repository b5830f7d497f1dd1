package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import com.galvivo.analytics.AnalyticsImpl
import org.json.JSONObject

/**
 * A third-party tracker: its configuration, its event name to token map and its SDK calls.
 */
internal abstract class AnalyticsProviderAdapter(val providerType: AnalyticsProviderType) {

    /** The tracker's configuration, set before init. */
    var providerJsonObject: JSONObject = JSONObject()

    /** SDK event tokens by event name. */
    val providerEvent: HashMap<String, String> = HashMap()

    /** Set by the result of init. */
    internal var enabled: Boolean = false

    fun isEnable(): Boolean = enabled

    abstract fun init(did: String?, analyticsId: String?): Boolean

    abstract fun sendEvent(eventName: String)

    abstract fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue)

    abstract fun setCustomUserId(userId: String?)

    internal abstract fun onResume()

    internal abstract fun onPause()

    abstract fun onReferrerReceive(context: Context, intent: Intent)
}

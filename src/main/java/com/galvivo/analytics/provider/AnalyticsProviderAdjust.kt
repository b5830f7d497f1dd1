/*
 * Connects the app's analytics layer to the Adjust SDK, using settings read from the inherited
 * providerJsonObject. init runs first: it fills the inherited providerEvent map, which links each
 * event name to an Adjust event token. It then configures and starts Adjust. After that, sendEvent
 * and sendRevenueEvent look up tokens in that map, and the lifecycle and user-id methods forward
 * calls straight to Adjust. The property values are lazy, so the JSON is read only when a property
 * is first used.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustReferrerReceiver
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Property
import com.galvivo.push.PushKeys
import org.json.JSONArray

internal object AnalyticsProviderAdjust : AnalyticsProviderAdapter(
    AnalyticsProviderType.ADJUST) {

    //region define json key string
    private const val KEY_key = "@key"

    private const val KEY_secretId = "@secretId"

    private const val KEY_info1 = "@info1"

    private const val KEY_info2 = "@info2"

    private const val KEY_info3 = "@info3"

    private const val KEY_info4 = "@info4"

    // JSONObject
    private const val KEY_events = "events"

    // JSONArray
    private const val KEY_event = "event"

    private const val KEY_name = "@name"

    private const val KEY_value = "@value"
    //endregion

    //region property
    private val KEY : String by lazy { providerJsonObject.optString(KEY_key, "") }

    /**
     * The secret id and the four info values each default to an empty string when their key is
     * missing. init applies them only as a complete set.
     */
    private val SECRET_ID : String by lazy { providerJsonObject.optString(KEY_secretId, "") }

    private val INFO1 : String by lazy { providerJsonObject.optString(KEY_info1, "") }

    private val INFO2 : String by lazy { providerJsonObject.optString(KEY_info2, "") }

    private val INFO3 : String by lazy { providerJsonObject.optString(KEY_info3, "") }

    private val INFO4 : String by lazy { providerJsonObject.optString(KEY_info4, "") }

    /**
     * When the "events" object or its "event" array is missing, this yields an empty array, so no
     * event mappings are loaded.
     */
    private val events : JSONArray by lazy { providerJsonObject.optJSONObject(KEY_events)?.optJSONArray(KEY_event) ?: JSONArray() }
    //endregion

    /**
     * override function to init third party analytics sdk.
     *
     * @param did device id. sent as the "did" session callback parameter.
     * @param analyticsId analytics id.
     */
    override fun init(did: String?, analyticsId: String?): Boolean {

        // The map is filled before the key check, so it holds entries even when init returns
        // false.
        setProviderEventData()

        // A blank key stops setup here: Adjust is never configured or started, and init reports
        // false.
        if(KEY.isBlank()) {

            Log.i("HIVE", "Adjust key empty ")
            return false
        }

        val context = HiveCoreInitProvider.initContext
        // Only the REAL zone uses the production environment; every other zone uses sandbox.
        val environment = when(Configuration.zone) {

            Configuration.ZoneType.REAL -> AdjustConfig.ENVIRONMENT_PRODUCTION
            else -> AdjustConfig.ENVIRONMENT_SANDBOX
        }
        val config = AdjustConfig(context, KEY, environment)

        // The "did" parameter is added only for a non-null, non-empty device id.
        if (!did.isNullOrEmpty()) {

            Adjust.addSessionCallbackParameter("did", did)
        }

        // All five values must be non-empty. If any one is empty, the secret is skipped and Adjust
        // still starts without it.
        if (!TextUtils.isEmpty(SECRET_ID) && !TextUtils.isEmpty(INFO1) && !TextUtils.isEmpty(INFO2) && !TextUtils.isEmpty(INFO3) && !TextUtils.isEmpty(INFO4))
        {
            config.setAppSecret(SECRET_ID.toLong(), INFO1.toLong(), INFO2.toLong(), INFO3.toLong(), INFO4.toLong())
            Log.i("HIVE", "<Adjust> setAppSecret value applied.")
        }
        else
        {
            Log.i("HIVE", "<Adjust> more than one of setAppSecret value is empty.")
        }

        // Adjust starts only after the session parameter and the optional secret are in place.
        Adjust.onCreate(config)

        // This is the stored FCM registration id, or an empty string when none is stored.
        val push_regid = Property.INSTANCE.getValue(PushKeys.REGID_FCM, "")
        Adjust.setPushToken(push_regid, context)

        return true
    }

    /**
     * override function to send event to third party analytics sdk.
     *
     * @param eventName hive define event name.
     */
    override fun sendEvent(eventName: String) {

        // Nothing is sent while the provider is disabled or no mappings were loaded.
        if(isEnable() == false || providerEvent.isEmpty())
            return

        // Names without a mapping are dropped silently. For example, "login" with no "@name" entry
        // of "login" produces no Adjust event.
        val token = providerEvent[eventName] ?: return

        val event = AdjustEvent(token)
        Adjust.trackEvent(event)
    }

    /**
     * override function to send event with price.
     *
     * @param eventName hive define event name.
     * @param analyticsRevenue payment price, currency and unique id.
     */
    override fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue) {

        if(isEnable() == false)
            return

        val token = providerEvent[eventName] ?: return

        val event = AdjustEvent(token)
        // The amount is priceDouble in the given currency, and refId becomes the order id.
        event.setRevenue(analyticsRevenue.priceDouble, analyticsRevenue.currency)
        event.setOrderId(analyticsRevenue.refId)
        Adjust.trackEvent(event)
    }

    override fun setCustomUserId(userId: String?) {

        // A non-empty id sets the "vid" parameter; null or empty removes it.
        if (!userId.isNullOrEmpty()) {

            Adjust.addSessionCallbackParameter("vid", userId)
        } else {

            Adjust.removeSessionCallbackParameter("vid")
        }
    }

    internal override fun onResume() {

        // Resume and pause reach Adjust only while the provider is enabled.
        if(isEnable() == false)
            return

        Adjust.onResume()
    }

    internal override fun onPause() {

        if(isEnable() == false)
            return


        Adjust.onPause()
    }

    override fun onReferrerReceive(context: Context, intent: Intent) {

        // The referrer intent goes to Adjust's receiver with no enable check.
        AdjustReferrerReceiver().onReceive(context, intent)
    }

    private fun setProviderEventData() {

        events.apply {

            val length = this.length()

            if(length > 0) {

                for (idx in 0 until length) {

                    // Entries that are not JSON objects give null and are skipped.
                    this.optJSONObject(idx)?.let {

                        try {

                            // getString throws when "@name" or "@value" is missing. The catch
                            // below then skips only that entry.
                            val name = it.getString(KEY_name)
                            val value = it.getString(KEY_value)

                            if(name.isBlank() || value.isBlank())
                                return@let

                            // If a name appears twice, the later value overwrites the earlier one.
                            providerEvent[name] = value
                        } catch(e: Exception) {
                            // skip malformed event entries
                        }
                    }
                }
            }
        }
    }
}

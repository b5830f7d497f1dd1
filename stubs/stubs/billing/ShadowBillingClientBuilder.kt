// Stands in for the Google Play billing service: BillingClient.Builder.build() gives a local client that answers unpaid.
package stubs.billing

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PriceChangeConfirmationListener
import com.android.billingclient.api.PriceChangeFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(className = "com.android.billingclient.api.BillingClient\$Builder")
class ShadowBillingClientBuilder {
    @RealObject
    private lateinit var realBuilder: BillingClient.Builder
    private var listener: PurchasesUpdatedListener? = null

    @Implementation
    fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder {
        this.listener = listener
        return realBuilder
    }

    /**
     * Only a missing listener throws here, unlike Play Billing 4, whose build() also throws when
     * enablePendingPurchases() was not called.
     */
    @Implementation
    fun build(): BillingClient = StandInBillingClient(listener ?: error("BillingClient needs a PurchasesUpdatedListener"))

    companion object {
        /** pid -> number of payments the user will make for it. */
        private val paid = HashMap<String, Int>()
        /** Owned purchases by sku type (INAPP / SUBS), shared by every client like the Play account is. */
        internal val owned = HashMap<String, MutableList<Purchase>>()
        private var orderCount = 0

        /** The next billing flow for pid is paid (once per call). */
        @JvmStatic
        @Synchronized
        fun markPaid(pid: String) {
            paid[pid] = (paid[pid] ?: 0) + 1
        }

        @JvmStatic
        @Synchronized
        fun reset() {
            paid.clear()
            owned.clear()
        }

        @Synchronized
        internal fun pay(pid: String): Boolean {
            val count = paid[pid] ?: return false
            if (count <= 1) paid.remove(pid) else paid[pid] = count - 1
            return true
        }

        @Synchronized
        internal fun nextOrder() = ++orderCount
    }
}

class StandInBillingClient(private val listener: PurchasesUpdatedListener) : BillingClient() {
    private var ready = false
    private val main = Handler(Looper.getMainLooper())

    private fun result(code: Int, message: String = "") =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

    private fun owned(type: String) = synchronized(ShadowBillingClientBuilder) {
        ShadowBillingClientBuilder.owned.getOrPut(type) { ArrayList() }
    }

    private fun replace(old: Purchase, json: JSONObject): Purchase = synchronized(ShadowBillingClientBuilder) {
        val list = ShadowBillingClientBuilder.owned.values.first { it.contains(old) }
        val purchase = Purchase(json.toString(), old.signature)
        list[list.indexOf(old)] = purchase
        purchase
    }

    private fun findByToken(token: String): Purchase? = synchronized(ShadowBillingClientBuilder) {
        ShadowBillingClientBuilder.owned.values.flatten().firstOrNull { it.purchaseToken == token }
    }

    override fun getConnectionState() = if (ready) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED
    override fun isReady() = ready
    override fun isFeatureSupported(feature: String) = result(if (ready) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED)

    /**
     * The client reports a finished setup at once, within this call, without binding to any Play
     * service.
     */
    override fun startConnection(stateListener: BillingClientStateListener) {
        ready = true
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    override fun endConnection() {
        ready = false
    }

    /** Details for every pid asked for; the price is worked out from the pid. */
    override fun querySkuDetailsAsync(params: SkuDetailsParams, responseListener: SkuDetailsResponseListener) {
        if (!ready) return responseListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null)
        val details = params.skusList.map { pid ->
            val micros = 1_000_000L * (1 + Math.floorMod(pid.hashCode(), 50))
            SkuDetails(
                JSONObject().put("productId", pid).put("type", params.skuType).put("title", "$pid title")
                    .put("description", "$pid description").put("price_amount_micros", micros)
                    .put("price", "$" + String.format(java.util.Locale.US, "%.2f", micros / 1_000_000.0))
                    .put("price_currency_code", "USD").toString()
            )
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details)
    }

    /** Unpaid flows end USER_CANCELED; a flow for a pid marked paid ends with a new owned purchase. */
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED)
        val sku = params.zzj().firstOrNull() ?: return result(BillingResponseCode.DEVELOPER_ERROR, "no sku")
        val owned = owned(sku.type)
        when {
            owned.any { it.skus.contains(sku.sku) } && sku.type == SkuType.INAPP ->
                main.post { listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null) }
            ShadowBillingClientBuilder.pay(sku.sku) -> {
                val order = ShadowBillingClientBuilder.nextOrder()
                val json = JSONObject().put("orderId", "GPA.0000-$order").put("packageName", activity.packageName)
                    .put("productIds", JSONArray().put(sku.sku)).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("purchaseToken", "token-${sku.sku}-$order").put("acknowledged", false)
                val purchase = Purchase(json.toString(), "signature-$order")
                synchronized(ShadowBillingClientBuilder) { owned.add(purchase) }
                main.post { listener.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase)) }
            }
            else -> main.post { listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "user canceled"), null) }
        }
        return result(BillingResponseCode.OK)
    }

    override fun queryPurchasesAsync(skuType: String, responseListener: PurchasesResponseListener) {
        val purchases = queryPurchases(skuType)
        responseListener.onQueryPurchasesResponse(purchases.billingResult, purchases.purchasesList ?: emptyList())
    }

    @Deprecated("billing 4 keeps it for old callers")
    override fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        if (!ready) Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null)
        else Purchase.PurchasesResult(result(BillingResponseCode.OK), synchronized(ShadowBillingClientBuilder) { ArrayList(owned(skuType)) })

    /**
     * Consuming here works even while the client is not connected, unlike Play Billing, which
     * answers SERVICE_DISCONNECTED.
     */
    override fun consumeAsync(params: ConsumeParams, responseListener: ConsumeResponseListener) {
        val purchase = findByToken(params.purchaseToken)
        if (purchase != null) synchronized(ShadowBillingClientBuilder) { owned(SkuType.INAPP).remove(purchase) }
        responseListener.onConsumeResponse(
            result(if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken
        )
    }

    /**
     * Acknowledging here also works while the client is not connected, unlike Play Billing.
     */
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) {
        val purchase = findByToken(params.purchaseToken)
        purchase?.let { replace(it, JSONObject(it.originalJson).put("acknowledged", true)) }
        responseListener.onAcknowledgePurchaseResponse(
            result(if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED)
        )
    }

    /**
     * This always answers FEATURE_NOT_SUPPORTED with a null list, unlike Play Billing, which
     * returns the account's purchase history.
     */
    override fun queryPurchaseHistoryAsync(skuType: String, responseListener: PurchaseHistoryResponseListener) =
        responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED), null)

    /**
     * This always answers FEATURE_NOT_SUPPORTED instead of showing the price change dialog that
     * Play Billing shows.
     */
    override fun launchPriceChangeConfirmationFlow(
        activity: Activity, params: PriceChangeFlowParams, responseListener: PriceChangeConfirmationListener
    ) = responseListener.onPriceChangeConfirmationResult(result(BillingResponseCode.FEATURE_NOT_SUPPORTED))
}

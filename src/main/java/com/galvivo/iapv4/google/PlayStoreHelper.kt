/*
 * Every query first awaits connect, which builds the BillingClient lazily and suspends until setup
 * answers. If connect does not answer OK, the query returns that result without touching billing.
 * purchaseFlow saves its callback and sku in fields. onPurchasesUpdated, the listener registered
 * on the client, uses them to match the answer. Updates that arrive with no saved callback go to
 * purchaseUpdateListener. Consume and acknowledge first look up the owned purchase. onDestroy
 * drops the client, so the next connect builds a fresh one.
 */
package com.galvivo.iapv4.google

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.galvivo.analytics.logger.LoggerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Billing 4 gives a purchase a list of skus; this SDK buys one product per purchase. */
internal val Purchase.sku: String
    get() = skus.firstOrNull() ?: ""

/**
 * Play billing 4.0.0 client of PlayStore: connection, product details, the purchase flow and the
 * owned purchases (query, consume, acknowledge).
 */
class PlayStoreHelper(
    private val activity: Activity,
    private val purchaseUpdateListener: () -> Unit
) : PurchasesUpdatedListener {
    /**
     * Null until the first connect, and null again after onDestroy.
     */
    private var billingClient: BillingClient? = null
    /**
     * Holds one pending purchase at a time. A second purchaseFlow before the first answers
     * replaces the first callback, and the first is never called.
     */
    private var purchaseCallback: ((BillingResult, Purchase?) -> Unit)? = null
    /**
     * Used to pick the bought purchase out of the update list.
     */
    private var purchaseSku: String? = null

    /**
     * Builds results for outcomes decided here rather than by billing: already connected,
     * disconnected, not owned.
     */
    private fun billingResult(code: Int, message: String) =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

    /** Builds the client on first use and waits until it is connected. */
    suspend fun connect(): BillingResult {
        // enablePendingPurchases is required by this billing library, or build throws.
        val client = billingClient
            ?: BillingClient.newBuilder(activity.applicationContext).setListener(this).enablePendingPurchases().build()
                .also { billingClient = it }
        // A ready client returns a made-up OK at once, with no new connection attempt.
        if (client.isReady) return billingResult(BillingResponseCode.OK, "")
        return suspendCancellableCoroutine { cont ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    // The state listener can be called again later, and resuming a finished
                    // continuation throws, so only the first answer is used.
                    if (cont.isActive) cont.resume(result)
                }

                override fun onBillingServiceDisconnected() {
                    LoggerImpl.w("[HiveIAP] PlayStoreHelper billing service disconnected")
                    // A disconnect before setup finishes ends the wait with SERVICE_DISCONNECTED.
                    // After setup the continuation is already done, so it is only logged.
                    if (cont.isActive) cont.resume(billingResult(BillingResponseCode.SERVICE_DISCONNECTED, "disconnected"))
                }
            })
        }
    }

    /**
     * On a failed connect, returns the connect result with an empty list. A null list from billing
     * also becomes empty.
     */
    suspend fun querySkuDetails(skuType: String, pids: List<String>): Pair<BillingResult, List<SkuDetails>> {
        val connected = connect()
        val client = billingClient
        if (connected.responseCode != BillingResponseCode.OK || client == null) return connected to emptyList()
        val params = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(pids).build()
        return suspendCancellableCoroutine { cont ->
            client.querySkuDetailsAsync(params) { result, list -> cont.resume(result to (list ?: emptyList())) }
        }
    }

    /** Starts the billing flow on the main thread; callback gets the flow's result and the bought purchase. */
    fun purchaseFlow(
        activity: Activity,
        skuDetails: SkuDetails,
        oldPurchaseToken: String?,
        obfuscatedAccountId: String?,
        callback: (BillingResult, Purchase?) -> Unit
    ) {
        // Runs on Main because launchBillingFlow must be called on the UI thread, so callback also
        // runs on Main.
        CoroutineScope(Dispatchers.Main).launch {
            val connected = connect()
            val client = billingClient
            if (connected.responseCode != BillingResponseCode.OK || client == null) {
                // A connect failure goes straight to callback, and purchaseCallback is left as it
                // was.
                callback(connected, null)
                return@launch
            }
            val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).apply {
                obfuscatedAccountId?.let { setObfuscatedAccountId(it) }
                // An old token makes this a subscription change that replaces that earlier
                // purchase.
                oldPurchaseToken?.let {
                    setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(it).build())
                }
            }.build()
            // Set before the launch so that onPurchasesUpdated finds them.
            purchaseCallback = callback
            purchaseSku = skuDetails.sku
            val result = client.launchBillingFlow(activity, params)
            // A failed launch is sent through onPurchasesUpdated, so the callback is cleared and
            // called on the same path as a billing answer.
            if (result.responseCode != BillingResponseCode.OK) onPurchasesUpdated(result, null)
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        val callback = purchaseCallback
        if (callback == null) {
            LoggerImpl.i("[HiveIAP] PlayStoreHelper purchases updated outside a purchase: ${result.responseCode}")
            // Without a pending callback the update's data is not passed on, and the listener must
            // query purchases itself.
            purchaseUpdateListener()
            return
        }
        // Cleared before the call, so a callback that starts a new flow keeps its new callback.
        purchaseCallback = null
        // The purchase is the one whose skus contain purchaseSku. A canceled flow, e.g.
        // USER_CANCELED with a null list, calls callback(result, null).
        callback(result, purchases?.firstOrNull { it.skus.contains(purchaseSku) })
    }

    suspend fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        val connected = connect()
        val client = billingClient
        // On a failed connect, the result is that failure with a null purchase list.
        if (connected.responseCode != BillingResponseCode.OK || client == null) return Purchase.PurchasesResult(connected, null)
        return suspendCancellableCoroutine { cont ->
            client.queryPurchasesAsync(skuType) { result, list -> cont.resume(Purchase.PurchasesResult(result, list)) }
        }
    }

    /** The PURCHASED purchase of marketPid, or ITEM_NOT_OWNED. */
    private suspend fun ownedPurchase(skuType: String, marketPid: String): Pair<BillingResult, Purchase?> {
        val query = queryPurchases(skuType)
        // A failed query passes its own result through with no purchase.
        if (query.responseCode != BillingResponseCode.OK) return query.billingResult to null
        // Only PURCHASED purchases count. A PENDING one gives ITEM_NOT_OWNED, like a missing one.
        val purchase = query.purchasesList?.firstOrNull { it.sku == marketPid && it.purchaseState == Purchase.PurchaseState.PURCHASED }
            ?: return billingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned: $marketPid") to null
        return query.billingResult to purchase
    }

    suspend fun awaitConsumePurchase(marketPid: String): Pair<BillingResult, Purchase?> {
        // Only INAPP purchases are consumed. The consume result comes back with the purchase even
        // when consuming fails.
        val (result, purchase) = ownedPurchase(BillingClient.SkuType.INAPP, marketPid)
        val client = billingClient
        if (purchase == null || client == null) return result to null
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        return suspendCancellableCoroutine { cont -> client.consumeAsync(params) { consumed, _ -> cont.resume(consumed to purchase) } }
    }

    suspend fun awaitAcknowledgePurchase(marketPid: String): Pair<BillingResult, Purchase?> {
        val (result, purchase) = ownedPurchase(BillingClient.SkuType.SUBS, marketPid)
        val client = billingClient
        // An already acknowledged subscription returns the query's OK result and its purchase
        // without calling acknowledge again.
        if (purchase == null || client == null || purchase.isAcknowledged) return result to purchase
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        return suspendCancellableCoroutine { cont -> client.acknowledgePurchase(params) { acknowledged -> cont.resume(acknowledged to purchase) } }
    }

    /** Reconnects a client that lost its connection while the game was in the background. */
    fun onResume() {
        // Skipped when there is no client (never connected or destroyed). The reconnect runs in
        // the background, and its result is ignored.
        if (billingClient?.isReady == false) CoroutineScope(Dispatchers.Default).launch { connect() }
    }

    fun onPause() {
        // Only logs; the connection is kept while paused.
        LoggerImpl.v("[HiveIAP] PlayStoreHelper pause, connected: ${billingClient?.isReady}")
    }

    fun onDestroy() {
        // Any pending purchase callback is dropped without being called, and the next connect
        // builds a new client.
        billingClient?.endConnection()
        billingClient = null
        purchaseCallback = null
    }
}

/*
 * Base for each IAP v4 market. Its open methods are overridden by a market, and their defaults
 * report NOT_SUPPORTED with IAPV4NotSupportedMarket and the concrete class name. It also keeps
 * product state that concrete markets fill. Product loading goes through internalProductInfo and
 * internalSubscriptionProductInfo, which filter a market's fetched products against the pid lists
 * of market and record whether each list loaded. market is lateinit, so it must be assigned before
 * either of them runs.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.google.PlayStoreProduct

/**
 * One market of IAP v4. Every call a market does not implement answers, on the main thread, that
 * the market is not supported.
 */
abstract class BaseMarketAPI {
    /**
     * Reading it before assignment throws UninitializedPropertyAccessException.
     */
    internal lateinit var market: IAPV4Impl.IAPV4Market

    /**
     * Only a flag for markets to set and read; no default method here checks it.
     */
    private var initialized = false
    /**
     * Keyed by marketPid and shared by consumable and subscription loads, so a later load
     * overwrites an entry with the same pid, and nothing is removed.
     */
    private val productInfos = hashMapOf<String, IAPV4.IAPV4Product>()
    /**
     * Set from each load's return, so a later empty load turns an earlier true back to false.
     */
    private var consumableListLoaded = false
    private var subscriptionListLoaded = false

    fun setInitialized(initialized: Boolean) {
        this.initialized = initialized
    }

    fun isInitialized() = initialized

    fun isGetConsumableProductList() = consumableListLoaded

    fun isGetSubscriptionProductList() = subscriptionListLoaded

    /** The product loaded by getProductInfo / getSubscriptionProductInfo for this pid, if any. */
    fun getProductInfo(marketPid: String): IAPV4.IAPV4Product? = productInfos[marketPid]

    /**
     * The message names the concrete class and the API. For example, purchase on a class FooMarket
     * gives [HiveIAP] FooMarket purchase not supported market.
     */
    private fun notSupported(api: String) = ResultAPI(
        ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket,
        "[HiveIAP] ${javaClass.simpleName} $api not supported market"
    )

    /**
     * Makes a new main-looper Handler on each call, and the block runs later even when the caller
     * is already on the main thread.
     */
    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    open fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        // This default answers on the caller's thread without posting.
        listener.onIAPV4MarketInfo(notSupported("marketConnect"), null)
    }

    open fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        onMain { listener.onIAPV4ProductInfo(notSupported("getProductInfo"), null, 0) }
    }

    open fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        onMain { listener.onIAPV4ProductInfo(notSupported("getSubscriptionProductInfo"), null, 0) }
    }

    open fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        // Answered through IAPV4Impl.onPurchaseFinish with no purchase attached, not through the
        // listener directly.
        IAPV4Impl.onPurchaseFinish(notSupported("purchase"), null, listener)
    }

    open fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        IAPV4Impl.onPurchaseFinish(notSupported("purchaseSubscriptionUpdate"), null, listener)
    }

    open fun restore(listener: IAPV4.IAPV4RestoreListener) {
        IAPV4Impl.onRestoreFinish(notSupported("restore"), null, listener)
    }

    open fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) {
        IAPV4Impl.onRestoreFinish(notSupported("restoreSubscription"), null, listener)
    }

    open fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        IAPV4Impl.onTransactionFinish(notSupported("transactionFinish"), marketPid, null, listener)
    }

    open fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4TransactionMultiFinishListener) {
        val results = ArrayList<ResultAPI>()
        // Adds one NOT_SUPPORTED result per requested pid, so three pids give three identical
        // results. The third argument is an empty list.
        repeat(marketPidList.size) { results.add(notSupported("transactionMultiFinish")) }
        IAPV4Impl.onTransactionMultiFinish(results, marketPidList, arrayListOf(), listener)
    }

    open fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener) {
        onMain { listener.onIAPV4MarketInfo(notSupported("showMarketSelection"), null) }
    }

    open fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) {
        onMain { listener.onIAPV4Balance(notSupported("getBalanceInfo"), 0) }
    }

    open fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) {
        onMain { listener.onIAPV4Balance(notSupported("showCharge"), 0) }
    }

    /**
     * The lifecycle hooks only log at verbose level unless a market overrides them.
     */
    open fun onResume(activity: Activity) {
        LoggerImpl.v("[HiveIAP] ${javaClass.simpleName} onResume")
    }

    open fun onPause(activity: Activity) {
        LoggerImpl.v("[HiveIAP] ${javaClass.simpleName} onPause")
    }

    open fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] ${javaClass.simpleName} onDestroy")
    }

    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.v("[HiveIAP] ${javaClass.simpleName} onActivityResult: $requestCode, $resultCode")
    }

    internal fun internalProductInfo(marketName: String, products: ArrayList<PlayStoreProduct>, listener: IAPV4.IAPV4ProductInfoListener) {
        // market.marketPidList decides which pids count and in what order.
        consumableListLoaded = productInfo(marketName, products, market.marketPidList, listener)
    }

    internal fun internalSubscriptionProductInfo(marketName: String, products: ArrayList<PlayStoreProduct>, listener: IAPV4.IAPV4ProductInfoListener) {
        subscriptionListLoaded = productInfo(marketName, products, market.marketSubscriptionPidList, listener)
    }

    /**
     * Hands the loaded products whose pid the IAP server listed (in the server's order) to the
     * listener on the main thread and keeps them for getProductInfo(pid); an empty list fails.
     */
    private fun productInfo(marketName: String, products: ArrayList<PlayStoreProduct>, pids: List<String>, listener: IAPV4.IAPV4ProductInfoListener): Boolean {
        val list = ArrayList<IAPV4.IAPV4Product>()
        // For each server pid in order, the first fetched product with that pid is kept. For
        // example, pids [a, b, c] with fetched [c, a] yield [a, c]: b is skipped and unlisted
        // products are dropped.
        pids.forEach { pid -> products.firstOrNull { it.marketPid == pid }?.let { list.add(it.product) } }
        // Cached before the callback is posted, so getProductInfo(pid) already finds them when it
        // runs.
        list.forEach { productInfos[it.marketPid] = it }
        val result = if (list.isEmpty()) {
            LoggerImpl.w("[HiveIAP] $marketName product list is empty")
            ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyProductList, "[HiveIAP] $marketName product list is empty")
        } else {
            ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] $marketName productInfo success")
        }
        // An empty match passes null rather than an empty list.
        onMain { listener.onIAPV4ProductInfo(result, if (list.isEmpty()) null else list, 0) }
        // Becomes the loaded flag: true when at least one pid matched.
        return list.isNotEmpty()
    }
}

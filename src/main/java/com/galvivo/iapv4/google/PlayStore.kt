/*
 * Adapts Google Play billing to the IAPV4 market interface by driving a PlayStoreHelper through
 * connection, product-detail loading, purchases, subscription changes, restores and transaction
 * finishing, and reporting each outcome through IAPV4Impl or the given listener. marketConnect
 * fills playStoreProducts, and purchase, purchaseSubscriptionUpdate, restore and transactionFinish
 * look products up there, so a product not loaded by a successful connect is treated as unknown. A
 * purchase sets isPurchasing before the billing flow starts, and the flow's callback goes to
 * finishPurchase, which clears it. A restore sets isRestoring and clears it on every exit of its
 * coroutine. Both flags are checked by the synchronized purchase and restore entry points to
 * refuse overlapping work. Billing calls run in coroutines on the Default dispatcher, so their
 * listeners are called from background threads.
 */
package com.galvivo.iapv4.google

import android.app.Activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.prilerex.hivecore.Configuration
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A single instance holds the product map, the helper and the in-progress flags for every caller,
 * so state left by one flow is seen by the next.
 */
object PlayStore : BaseMarketAPI() {
    /**
     * Dispatcher for the coroutines launched by connect, subscription update, restore and
     * transactionFinish, keeping suspended billing calls off the caller's thread.
     */
    private val defaultDispatcher = Dispatchers.Default
    internal val mainDispatcher = Dispatchers.Main

    /**
     * Keyed by SKU and filled by marketConnectRequest; a reconnect overwrites entries with the
     * same SKU, and nothing in this object clears the map, including onDestroy.
     */
    internal val playStoreProducts = hashMapOf<String, PlayStoreProduct>()
    internal val playStoreHelper: PlayStoreHelper

    init {
        LoggerImpl.v("[HiveIAP] create PlayStore")
        // This update listener does nothing; the purchase outcomes handled in this object arrive
        // through the callback passed to each purchaseFlow call.
        val purchaseUpdateListener = { }
        // The helper is built once, when the object is first touched, with whatever activity
        // HiveActivity.recentActivity holds at that moment.
        playStoreHelper = PlayStoreHelper(HiveActivity.recentActivity, purchaseUpdateListener)
    }

    /**
     * Set just before a billing flow starts and cleared in finishPurchase and onDestroy; while it
     * is true, purchase, subscription update and restore all refuse with an in-progress result.
     */
    internal var isPurchasing = false
    /**
     * Set by internalRestore and cleared when its coroutine finishes, in finishPurchase and in
     * onDestroy; while true, new purchases and restores are refused.
     */
    internal var isRestoring = false

    override fun onResume(activity: Activity) {
        super.onResume(activity)

        LoggerImpl.v("[HiveIAP] PlayStore resume")
        // Resume runs after the base class, while pause and destroy reach the helper before the
        // base class, so the helper is torn down in reverse of its setup order.
        playStoreHelper.onResume()
    }

    override fun onPause(activity: Activity) {
        LoggerImpl.v("[HiveIAP] PlayStore pause")
        playStoreHelper.onPause()

        super.onPause(activity)
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] PlayStore destroy")

        // Marking the market uninitialized and dropping both flags lets a later marketConnect
        // start clean, so a purchase or restore cut off by destruction does not leave later calls
        // refused.
        setInitialized(false)
        isPurchasing = false
        isRestoring = false
        playStoreHelper.onDestroy()

        super.onDestroy(activity)
    }

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore marketConnect")
        // The same one-element type list goes back with every callback from the connect path,
        // success or failure.
        val playStoreType = arrayListOf(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE)

        // Only when both the in-app and the subscription lists are empty does connect fail here,
        // without touching billing; if either has pids the connection goes ahead. This failure
        // reaches the listener synchronously on the caller's thread.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] PlayStore pids is nothing.")
            setInitialized(false)
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.NETWORK,
                    ResultAPI.Code.IAPV4FailMarketConnect,
                    "[HiveIAP] PlayStore pids is nothing"
                ), playStoreType
            )
            return
        }

        // Only in-app pids are logged; subscription pids are not listed.
        market.marketPidList.forEach { LoggerImpl.i("[HiveIAP] PlayStore pid : $it") }

        // The scope is created per call and not stored, so nothing in this object cancels the
        // connection work if the activity is destroyed meanwhile.
        CoroutineScope(defaultDispatcher).launch {
            marketConnectRequest(listener, playStoreType)
        }
    }

    /**
     * Connects Play billing and loads the product details of the market's in-app and subscription
     * pids into playStoreProducts.
     */
    private suspend fun marketConnectRequest(listener: IAPV4.IAPV4MarketInfoListener, playStoreType: ArrayList<IAPV4.IAPV4Type>) {
        // Suspends until the billing service answers; any code other than OK marks the market
        // uninitialized and reports a connect failure with the billing code and debug message.
        val connectResult = playStoreHelper.connect()
        if (connectResult.responseCode != BillingClient.BillingResponseCode.OK) {
            val message = "[HiveIAP] PlayStore connect failed: ${connectResult.responseCode} (${connectResult.debugMessage})"
            LoggerImpl.e(message)
            setInitialized(false)
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.NETWORK,
                    ResultAPI.Code.IAPV4FailMarketConnect,
                    message
                ), playStoreType
            )
            return
        }

        // Pairs each SKU type with its pid list so one loop queries both; an empty list is
        // skipped, so a game with only subscription pids makes a single SUBS query.
        mapOf(
            BillingClient.SkuType.INAPP to market.marketPidList,
            BillingClient.SkuType.SUBS to market.marketSubscriptionPidList
        ).forEach { (skuType, pids) ->
            if (pids.isNotEmpty()) {
                // A non-OK billingResult is only logged: the loop goes on, and the connection is
                // still reported as successful with whatever details came back.
                val (billingResult, skuDetailsList) = playStoreHelper.querySkuDetails(skuType, pids)
                LoggerImpl.i("[HiveIAP] PlayStore $skuType skuDetails: ${billingResult.responseCode}, count: ${skuDetailsList.size}")
                // Each result is wrapped and stored under its SKU, which is the key every later
                // lookup in this object uses.
                skuDetailsList.forEach { playStoreProducts[it.sku] = PlayStoreProduct(it) }
            }
        }

        LoggerImpl.i("[HiveIAP] PlayStore marketConnect success")
        setInitialized(true)
        listener.onIAPV4MarketInfo(
            ResultAPI(
                ResultAPI.SUCCESS,
                ResultAPI.Code.Success,
                "[HiveIAP] PlayStore marketConnect success"
            ), playStoreType
        )
    }

    /**
     * Runs the billing flow for marketPid as an upgrade or downgrade of the owned subscription
     * oldMarketPid (a new subscription when that one is not owned).
     */
    private suspend fun purchaseSubscriptionUpdateRequest(marketPid: String, listener: IAPV4.IAPV4PurchaseListener, oldMarketPid: String?) {
        val playStoreProduct = playStoreProducts[marketPid]
        val skuDetails = playStoreProduct?.skuDetails
        // Needs a non-blank pid, product info from the base class and loaded SKU details; missing
        // any of them reports an empty-pid error without starting billing.
        if (marketPid.isBlank() || getProductInfo(marketPid) == null || skuDetails == null) {
            LoggerImpl.w("[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid: $marketPid")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid"
                ), null, listener
            )
            return
        }

        // Set before the suspending purchase query, so any purchase or restore entering while the
        // old token is looked up is refused as in progress.
        isPurchasing = true
        // A null oldMarketPid yields a null token and a plain subscription purchase. Otherwise the
        // owned SUBS purchases are searched for that SKU in PURCHASED state; a pending or absent
        // old subscription also gives null. For example, an oldMarketPid held as PURCHASED yields
        // its purchaseToken, which purchaseFlow receives as the one being replaced.
        val oldPurchaseToken = oldMarketPid?.let { old ->
            playStoreHelper.queryPurchases(BillingClient.SkuType.SUBS).purchasesList
                ?.firstOrNull { it.sku == old && it.purchaseState == Purchase.PurchaseState.PURCHASED }?.purchaseToken
        }
        LoggerImpl.i("[HiveIAP] PlayStore purchaseSubscriptionUpdate Purchasing: $marketPid, old purchase owned: ${oldPurchaseToken != null}")
        // The callback goes to finishPurchase, which clears isPurchasing and builds the receipt.
        playStoreHelper.purchaseFlow(
            HiveActivity.recentActivity,
            skuDetails,
            oldPurchaseToken,
            IAPV4Impl.getObfuscatedAccountId(HiveLifecycle.getAccount())
        ) { billingResult, purchase ->
            finishPurchase(playStoreProduct, billingResult, purchase, listener)
        }
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore productInfo")
        // Passes every loaded product, in-app and subscription alike, as a copied list.
        val products = ArrayList<PlayStoreProduct>(playStoreProducts.values)
        internalProductInfo("PlayStore", products, listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore productInfo")
        // Passes the same full product list as getProductInfo; only the base-class helper called
        // differs.
        val products = ArrayList<PlayStoreProduct>(playStoreProducts.values)
        internalSubscriptionProductInfo("PlayStore", products, listener)
    }

    /**
     * Synchronized on the object, so the flag checks and the setting of isPurchasing cannot
     * interleave with another synchronized entry point.
     */
    @Synchronized
    override fun purchase(
        marketPid: String,
        additionalInfo: String?,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        LoggerImpl.i("[HiveIAP] PlayStore purchase: $marketPid")
        // Refusals here call back synchronously with no receipt and leave the flags unchanged.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] PlayStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] PlayStore purchase error: now Purchasing!"
                ), null, listener
            )
            return
        }

        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] PlayStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] PlayStore purchase error: now Restoring!"
                ), null, listener
            )
            return
        }

        val info = getProductInfo(marketPid)
        val playStoreProduct = playStoreProducts[marketPid]
        val skuDetails = playStoreProduct?.skuDetails
        // All three lookups must succeed; an unknown pid reports the same empty-pid error as a
        // blank one.
        if (marketPid.isNotBlank() && info != null && skuDetails != null && playStoreProduct != null) {
            LoggerImpl.i("[HiveIAP] PlayStore Purchasing: $marketPid")
            isPurchasing = true
            playStoreHelper.purchaseFlow(
                HiveActivity.recentActivity,
                skuDetails,
                null,
                IAPV4Impl.getObfuscatedAccountId(HiveLifecycle.getAccount())
            ) { billingResult, purchase ->
                finishPurchase(playStoreProduct, billingResult, purchase, listener)
            }
        } else {
            LoggerImpl.w("[HiveIAP] PlayStore purchase error: need product info for market pid: $marketPid")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] PlayStore purchase error: need product info for market pid"
                ), null, listener
            )
        }
    }

    /**
     * Only the in-progress checks run under the lock; product validation and the
     * owned-subscription query happen in the launched coroutine because the query suspends.
     */
    @Synchronized
    override fun purchaseSubscriptionUpdate(
        marketPid: String,
        oldMarketPid: String?,
        additionalInfo: String?,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        LoggerImpl.i("[HiveIAP] PlayStore purchaseSubscriptionUpdate: $marketPid / $oldMarketPid")
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!"
                ), null, listener
            )
            return
        }

        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!"
                ), null, listener
            )
            return
        }

        CoroutineScope(defaultDispatcher).launch {
            purchaseSubscriptionUpdateRequest(marketPid, listener, oldMarketPid)
        }
    }

    @Synchronized
    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        // Both restore entry points share internalRestore and differ only in the SKU type queried.
        internalRestore(BillingClient.SkuType.INAPP, listener)
    }

    @Synchronized
    override fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) {
        internalRestore(BillingClient.SkuType.SUBS, listener)
    }

    /**
     * Checks the two flags and sets isRestoring under the caller's lock, then queries owned
     * purchases of one SKU type in the background and turns each owned, known purchase into a
     * receipt.
     */
    private fun internalRestore(skuType: String, listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] PlayStore $skuType restore")
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] PlayStore $skuType restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] PlayStore restoreSubscription error: now Purchasing!"
                ), null, listener
            )
            return
        }

        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] PlayStore $skuType restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] PlayStore restoreSubscription error: now Restoring!"
                ), null, listener
            )
            return
        }

        // Set before the coroutine launches, so a purchase or restore requested while the query is
        // in flight is refused.
        isRestoring = true

        CoroutineScope(defaultDispatcher).launch {
            try {
                val purchaseResult = playStoreHelper.queryPurchases(skuType)
                // Needs both an OK code and a non-null list; anything else takes the failure
                // branch with the billing code and debug message.
                if (purchaseResult.responseCode == BillingClient.BillingResponseCode.OK && purchaseResult.purchasesList != null) {
                    LoggerImpl.d("[HiveIAP] PlayStore $skuType restore query was successful.")
                    val playStoreReceipts = ArrayList<IAPV4.IAPV4Receipt>()
                    purchaseResult.purchasesList?.filterNotNull()
                        ?.forEach {
                            // Pending and unspecified purchases are skipped and never become
                            // receipts.
                            if (it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                val playStoreProduct = playStoreProducts[it.sku]
                                val productInfo = getProductInfo(it.sku)
                                // A purchase whose SKU was not loaded at connect, or lacks
                                // base-class product info, is logged and dropped rather than
                                // failing the restore.
                                if (playStoreProduct != null && productInfo != null) {
                                    // The account vid is used when present, else the uid, else an
                                    // empty string.
                                    val vid = HiveLifecycle.getAccount().vid
                                        ?: HiveLifecycle.getAccount().uid ?: ""
                                    val receipt = IAPV4.IAPV4ReceiptGoogle(
                                        vid,
                                        Configuration.getServerId(),
                                        productInfo,
                                        playStoreProduct,
                                        it
                                    )
                                    playStoreReceipts.add(receipt)
                                } else {
                                    LoggerImpl.e("[HiveIAP] PlayStore $skuType restored but unknown product: (${it.sku})")
                                }
                            }
                        }

                    // Empty receipts give RESTORE_NOT_OWNED, which also covers an account whose
                    // purchases are all pending or unknown.
                    if (playStoreReceipts.isEmpty()) {
                        LoggerImpl.i("[HiveIAP] PlayStore $skuType restore not owned.")
                        // The flag is cleared before the callback on every path, so the listener
                        // may start a purchase or another restore right away.
                        isRestoring = false
                        IAPV4Impl.onRestoreFinish(
                            ResultAPI(
                                ResultAPI.RESTORE_NOT_OWNED,
                                ResultAPI.Code.IAPV4NothingToRestore,
                                "[HiveIAP] PlayStore $skuType restore not owned"
                            ), null, listener
                        )
                    } else {
                        LoggerImpl.i("[HiveIAP] PlayStore $skuType restore owned. : ${playStoreReceipts.size}")
                        isRestoring = false
                        IAPV4Impl.onRestoreFinish(ResultAPI(), playStoreReceipts, listener)
                    }
                } else {
                    val message =
                        "[HiveIAP] PlayStore $skuType restore queryPurchases failed: " +
                                "${purchaseResult.billingResult.responseCode} (${purchaseResult.billingResult.debugMessage})"
                    LoggerImpl.w(message)
                    isRestoring = false
                    IAPV4Impl.onRestoreFinish(
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, message),
                        null,
                        listener
                    )
                }
            } catch (throwable: Throwable) {
                // Any throwable from the query lands here; resetting isRestoring keeps the flag
                // from staying set and refusing every purchase until onDestroy.
                val message =
                    "[HiveIAP] PlayStore $skuType restore queryPurchases exception: $throwable"
                LoggerImpl.w(message)
                isRestoring = false
                IAPV4Impl.onRestoreFinish(
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, message),
                    null,
                    listener
                )
            }
        }
    }

    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.v("[HiveIAP] PlayStore transactionFinish : $marketPid")

        // Unlike purchase and restore, this does not check or change the in-progress flags.
        CoroutineScope(defaultDispatcher).launch {
            val playStoreProduct = playStoreProducts[marketPid]
            val productInfo = getProductInfo(marketPid)

            var playStoreReceipt: IAPV4.IAPV4ReceiptGoogle? = null
            // An unknown product skips billing and uses ITEM_UNAVAILABLE, which falls into the
            // else branch below and is reported as RESPONSE_FAIL.
            val responseCode = if (playStoreProduct == null || productInfo == null) {
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
            } else {
                // In-app products are consumed, so they can be bought again; every other type is
                // acknowledged, leaving the purchase owned.
                val (billingResult, purchase) = when (playStoreProduct.type) {
                    BillingClient.SkuType.INAPP -> playStoreHelper.awaitConsumePurchase(marketPid)
                    else -> playStoreHelper.awaitAcknowledgePurchase(marketPid)
                }
                // A receipt is built only for OK with a purchase; OK with a null purchase still
                // reports success, with a null receipt.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchase != null) {
                    val vid = HiveLifecycle.getAccount().vid ?: HiveLifecycle.getAccount().uid ?: ""
                    playStoreReceipt = IAPV4.IAPV4ReceiptGoogle(
                        vid,
                        Configuration.getServerId(),
                        productInfo,
                        playStoreProduct,
                        purchase
                    )
                }
                billingResult.responseCode
            }

            // Maps the billing code: OK to success, ITEM_NOT_OWNED to NOT_OWNED, and any other
            // code, ITEM_UNAVAILABLE included, to RESPONSE_FAIL with the code in the message.
            val resultAPI = when (responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    LoggerImpl.i("[HiveIAP] PlayStore transactionFinish successful")
                    ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        "[HiveIAP] PlayStore transactionFinish successful"
                    )
                }
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                    val message = "[HiveIAP] PlayStore transactionFinish - not owned purchase item : $marketPid"
                    LoggerImpl.d(message)
                    ResultAPI(
                        ResultAPI.NOT_OWNED,
                        ResultAPI.Code.IAPV4PlayStoreFinishFail,
                        message
                    )
                }
                else -> {
                    val message = "[HiveIAP] PlayStore transactionFinish consume failed: $responseCode"
                    LoggerImpl.w(message)
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4PlayStoreFinishFail,
                        message
                    )
                }
            }

            // Runs on the Default dispatcher thread, with the receipt null unless the consume or
            // acknowledge returned a purchase.
            IAPV4Impl.onTransactionFinish(resultAPI, marketPid, playStoreReceipt, listener)
        }
    }

    /**
     * Turns a billing-flow outcome into a ResultAPI and an optional receipt, then clears both
     * in-progress flags and reports through IAPV4Impl.
     */
    internal fun finishPurchase(
        playStoreProduct: PlayStoreProduct,
        billingResult: BillingResult,
        purchase: Purchase?,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        LoggerImpl.i("[HiveIAP] PlayStore finishPurchase: ${billingResult.responseCode} (${billingResult.debugMessage})")
        LoggerImpl.iL("\n    purchase: $purchase")

        val purchaseResult = when {
            // OK counts as success only with a purchase. OK with a null purchase matches no
            // earlier branch and reaches the else case, for example giving RESPONSE_FAIL with the
            // message "purchase failed: 0" when OK is zero.
            billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchase != null -> {
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        LoggerImpl.d("[HiveIAP] PlayStore purchase successful")
                        ResultAPI(
                            ResultAPI.SUCCESS,
                            ResultAPI.Code.Success,
                            "[HiveIAP] PlayStore purchase successful"
                        )
                    }
                    // Pending is reported as ITEM_PENDING without a receipt, because the receipt
                    // step below needs PURCHASED.
                    Purchase.PurchaseState.PENDING -> {
                        LoggerImpl.d("[HiveIAP] PlayStore purchase PENDING")
                        ResultAPI(
                            ResultAPI.ITEM_PENDING,
                            ResultAPI.Code.IAPV4PlayStorePending,
                            "[HiveIAP] PlayStore purchase PENDING"
                        )
                    }
                    else -> {
                        LoggerImpl.w("[HiveIAP] PlayStore purchase UNSPECIFIED_STATE")
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4FailPayment,
                            "[HiveIAP] PlayStore purchase UNSPECIFIED_STATE"
                        )
                    }
                }
            }
            billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                LoggerImpl.w("[HiveIAP] PlayStore purchase user canceled")
                ResultAPI(
                    ResultAPI.CANCELED,
                    ResultAPI.Code.IAPV4CancelPayment,
                    "[HiveIAP] PlayStore purchase user canceled"
                )
            }
            // An already-owned item is reported as NEED_RESTORE, pointing the caller to restore
            // instead of buying again.
            billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                LoggerImpl.w("[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED")
                ResultAPI(
                    ResultAPI.NEED_RESTORE,
                    ResultAPI.Code.IAPV4NeedRestore,
                    "[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED"
                )
            }
            else -> {
                val message = "[HiveIAP] PlayStore purchase failed: ${billingResult.responseCode}"
                LoggerImpl.w(message)
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4FailPayment,
                    message
                )
            }
        }

        var playStoreReceipt: IAPV4.IAPV4ReceiptGoogle? = null
        // A receipt needs a successful result and a PURCHASED purchase, so pending, canceled and
        // failed outcomes all report a null receipt.
        if (purchaseResult.isSuccess
            && purchase != null
            && purchase.purchaseState == Purchase.PurchaseState.PURCHASED
        ) {
            // Product info is looked up by the SKU on the purchase itself, while the
            // PlayStoreProduct is the one the flow was started with.
            val productInfo = getProductInfo(purchase.sku)
            // If the base class has no info for that SKU, success is still reported, but with a
            // null receipt.
            if (productInfo != null) {
                val vid = HiveLifecycle.getAccount().vid ?: HiveLifecycle.getAccount().uid ?: ""
                playStoreReceipt = IAPV4.IAPV4ReceiptGoogle(
                    vid,
                    Configuration.getServerId(),
                    productInfo,
                    playStoreProduct,
                    purchase
                )
            }
        }

        // Both flags are cleared before the callback on every outcome, so the listener may start
        // another operation at once.
        isPurchasing = false
        isRestoring = false
        IAPV4Impl.onPurchaseFinish(purchaseResult, playStoreReceipt, listener)
    }
}

/*
 * Wraps listener callbacks as Runnables so a Handler can deliver them later with the values
 * captured at construction. Each run makes exactly one listener call. The market-info failures
 * pass a null market list, and the product-info failures pass a null list and 0. The purchase,
 * restore and transaction runnables take a nullable listener. The last two classes are market-info
 * listeners that turn a market selection into a product-info step by posting a runnable on their
 * handler.
 */
package com.galvivo.iapv4

import android.os.Handler
import com.galvivo.IAPV4
import com.galvivo.ResultAPI

/** Results IAPV4Impl posts to the main thread. */
internal class NotInitializedRunnable(private val listener: IAPV4.IAPV4MarketInfoListener) : Runnable {
    /**
     * Always reports NEED_INITIALIZE with no market list; nothing is checked here.
     */
    override fun run() = listener.onIAPV4MarketInfo(
        ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPV4NotInitialize, "[HiveIAP] marketConnect need auth initialize"), null
    )
}

internal class AlreadyConnectedRunnable(private val listener: IAPV4.IAPV4MarketInfoListener) : Runnable {
    /**
     * Reports IN_PROGRESS, so the caller's first connect keeps running and this listener gets no
     * market list.
     */
    override fun run() = listener.onIAPV4MarketInfo(
        ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressMarketSelect, "[HiveIAP] marketConnect already in progress"), null
    )
}

internal class EmptyMarketListRunnable(private val listener: IAPV4.IAPV4MarketInfoListener) : Runnable {
    /**
     * Reports a RESPONSE_FAIL result with a null list, not an empty list.
     */
    override fun run() = listener.onIAPV4MarketInfo(
        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] ResponseMarket market list is empty"), null
    )
}

internal class MarketInitFailRunnable(private val result: ResultAPI, private val listener: IAPV4.IAPV4MarketInfoListener) : Runnable {
    /**
     * The result is passed through unchanged, so its code and message are whatever the failing
     * step built.
     */
    override fun run() = listener.onIAPV4MarketInfo(result, null)
}

internal class ProductInfoFailRunnable(private val listener: IAPV4.IAPV4ProductInfoListener, private val result: ResultAPI) : Runnable {
    /**
     * A null product list and 0 go with the failed result.
     */
    override fun run() = listener.onIAPV4ProductInfo(result, null, 0)
}

internal class SubscriptionProductInfoFailRunnable(private val listener: IAPV4.IAPV4ProductInfoListener, private val result: ResultAPI) : Runnable {
    /**
     * Its body is the same as ProductInfoFailRunnable's, but it is its own type for the
     * subscription path.
     */
    override fun run() = listener.onIAPV4ProductInfo(result, null, 0)
}

internal class PurchaseFinishRunnable(
    private val listener: IAPV4.IAPV4PurchaseListener?, private val result: ResultAPI, private val receipt: IAPV4.IAPV4Receipt?
) : Runnable {
    override fun run() {
        // With a null listener the run does nothing, and the result is dropped.
        listener?.onIAPV4Purchase(result, receipt)
    }
}

internal class RestoreFinishRunnable(
    private val listener: IAPV4.IAPV4RestoreListener?, private val result: ResultAPI, private val receipts: ArrayList<IAPV4.IAPV4Receipt>?
) : Runnable {
    override fun run() {
        // The receipts list is handed over as given and may be null.
        listener?.onIAPV4Restore(result, receipts)
    }
}

internal class TransactionFinishRunnable(
    private val listener: IAPV4.IAPV4TransactionFinishListener?, private val result: ResultAPI, private val marketPid: String
) : Runnable {
    override fun run() {
        // marketPid is passed back so the listener can tell which transaction this result belongs
        // to.
        listener?.onIAPV4TransactionFinish(result, marketPid)
    }
}

internal class TransactionMultiFinishRunnable(
    private val listener: IAPV4.IAPV4TransactionMultiFinishListener?,
    private val resultList: ArrayList<ResultAPI>,
    private val marketPidList: ArrayList<String>
) : Runnable {
    override fun run() {
        // The two lists go out as given, so index i of resultList is meant to belong to index i of
        // marketPidList.
        listener?.onIAPV4TransactionMultiFinish(resultList, marketPidList)
    }
}

/** Market selection that came before product info: on success the product info of the chosen market follows. */
internal class NoMarketSelectedListener(
    private val handler: Handler, private val listener: IAPV4.IAPV4ProductInfoListener
) : IAPV4.IAPV4MarketInfoListener {
    override fun onIAPV4MarketInfo(result: ResultAPI, marketId: ArrayList<IAPV4.IAPV4Type>?) {
        // Only result.isSuccess decides the next step, and the marketId list is not used; a
        // failure reaches the product listener with the selection's own result.
        handler.post(if (result.isSuccess) GetProductInfoRunnable(listener) else ProductInfoFailRunnable(listener, result))
    }
}

internal class NoSubscriptionMarketSelectedListener(
    private val handler: Handler, private val listener: IAPV4.IAPV4ProductInfoListener
) : IAPV4.IAPV4MarketInfoListener {
    override fun onIAPV4MarketInfo(result: ResultAPI, marketId: ArrayList<IAPV4.IAPV4Type>?) {
        // Works like NoMarketSelectedListener but goes to the subscription product step.
        handler.post(
            if (result.isSuccess) GetSubscriptionProductInfoRunnable(listener)
            else SubscriptionProductInfoFailRunnable(listener, result)
        )
    }
}

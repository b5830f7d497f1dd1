package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Finishes every pid through the selected market and reports the results in the order of the
 * pids. Each finish already sends its own post-purchase log, so no receipts are passed on.
 */
internal class TransactionMultiFinishTask(
    private val marketPidList: ArrayList<String>,
    private val listener: IAPV4.IAPV4TransactionMultiFinishListener
) : Runnable {
    override fun run() {
        val results = arrayOfNulls<ResultAPI>(marketPidList.size)
        val latch = CountDownLatch(marketPidList.size)
        val market = IAPV4Impl.markets[IAPV4Impl.selectedMarket]
        marketPidList.forEachIndexed { index, marketPid ->
            market.transactionFinish(marketPid, object : IAPV4.IAPV4TransactionFinishListener {
                override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) {
                    results[index] = result
                    latch.countDown()
                }
            })
        }
        // Past the limit TransactionMultiFinishTimeout reports instead.
        val finished = try {
            latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            false
        }
        if (finished) {
            IAPV4Impl.onTransactionMultiFinish(ArrayList(results.map { it!! }), marketPidList, arrayListOf(), listener)
        }
    }

    companion object {
        const val TIMEOUT_MS = 30000L
    }
}

internal class TransactionMultiFinishTimeout(
    private val marketPidList: ArrayList<String>,
    private val listener: IAPV4.IAPV4TransactionMultiFinishListener
) : Runnable {
    override fun run() {
        val results = ArrayList<ResultAPI>()
        repeat(marketPidList.size) {
            results.add(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4PlayStoreFinishFail, "[HiveIAP] transactionMultiFinish timeout"))
        }
        // Android.executeAsync runs this on the main thread.
        listener.onIAPV4TransactionMultiFinish(results, marketPidList)
    }
}

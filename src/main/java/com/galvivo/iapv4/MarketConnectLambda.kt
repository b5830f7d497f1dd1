/*
 * Handles the response to a market-list request. When both the market and subscription-market
 * responses succeed, it picks IAPV4Impl.selectedMarket and records marketSelectUrl. It then
 * registers each listed market's store object in IAPV4Impl.markets and starts connecting it. Every
 * store reports to one shared counting listener. Once as many reports as listed markets have
 * arrived, a runnable posted to handler passes the combined outcome to the caller's listener and
 * sets IAPV4Impl's initialized state. An empty list or a failed response skips connecting and
 * posts a failure runnable instead.
 */
package com.galvivo.iapv4

import android.os.Handler
import com.prilerex.hiveprotocol.iapv4.Market
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.iapv4.amazon.Amazon
import com.galvivo.iapv4.google.PlayStore
import com.galvivo.iapv4.huawei.Huawei
import com.galvivo.iapv4.lebi.LebiStore
import com.galvivo.iapv4.onestore.OneStore
import kotlin.jvm.functions.Function4

/**
 * Subscription-market data is fixed at construction, while the general market data arrives as
 * invoke arguments; both must succeed before any market is connected.
 */
internal class MarketConnectLambda constructor(
    private val subscriptionMarket: Market,
    private val subscriptionMarketList: ArrayList<IAPV4Impl.IAPV4Market>?,
    private val handler: Handler,
    private val listener: IAPV4.IAPV4MarketInfoListener
) : Function4<ResultAPI, Market, ArrayList<IAPV4Impl.IAPV4Market>?, String?, Unit> {

    override fun invoke(
        result: ResultAPI,
        responseMarket: Market,
        markets: ArrayList<IAPV4Impl.IAPV4Market>?,
        marketSelectUrl: String?
    ) {
        LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET")
        // Cleared on every response, before any branch runs, so it is false whatever the outcome.
        IAPV4Impl.isMarketConnect = false
        // If any of these four checks fails, the else branch at the end reports the result passed
        // in here, even when it was subscriptionMarket's response that failed.
        if (responseMarket.response.isSuccess && markets != null && subscriptionMarket.response.isSuccess && subscriptionMarketList != null) {
            if (markets.size == 1) {
                LoggerImpl.i("[HiveIAP] Market list length: 1")
                // With one market the stored property is not consulted; that market's type value
                // is used directly.
                IAPV4Impl.selectedMarket = markets[0].iapType.value
            } else {
                // A missing, blank or non-numeric property all give 0; for example "3" gives 3 and
                // "abc" gives 0.
                val marketSelectProperty = Property.INSTANCE.getValue("iapv4.selected_market")?.let {
                    if (it.isNotBlank()) {
                        try {
                            Integer.parseInt(it)
                        } catch (e: NumberFormatException) {
                            0
                        }
                    } else 0
                } ?: 0
                // A match sets the property value and stops; each non-matching entry before it
                // resets to 0. So the result is the property value if any market has it, otherwise
                // 0. With an empty list the loop never runs and selectedMarket keeps its earlier
                // value.
                for (market in markets) {
                    if (market.iapType.value == marketSelectProperty) {
                        IAPV4Impl.selectedMarket = marketSelectProperty
                        LoggerImpl.d("[HiveIAP] match with selected market property.")
                        break
                    }
                    IAPV4Impl.selectedMarket = 0
                }
                if (IAPV4Impl.selectedMarket == 0) {
                    LoggerImpl.d("[HiveIAP] mismatch between response market ids and selected market property.")
                }
            }

            LoggerImpl.i("[HiveIAP] selectedMarket: ${IAPV4Impl.selectedMarket}")

            // Stored even when null, so it replaces any earlier URL.
            IAPV4Impl.marketSelectUrl = marketSelectUrl
            LoggerImpl.i("[HiveIAP] marketSelectUrl: ${IAPV4Impl.marketSelectUrl}")

            // Shared by every store connected below; it counts one callback per listed market,
            // including unsupported ones reported directly, and acts only when the count reaches
            // markets.size.
            val marketListener = object : IAPV4.IAPV4MarketInfoListener {
                var marketIds = ArrayList<IAPV4.IAPV4Type>()
                var initializedMarketCount = 0

                // Locking on this object keeps the counter increment and the list append from
                // interleaving if stores call back on different threads.
                @Synchronized
                override fun onIAPV4MarketInfo(
                    result: ResultAPI,
                    marketId: ArrayList<IAPV4.IAPV4Type>?
                ) {
                    LoggerImpl.i("[HiveIAP] onMarketListener: $result, market: $marketId")
                    initializedMarketCount++
                    if (result.isSuccess && marketId != null) {
                        // Only the first entry of a successful report is kept, so marketIds lists
                        // the markets that connected, in arrival order.
                        marketIds.add(marketId[0])
                    }

                    //onestore login 확인진행을 위한 리스너
                    if (result.errorCode == ResultAPI.RESPONSE_FAIL && result.code == ResultAPI.Code.IAPV4OneStoreNeedSignIn) {
                        // The caller hears of the sign-in need at once, on whatever thread
                        // delivered this callback rather than through handler; returning here
                        // skips the completion check for this call even though it was already
                        // counted.
                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: need Onestore SignIn")
                        listener.onIAPV4MarketInfo(
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4OneStoreNeedSignIn,
                                "[HiveIAP] ResponseMarket need Onestore login"
                            ), null
                        )
                        return
                    }
                    
                    // True at most once, when the last expected callback arrives; the posted
                    // runnable then reads marketIds as filled by all reports.
                    if (initializedMarketCount == markets.size) {
                        //Market Init Process
                        handler.post(object : Runnable {
                            override fun run() {
                                val marketList = ArrayList<IAPV4.IAPV4Type>(marketIds.size)
                                 //Market init error
                                when (marketIds.size) {
                                    // No store connected: initialization fails and the caller gets
                                    // a NETWORK failure with a null list.
                                    0 -> {
                                        IAPV4Impl.setInitialized(false)
                                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: market initialize error")
                                        listener.onIAPV4MarketInfo(
                                            ResultAPI(
                                                ResultAPI.NETWORK,
                                                ResultAPI.Code.IAPV4FailMarketConnect,
                                                "[HiveIAP] ResponseMarket market initialize error"
                                            ), null
                                        )
                                    }
                                    //Market Init Success
                                    1 -> {
                                        // The one market that connected overrides the earlier
                                        // choice; e.g. with GOOGLE_PLAYSTORE and ONESTORE listed
                                        // and only ONESTORE succeeding, selectedMarket becomes
                                        // ONESTORE's value.
                                        IAPV4Impl.selectedMarket = marketIds[0].value
                                        marketList.add(0, marketIds[0])
                                        IAPV4Impl.setInitialized(true)
                                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success, market: ${IAPV4Impl.selectedMarket}")
                                        listener.onIAPV4MarketInfo(
                                            ResultAPI(
                                                ResultAPI.SUCCESS,
                                                ResultAPI.Code.Success,
                                                "success"
                                            ),
                                            marketList
                                        )
                                        // 로그전송 백그라운드 작업 실행
                                        IAPV4LogSender.doWork()
                                    }
                                    else -> {
                                        // Several markets connected: selectedMarket keeps the
                                        // value chosen before connecting (the matching property
                                        // value or 0), and the list is copied in arrival order.
                                        var index = 0
                                        for (marketId in marketIds) {
                                            marketList.add(index++, marketId)
                                        }
                                        IAPV4Impl.setInitialized(true)
                                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success")
                                        listener.onIAPV4MarketInfo(
                                            ResultAPI(
                                                ResultAPI.SUCCESS,
                                                ResultAPI.Code.Success,
                                                "success"
                                            ),
                                            marketList
                                        )
                                        // 로그전송 백그라운드 작업 실행
                                        IAPV4LogSender.doWork()
                                    }
                                }
                            }
                        })
                    }
                }
            }

            // No store would call back for an empty list, so the counting listener would never
            // finish; the empty case is reported here instead.
            if (markets.isEmpty()) {
                IAPV4Impl.setInitialized(false)
                handler.post(EmptyMarketListRunnable(listener))
            } else {
                markets.forEach {
                    LoggerImpl.i("[HiveIAP] Market: $it")
                    //존재한다면 스토어목록데이터의 구독 상품목록 추가
                    subscriptionMarketList.map { subscriptionEntry ->
                        if (subscriptionEntry.iapType == it.iapType) {
                            // Runs for every matching entry, so with duplicate types the last
                            // entry's PID list wins; the list that map builds is discarded.
                            it.marketSubscriptionPidList = subscriptionEntry.marketPidList
                        }
                    }
                    // Each supported type assigns this entry to its store's market field,
                    // registers the store in IAPV4Impl.markets under the type's value, then starts
                    // connecting it; the lookups by selectedMarket in the product-info and restore
                    // classes rely on this map.
                    when (it.iapType) {
                        IAPV4.IAPV4Type.GOOGLE_PLAYSTORE -> {
                            PlayStore.market = it
                            IAPV4Impl.markets.put(
                                IAPV4.IAPV4Type.GOOGLE_PLAYSTORE.value,
                                PlayStore
                            )
                            PlayStore.marketConnect(marketListener)
                        }
                        IAPV4.IAPV4Type.ONESTORE -> {
                            OneStore.market = it
                            IAPV4Impl.markets.put(
                                IAPV4.IAPV4Type.ONESTORE.value,
                                OneStore
                            )
                            OneStore.marketConnect(marketListener)
                        }
                        IAPV4.IAPV4Type.HIVE_LEBI -> {
                            LebiStore.market = it

                            IAPV4Impl.markets.put(
                                IAPV4.IAPV4Type.HIVE_LEBI.value,
                                LebiStore
                            )
                            LebiStore.marketConnect(marketListener)
                        }
                        IAPV4.IAPV4Type.AMAZON_APPSTORE -> {
                            Amazon.market = it
                            IAPV4Impl.markets.put(IAPV4.IAPV4Type.AMAZON_APPSTORE.value, Amazon)
                            Amazon.marketConnect(marketListener)
                        }
                        IAPV4.IAPV4Type.HUAWAI_APPGALLERY -> {
                            Huawei.market = it
                            IAPV4Impl.markets.put(IAPV4.IAPV4Type.HUAWAI_APPGALLERY.value, Huawei)
                            Huawei.marketConnect(marketListener)
                        }
                        else -> {
                            // An unsupported type is registered as NotSupportMarket and reported
                            // straight to the counting listener, so it still counts toward
                            // markets.size without any connection attempt.
                            IAPV4Impl.markets[it.iapType.value] = NotSupportMarket
                            val list = ArrayList<IAPV4.IAPV4Type>()
                            list.add(it.iapType)
                            marketListener.onIAPV4MarketInfo(
                                ResultAPI(
                                    ResultAPI.NOT_SUPPORTED,
                                    ResultAPI.Code.IAPV4NotSupportedMarket,
                                    "[HiveIAP] initialize not supported market"
                                ),
                                list
                            )
                        }
                    }
                }
            }
        } else {
            // Reached when either response failed or either list is null; nothing is connected and
            // the failure reaches the caller via handler.
            IAPV4Impl.setInitialized(false)
            handler.post(MarketInitFailRunnable(result, listener))
        }
    }
}

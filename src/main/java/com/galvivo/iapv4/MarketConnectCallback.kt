package com.galvivo.iapv4

import android.os.Handler
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.prilerex.hiveprotocol.iapv4.Market
import kotlin.jvm.functions.Function4

/**
 * Answer of the subscription market list: asks for the in-app market list next, and
 * MarketConnectLambda connects the markets with both. A failed answer ends there, through the
 * lambda's failure path.
 */
internal class MarketConnectCallback(
    private val handler: Handler,
    private val listener: IAPV4.IAPV4MarketInfoListener
) : Function4<ResultAPI, Market, ArrayList<IAPV4Impl.IAPV4Market>?, String?, Unit> {
    override fun invoke(result: ResultAPI, subscriptionMarket: Market, subscriptionMarketList: ArrayList<IAPV4Impl.IAPV4Market>?, marketSelectUrl: String?) {
        val lambda = MarketConnectLambda(subscriptionMarket, subscriptionMarketList, handler, listener)
        if (result.isSuccess && subscriptionMarketList != null) {
            IAPV4Network.market("inapp", lambda)
        } else {
            lambda.invoke(result, subscriptionMarket, null, marketSelectUrl)
        }
    }
}

package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.iapv4.Market
import kotlin.jvm.functions.Function4
import org.json.JSONObject

/** Requests of the IAP v4 server: the market list and the purchase logs. */
internal object IAPV4Network {

    /** The server's api name of each request (they all go to the IAP v4 call URL). */
    enum class REQUEST_NETWORK_API(val api: String) {
        REQUEST_MARKET("market"),
        REQUEST_PRE_PURCHASE("pre_purchase"),
        REQUEST_PURCHASE("purchase"),
        REQUEST_POST_PURCHASE("post_purchase")
    }

    private fun protocol(api: REQUEST_NETWORK_API) = Protocol<Market>().apply {
        setParam(HiveKeys.KEY_api, api.api)
        setParam(HiveKeys.KEY_appid, Configuration.getAppId())
        setParam(HiveKeys.KEY_server_id, Configuration.getServerId())
    }

    /**
     * Asks for the markets of the app for productType ("subscription" or "inapp"). callback gets
     * the result, the response, its market list and the market selection URL.
     */
    fun market(productType: String, callback: Function4<ResultAPI, Market, ArrayList<IAPV4Impl.IAPV4Market>?, String?, Unit>) {
        val protocol = protocol(REQUEST_NETWORK_API.REQUEST_MARKET)
        protocol.setParam("product_type", productType)
        protocol.request { market ->
            if (!market.response.isSuccess) {
                val errorCode = if (market.response.result.isSuccess()) ResultAPI.RESPONSE_FAIL else ResultAPI.NETWORK
                callback.invoke(ResultAPI(errorCode, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] market request failed: ${market.response}"), market, null, null)
                return@request
            }
            try {
                val json = JSONObject(market.response.contentString)
                val array = json.getJSONArray("market")
                val markets = ArrayList<IAPV4Impl.IAPV4Market>()
                for (i in 0 until array.length()) {
                    val info = array.getJSONObject(i)
                    // Market ids this SDK does not know are left out.
                    if (IAPV4.IAPV4Type.findValue(info.optInt("market_id")) != null) markets.add(IAPV4Impl.IAPV4Market(info.toString()))
                }
                callback.invoke(ResultAPI(), market, markets, json.optString("market_select_url"))
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] market response error: $e")
                callback.invoke(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] market response error: $e"), market, null, null)
            }
        }
    }

    /** Keeps the log of api (with the receipt's market) for IAPV4LogSender and starts sending. */
    fun purchase(api: REQUEST_NETWORK_API, params: JSONObject, receipt: IAPV4.IAPV4Receipt? = null) {
        LoggerImpl.v("[HiveIAP] ${api.name}: $receipt")
        val log = JSONObject(params.toString())
            .put("market_id", (receipt?.type ?: IAPV4.IAPV4Type.findValue(IAPV4Impl.selectedMarket))?.value ?: 0)
        IAPV4LogSender.add(api, log)
        IAPV4LogSender.doWork()
    }

    /** Sends one purchase log now; true when the server answered it (whatever its verdict). */
    fun send(api: REQUEST_NETWORK_API, params: JSONObject): Boolean {
        val protocol = protocol(api)
        params.keys().forEach { protocol.setParam(it, params.get(it)) }
        val response = protocol.request().response
        LoggerImpl.i("[HiveIAP] ${api.name} sent: ${response.result}, accepted: ${response.isSuccess}")
        return response.result.isSuccess()
    }
}

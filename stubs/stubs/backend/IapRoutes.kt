// Stand-in for the IAP v4 server: market lists of the registered markets, purchase logs and receipt verification.
package stubs.backend

import org.json.JSONArray
import org.json.JSONObject

object IapRoutes {
    private const val MARKETS = "iap.markets"
    private const val FAIL = "iap.fail"
    private const val LOGS = "iap.logs"

    /** Lists market marketId with its in-app and subscription pids in the market answers. */
    @Synchronized
    fun registerMarket(marketId: Int, pids: List<String>, subscriptionPids: List<String> = emptyList()) {
        markets()[marketId] = pids to subscriptionPids
    }

    /** Every request of api ("market", "purchase", ...) answers a server error from now on. */
    fun registerFailure(api: String) { Backend.store["$FAIL.$api"] = true }

    /** The logs received for api, oldest first. */
    @Synchronized
    fun logs(api: String): List<JSONObject> = logList().filter { it.optString("api") == api }

    @Suppress("UNCHECKED_CAST")
    private fun markets() = Backend.store.getOrPut(MARKETS) { LinkedHashMap<Int, Pair<List<String>, List<String>>>() }
        as LinkedHashMap<Int, Pair<List<String>, List<String>>>

    @Suppress("UNCHECKED_CAST")
    private fun logList() = Backend.store.getOrPut(LOGS) { ArrayList<JSONObject>() } as ArrayList<JSONObject>

    init {
        Backend.route("/api_v4/call") { req ->
            val api = req.param("api").orEmpty()
            if (Backend.store["$FAIL.$api"] == true) return@route Backend.reply(JSONObject().put("result", -1).put("message", "$api failed"), 500)
            Backend.reply(if (api == "market") market(req) else log(api, req))
        }
    }

    /** Subscription requests list each market's subscription pids, others its in-app pids. */
    @Synchronized
    private fun market(req: Req): JSONObject {
        val subscription = req.param("product_type") == "subscription"
        val list = JSONArray()
        markets().forEach { (id, pids) ->
            list.put(JSONObject().put("market_id", id).put("market_app_id", "app.$id")
                .put("market_pid_list", JSONArray(if (subscription) pids.second else pids.first)))
        }
        return JSONObject().put("result", 0).put("market", list)
            .put("market_select_url", if (markets().size > 1) "https://${req.host}/market_select" else "")
    }

    /** Keeps the log; a purchase receipt verifies when its purchase data is for the pid it names and is signed. */
    @Synchronized
    private fun log(api: String, req: Req): JSONObject {
        val log = JSONObject(req.json.toString()).put("api", api)
        logList().add(log)
        val receipt = req.json.optString("hiveiap_receipt").takeIf { it.isNotEmpty() } ?: return JSONObject().put("result", 0)
        val json = JSONObject(receipt)
        val purchase = JSONObject(json.optString("purchase_data", "{}"))
        val verified = json.optString("signature").isNotEmpty() &&
            purchase.optJSONArray("productIds")?.toString()?.contains("\"${json.optString("market_pid")}\"") == true
        return JSONObject().put("result", if (verified) 0 else -1).put("verified", verified)
    }
}

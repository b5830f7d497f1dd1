// Stand-in for the analytics log server (batches counted) and the activeuser gateway's referrer api.
package stubs.backend

import com.prilerex.hivecore.HiveKeys
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

object AnalyticsRoutes {
    private const val BATCHES = "analytics.batches"
    private const val FAIL = "analytics.fail"
    private const val FAILED = "analytics.failed"
    private const val REFERRERS = "analytics.referrers"

    /** The logs of every accepted batch, oldest first. */
    @Suppress("UNCHECKED_CAST")
    fun batches(): List<List<JSONObject>> = Backend.store.getOrPut(BATCHES) { CopyOnWriteArrayList<List<JSONObject>>() } as List<List<JSONObject>>

    /** The next n batches are answered with a server error. */
    fun failBatches(n: Int) { Backend.store[FAIL] = n }

    fun failedBatches(): Int = Backend.store[FAILED] as Int? ?: 0

    /** The referrer of every referrer request, oldest first. */
    @Suppress("UNCHECKED_CAST")
    fun referrers(): List<String> = Backend.store.getOrPut(REFERRERS) { CopyOnWriteArrayList<String>() } as List<String>

    init {
        Backend.route("/v1/recv") { req ->
            synchronized(this) {
                val fail = Backend.store[FAIL] as Int? ?: 0
                if (fail > 0) {
                    Backend.store[FAIL] = fail - 1
                    Backend.store[FAILED] = failedBatches() + 1
                    return@route Backend.reply(JSONObject().put("result", -1).put("message", "batch refused"), 500)
                }
            }
            val logs = req.json.optJSONArray(HiveKeys.KEY_logBody)
                ?: return@route Backend.reply(JSONObject().put("result", -1).put("message", "no logs"), 400)
            (batches() as MutableList<List<JSONObject>>).add((0 until logs.length()).map { logs.getJSONObject(it) })
            Backend.reply(JSONObject().put("result", 0).put("count", logs.length()))
        }
        Backend.route({ it.path.endsWith("/gateway.php") && it.param(HiveKeys.KEY_api) == "referrer" }) { req ->
            (referrers() as MutableList<String>).add(req.param(HiveKeys.KEY_referrer).orEmpty())
            Backend.reply(JSONObject().put("errno", 0).put("error", ""))
        }
    }
}

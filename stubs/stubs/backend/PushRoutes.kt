// Stand-in for the push v4 server: token registrations with their agreements, sender IDs and opens.
package stubs.backend

import com.prilerex.hivecore.HiveKeys
import org.json.JSONArray
import org.json.JSONObject

object PushRoutes {
    private const val TOKENS = "push.tokens."
    private const val SENDER_IDS = "push.senderIds."
    private const val OPENS = "push.opens"
    private const val REFUSED = "push.refused."

    /** The last token registration (token, market, agreement, ...) of the device with this did. */
    fun token(did: String): JSONObject? = Backend.store[TOKENS + did] as JSONObject?

    /** The server refuses every token registration of the device with this did. */
    fun registerRefusedDevice(did: String) { Backend.store[REFUSED + did] = true }

    /** The sender IDs the server hands out for appId. */
    fun registerSenderIds(appId: String, ids: List<String>) { Backend.store[SENDER_IDS + appId] = ids }

    /** The parameters of every opens request, oldest first. */
    @Suppress("UNCHECKED_CAST")
    fun opens(): List<JSONObject> = Backend.store.getOrPut(OPENS) { java.util.concurrent.CopyOnWriteArrayList<JSONObject>() } as List<JSONObject>

    /** The identifier's key: its did, else its player id, vid or uid. */
    private fun key(identifier: JSONObject?): String? = identifier?.let { id ->
        listOf(HiveKeys.KEY_did, HiveKeys.KEY_playerId, HiveKeys.KEY_vid, HiveKeys.KEY_uid)
            .map { id.optString(it) }.firstOrNull { it.isNotEmpty() }
    }

    private fun ok() = JSONObject().put("result", 0).put("message", "success")

    private fun fail(message: String) = JSONObject().put("result", -1).put("message", message)

    init {
        Backend.route("/push/2/tokens") { req ->
            val key = key(req.json.optJSONObject(HiveKeys.KEY_identifier))
            val token = req.json.optString(HiveKeys.KEY_token)
            if (key == null || token.isEmpty()) return@route Backend.reply(fail("token and identifier are required"), 400)
            if (Backend.store.containsKey(REFUSED + key)) return@route Backend.reply(fail("device $key is refused"))
            Backend.store[TOKENS + key] = req.json
            Backend.reply(ok())
        }
        Backend.route("/push/apps/google/senderId") { req ->
            @Suppress("UNCHECKED_CAST")
            val ids = Backend.store[SENDER_IDS + req.param(HiveKeys.KEY_appid)] as List<String>? ?: emptyList()
            Backend.reply(ok().put("senderIds", JSONArray(ids)))
        }
        Backend.route("/push/opens") { req ->
            (opens() as MutableList<JSONObject>).add(req.json)
            Backend.reply(ok())
        }
        Backend.route("/push/agreement/info") { req ->
            val stored = key(req.json.optJSONObject(HiveKeys.KEY_identifier))?.let { token(it) }
                ?: return@route Backend.reply(fail("no agreement"))
            Backend.reply(ok().put(HiveKeys.KEY_agreement, stored.optJSONObject(HiveKeys.KEY_agreement)))
        }
    }
}

// Stand-in for the activeuser gateway (DID, notice, agreement page) and the login center's login.
package stubs.backend

import com.prilerex.hivecore.HiveKeys
import org.json.JSONObject

object AuthRoutes {
    private const val DIDS = "auth.dids"
    private const val NEXT_DID = "auth.nextDid"
    private const val NOTICE = "auth.notice."
    private const val ACCOUNT = "auth.account."
    private const val LOGIN_ERRNO = "auth.loginErrno."

    /** Registers the notice (title, message, button, action, url, remaining_time, button_list) of an app. */
    fun registerNotice(appId: String, notice: JSONObject) { Backend.store[NOTICE + appId] = notice }

    /** Makes the gateway answer errno for an api ("did", "notice") from now on. */
    fun registerGatewayErrno(api: String, errno: Int) { Backend.store["auth.errno.$api"] = errno }

    /** A login-center account: a social uid signs in to vid. */
    fun registerAccount(uid: String, vid: String) { Backend.store[ACCOUNT + uid] = vid }

    /** The login of uid fails with errno; block holds the block_* fields for errno 2000. */
    fun registerLoginErrno(uid: String, errno: Int, block: JSONObject = JSONObject()) {
        Backend.store[LOGIN_ERRNO + uid] = JSONObject(block.toString()).put("errno", errno)
    }

    /** The login center is out of reach for uid: its login gets no answer but a 503. */
    fun registerLoginDown(uid: String) { Backend.store["auth.loginDown.$uid"] = true }

    init {
        Backend.route({ it.path.endsWith("/gateway.php") && it.param(HiveKeys.KEY_api) in setOf("did", "notice", "agreement") }) { req ->
            val api = req.param(HiveKeys.KEY_api)!!
            val errno = Backend.store["auth.errno.$api"] as Int?
            when {
                errno != null -> Backend.reply(JSONObject().put("errno", errno).put("error", "$api failed"))
                api == "did" -> Backend.reply(JSONObject().put("errno", 0).put("did", did(req.param("device_id").orEmpty())))
                api == "notice" -> {
                    val notice = Backend.store[NOTICE + req.param(HiveKeys.KEY_appid)] as JSONObject?
                    Backend.reply(JSONObject().put("errno", 0).put("error", "")
                        .put("notice", notice?.let { JSONObject(it.toString()).put("show", 1) } ?: JSONObject().put("show", 0)))
                }
                else -> Reply(200, "<html><body><h1>Terms</h1><p>${req.param(HiveKeys.KEY_appid)} ${req.param(HiveKeys.KEY_language)}</p></body></html>",
                    "text/html; charset=utf-8")
            }
        }
        Backend.route("/api/login") { req ->
            if (Backend.store["auth.loginDown.${req.param(HiveKeys.KEY_uid)}"] == true) Reply(503, "") else Backend.reply(login(req))
        }
    }

    /** One DID per device id, kept; a request without a device id gets a new one. */
    @Synchronized
    private fun did(deviceId: String): String {
        @Suppress("UNCHECKED_CAST")
        val dids = Backend.store.getOrPut(DIDS) { HashMap<String, String>() } as HashMap<String, String>
        if (deviceId.isNotEmpty()) dids[deviceId]?.let { return it }
        val did = ((Backend.store[NEXT_DID] as Long?) ?: 100000L) + 1
        Backend.store[NEXT_DID] = did
        if (deviceId.isNotEmpty()) dids[deviceId] = did.toString()
        return did.toString()
    }

    /** Success with a session key; no key and the select url when the device's guest is another vid. */
    private fun login(req: Req): JSONObject {
        val uid = req.param(HiveKeys.KEY_uid).orEmpty()
        (Backend.store[LOGIN_ERRNO + uid] as JSONObject?)?.let { return JSONObject(it.toString()).put("error", "login failed") }
        val vid = Backend.store[ACCOUNT + uid] as String? ?: return JSONObject().put("errno", 100).put("error", "no account")
        val guestVid = req.param(HiveKeys.KEY_vid).orEmpty()
        val reply = JSONObject().put("errno", 0).put("error", "").put("vid", vid)
        return if (guestVid.isNotEmpty() && guestVid != vid) {
            reply.put("sessionkey", "").put("url", "/select?vid=$vid&guest=$guestVid")
        } else {
            reply.put("sessionkey", "sk-$vid-${req.param(HiveKeys.KEY_did)}")
        }
    }
}

// Stand-in for the social API server, the hub login/logout and guest pages and the Facebook Graph web API.
package stubs.backend

import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL

object SocialRoutes {
    private const val SESSION = "social.session."
    private const val GUEST = "social.guest."
    private const val FB_TOKEN = "social.fb.token."
    private const val FB_USER = "social.fb.user."
    private const val FB_FRIENDS = "social.fb.friends."

    /** A Facebook user the Graph API knows, signed in with token, and that user's friends (ids). */
    fun registerFacebookUser(token: String, id: String, name: String, email: String, friends: List<String> = emptyList()) {
        Backend.store[FB_TOKEN + token] = id
        Backend.store[FB_USER + id] = JSONObject().put("id", id).put("name", name).put("email", email)
            .put("picture", JSONObject().put("data", JSONObject().put("url", "https://graph.facebook.com/$id/picture")))
        Backend.store[FB_FRIENDS + id] = friends
    }

    // The endpoint URLs are fixed when UrlManager's server object is first read, so routes match them.
    private fun on(url: String, answer: (Req) -> Reply) =
        Backend.route({ it.host == URL(url).host && it.path == URL(url).path }, answer)

    private fun page(link: String) = Reply(200, "<html><body><a id=\"result\" href=\"$link\">$link</a></body></html>", "text/html; charset=utf-8")

    private fun newSession(appId: String?): Pair<String, String> {
        val uid = (100000 + Backend.store.merge("social.uids", 1) { a, b -> a as Int + b as Int } as Int).toString()
        val session = "s" + Integer.toHexString((uid + appId).hashCode())
        Backend.store[SESSION + uid] = session
        return uid to session
    }

    init {
        // The hub login page issues a uid and a session key for the app and answers with the login scheme.
        on(UrlManager.SocialWeb.login) { req ->
            val (uid, session) = newSession(req.param("appid"))
            page("c2shub://login?uid=$uid&sessionkey=$session&member=m$session&profile_name=player$uid")
        }
        // The guest page signs the device in as a guest of the app: a device whose session is already
        // that of one of the app's guests keeps it, any other gets a new guest.
        on(UrlManager.SocialWeb.guestAcquire) { req ->
            val known = req.param("uid")?.takeIf {
                Backend.store[GUEST + it] == req.param("appid") && Backend.store[SESSION + it] == req.param("sessionkey")
            }
            val (uid, session) = known?.let { it to req.param("sessionkey")!! } ?: newSession(req.param("appid"))
            Backend.store[GUEST + uid] = req.param("appid").orEmpty()
            page("c2shub://login?uid=$uid&sessionkey=$session")
        }
        // Binding takes an issued guest's uid and its session key as the token; the guest becomes a member.
        on(UrlManager.SocialWeb.guestBind) { req ->
            val guest = req.param("guest_uid")
            if (guest == null || Backend.store[GUEST + guest] == null || Backend.store[SESSION + guest] != req.param("token")) {
                return@on page("c2shub://guestbind?error_code=1002&error_msg=unknown%20guest")
            }
            Backend.store.remove(GUEST + guest)
            page("c2shub://guestbind?uid=$guest&member=m${req.param("token")}")
        }
        on(UrlManager.SocialWeb.logout) { req ->
            Backend.store.remove(SESSION + req.param("uid"))
            page("c2shub://logout")
        }
        // The signed-in user of the request's uid and session key.
        on(UrlManager.SocialApi.userMe) { req ->
            val uid = req.param("uid")
            Backend.reply(if (uid != null && Backend.store[SESSION + uid] == req.param("sessionkey")) {
                JSONObject().put("error_code", 0).put("uid", uid).put("appid", req.param("appid"))
            } else {
                JSONObject().put("error_code", 1002).put("error_msg", "invalid session")
            })
        }
        Backend.route({ it.host == "graph.facebook.com" && (it.path.endsWith("/me") || it.path.endsWith("/me/friends")) }) { req ->
            val id = Backend.store[FB_TOKEN + req.param("access_token")] as String?
                ?: return@route Backend.reply(JSONObject().put("error", JSONObject()
                    .put("message", "Invalid OAuth access token.").put("type", "OAuthException").put("code", 190)), 400)
            if (req.path.endsWith("/me")) return@route Backend.reply(Backend.store[FB_USER + id] as JSONObject)
            @Suppress("UNCHECKED_CAST")
            val friends = (Backend.store[FB_FRIENDS + id] as List<String>).mapNotNull { Backend.store[FB_USER + it] }
            Backend.reply(JSONObject().put("data", JSONArray(friends)).put("summary", JSONObject().put("total_count", friends.size)))
        }
    }
}

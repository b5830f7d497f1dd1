// Stand-in for the social API server, the hub login/logout pages and the Facebook Graph web API.
package stubs.backend

import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL

object SocialRoutes {
    private const val SESSION = "social.session."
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

    init {
        // The hub login page issues a uid and a session key for the app and answers with the login scheme.
        on(UrlManager.SocialWeb.login) { req ->
            val uid = (100000 + Backend.store.merge("social.uids", 1) { a, b -> a as Int + b as Int } as Int).toString()
            val session = "s" + Integer.toHexString((uid + req.param("appid")).hashCode())
            Backend.store[SESSION + uid] = session
            page("c2shub://login?uid=$uid&sessionkey=$session&member=m$session&profile_name=player$uid")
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

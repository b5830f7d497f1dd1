// Stand-in for WeChat's OAuth web API: a code is exchanged once for an access token, which then reads the user's info.
package stubs.backend

import org.json.JSONObject
import java.util.UUID

object WeChatRoutes {
    private const val HOST = "api.weixin.qq.com"

    private fun error(code: Int, msg: String) = Backend.reply(JSONObject().put("errcode", code).put("errmsg", msg))

    init {
        Backend.route({ it.host == HOST && it.path == "/sns/oauth2/access_token" }) { req ->
            val appId = req.param("appid").orEmpty()
            val code = req.param("code").orEmpty()
            when {
                appId.isBlank() -> error(40013, "invalid appid")
                // Any non-blank secret passes, unlike WeChat, which rejects a secret that does not
                // belong to the app.
                req.param("secret").isNullOrBlank() -> error(40125, "invalid appsecret")
                req.param("grant_type") != "authorization_code" -> error(40002, "invalid grant_type")
                code.isBlank() -> error(40029, "invalid code")
                Backend.store.putIfAbsent("wechat.code.$appId.$code", true) != null -> error(40163, "code been used")
                else -> {
                    // The same app and code always stand for the same user.
                    val openId = "o" + UUID.nameUUIDFromBytes("$appId:$code".toByteArray()).toString().replace("-", "").take(27)
                    val token = UUID.randomUUID().toString().replace("-", "")
                    // The token is kept with no expiry, so it keeps working past the 7200 seconds
                    // the reply announces, unlike WeChat's access tokens.
                    Backend.store["wechat.token.$token"] = openId
                    Backend.reply(JSONObject().put("access_token", token).put("expires_in", 7200)
                        .put("refresh_token", UUID.randomUUID().toString().replace("-", ""))
                        .put("openid", openId).put("scope", "snsapi_userinfo"))
                }
            }
        }
        Backend.route({ it.host == HOST && it.path == "/sns/userinfo" }) { req ->
            val openId = Backend.store["wechat.token.${req.param("access_token")}"] as String?
            when {
                openId == null -> error(40001, "invalid credential, access_token is invalid")
                openId != req.param("openid") -> error(40003, "invalid openid")
                else -> Backend.reply(JSONObject().put("openid", openId).put("nickname", "WeChat-" + openId.takeLast(6))
                    .put("headimgurl", "https://thirdwx.qlogo.cn/mmopen/$openId/132").put("privilege", org.json.JSONArray()))
            }
        }
    }
}

// Stand-in for the promotion server's news navigation.
package stubs.backend

import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL

object PromotionRoutes {
    private const val MENUS = "promotion.menus."

    /** The news tabs of appId, in order. */
    fun registerMenus(appId: String, vararg titles: String) {
        Backend.store[MENUS + appId] = titles.toList()
    }

    init {
        // Each registered tab gets its own news page and icons on the promotion server.
        Backend.route({ it.host == URL(UrlManager.PromotionV2.navigation).host && it.path == URL(UrlManager.PromotionV2.navigation).path }) { req ->
            @Suppress("UNCHECKED_CAST")
            val titles = Backend.store[MENUS + req.param("appid")] as List<String>? ?: emptyList()
            Backend.reply(JSONObject().put("menu", JSONArray(titles.mapIndexed { i, title ->
                val icon = UrlManager.PromotionV2.news + "/icon/$i"
                JSONObject().put("title", title).put("url", UrlManager.PromotionV2.news + "?tab=$i")
                    .put("icon", JSONObject().put("on_light_dark", "$icon/on").put("off_light", "$icon/off_light").put("off_dark", "$icon/off_dark"))
            })))
        }
    }
}

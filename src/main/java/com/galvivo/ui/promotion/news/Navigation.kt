/*
 * Parses the navigation reply into a list of Menu entries, each with an optional Icon of URL
 * strings; missing strings become empty and a missing icon null.
 */
package com.galvivo.ui.promotion.news

import org.json.JSONObject

/**
 * The news tab strip from the promotion server's navigation reply:
 * {"menu":[{"title","url","icon":{"on_light_dark","off_light","off_dark"}}]}.
 */
internal class Navigation(json: JSONObject) {
    class Icon(json: JSONObject) {
        val onLightDark: String = json.optString("on_light_dark")
        val offLight: String = json.optString("off_light")
        val offDark: String = json.optString("off_dark")
    }

    class Menu(json: JSONObject) {
        val title: String = json.optString("title")
        val url: String = json.optString("url")
        val icon: Icon? = json.optJSONObject("icon")?.let { Icon(it) }
    }

    val menus = ArrayList<Menu>().apply {
        val list = json.optJSONArray("menu")
        // A reply without a "menu" array gives an empty list; an element that is not an object
        // makes getJSONObject throw JSONException.
        for (i in 0 until (list?.length() ?: 0)) add(Menu(list!!.getJSONObject(i)))
    }
}

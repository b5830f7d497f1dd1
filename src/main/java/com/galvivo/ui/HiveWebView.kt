package com.galvivo.ui

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import org.json.JSONException
import org.json.JSONObject

class HiveWebView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    /**
     * POSTs a JSON body with the SDK's common info added (the body's own values win). A body that
     * is not a JSON object is posted as it is.
     */
    fun postUrlCI(url: String, postData: ByteArray) {
        val body = try {
            val json = JSONObject(String(postData, Charsets.UTF_8))
            val ci = Configuration.getJSONObjectCI()
            ci.keys().forEach { if (!json.has(it)) json.put(it, ci.get(it)) }
            json.toString().toByteArray(Charsets.UTF_8)
        } catch (e: JSONException) {
            postData
        }
        postUrl(url, body)
    }
}

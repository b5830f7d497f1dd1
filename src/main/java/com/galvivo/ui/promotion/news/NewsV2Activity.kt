/*
 * Shows the news web page in a NewsV2FullScreenView and fills its tab strip from a navigation
 * request run on a background thread. The same JSON post data is sent to the navigation endpoint
 * and kept for the view. The selected tab index and the view's own state survive recreation
 * through the saved instance bundle. A static weak reference to the newest instance lets
 * schemeEventFunc act on that screen without keeping it alive.
 */
package com.galvivo.ui.promotion.news

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.Configuration
import com.galvivo.ui.Scheme
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

/**
 * The promotion news screen. Extras: EXTRA_URL (the news page, POSTed with EXTRA_POST_DATA, a JSON
 * string) and EXTRA_SHOW_BACK_BUTTON. The tab strip comes from the promotion server's navigation
 * reply; a tab POSTs its own url with the same data.
 */
class NewsV2Activity : Activity() {
    private lateinit var newsView: NewsV2FullScreenView
    private var postData: JSONObject? = null
    private var selected = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each new instance replaces the reference, so schemes reach the most recently created
        // screen.
        current = WeakReference(this)
        postData = intent.getStringExtra(EXTRA_POST_DATA)?.let { JSONObject(it) }
        // Restored so the tab highlighted before a rotation is highlighted again when the tabs
        // arrive.
        selected = savedInstanceState?.getInt(KEY_SELECTED) ?: 0
        newsView = NewsV2FullScreenView(this, intent.getStringExtra(EXTRA_URL) ?: UrlManager.PromotionV2.news, postData,
            intent.getBooleanExtra(EXTRA_SHOW_BACK_BUTTON, true))
        newsView.setOnButtonClickListener(object : NewsV2View.ButtonClickListener {
            override fun onBack() = finish()
        })
        newsView.initialize()
        savedInstanceState?.let { newsView.onRestoreInstanceState(it) }
        setContentView(newsView)
        loadNavigation()
    }

    private fun loadNavigation() {
        // Without post data the request body is an empty JSON object, "{}".
        val body = (postData ?: JSONObject()).toString()
        Thread {
            val navigation = try {
                val connection = URL(UrlManager.PromotionV2.navigation).openConnection() as HttpURLConnection
                // The setting is in seconds; a value of 10 becomes a 10,000 ms connect timeout.
                connection.connectTimeout = Configuration.getConnectTimeoutSeconds() * 1000
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
                // Any failure, from connecting to a reply that is not JSON, is logged, and the
                // tabs are not shown.
                Navigation(JSONObject(connection.inputStream.bufferedReader().use { it.readText() }))
            } catch (e: Exception) {
                LoggerImpl.w("[NewsV2Activity] navigation failed: $e")
                null
            }
            // Back on the UI thread, the tabs are shown only if the screen was not destroyed while
            // the request ran.
            runOnUiThread { if (navigation != null && !isDestroyed) showTabs(navigation.menus) }
        }.start()
    }

    private fun showTabs(menus: ArrayList<Navigation.Menu>) {
        newsView.tabList.adapter = NewsV2TabRecyclerViewAdapter(this, menus, selected).apply {
            setOnItemClickListener(object : NewsV2TabRecyclerViewAdapter.OnItemClickListener {
                override fun onItemClick(v: View, position: Int) {
                    // Remembering the position lets onSaveInstanceState keep it before the view
                    // posts the tab's url.
                    selected = position
                    newsView.url = menus[position].url
                    newsView.postWebView()
                }
            })
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = newsView.onBackPressed()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        newsView.onSaveInstanceState(outState)
        outState.putInt(KEY_SELECTED, selected)
    }

    override fun onDestroy() {
        // Clears the reference only if a newer instance has not already replaced it.
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_URL = "promotion_news_url"
        const val EXTRA_POST_DATA = "promotion_news_post_data"
        const val EXTRA_SHOW_BACK_BUTTON = "promotion_news_show_back_button"
        private const val KEY_SELECTED = "NewsV2Activity.selected"
        private var current: WeakReference<NewsV2Activity>? = null

        /**
         * Schemes of the news pages: "close" ends the screen, "openbrowser" opens its url parameter,
         * any other app link opens in the app that handles it. Returns whether it was handled.
         */
        fun schemeEventFunc(scheme: Scheme): Boolean {
            // With no live screen the scheme is not handled and false is returned.
            val activity = current?.get() ?: return false
            val uri = Uri.parse(scheme.url)
            // Exceptions from starting an activity, such as no app for the link, are logged and
            // turn into false.
            return runCatching {
                when (scheme.host) {
                    "close" -> activity.finish()
                    "openbrowser" -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri.getQueryParameter("url"))))
                    else -> activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            }.onFailure { LoggerImpl.w("[NewsV2Activity] scheme ${scheme.url}: $it") }.isSuccess
        }
    }
}

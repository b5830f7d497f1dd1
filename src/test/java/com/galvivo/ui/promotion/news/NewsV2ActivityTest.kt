/*
 * Robolectric test of the news activity against the local Backend stub. WebView's postUrl is
 * replaced by the PostingWebView shadow, so each post is recorded as text instead of loaded. One
 * test walks the flow in order: three registered menus become three tabs and the first tab's page
 * is posted. A tab click posts that tab's page, and a bound tab's margins follow its position. Web
 * errors show or skip the error page, and retry reposts the tab. After recreation, back first goes
 * back in history and then finishes the activity.
 */
package com.galvivo.ui.promotion.news

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.ui.R
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hivecore.HiveCoreInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import stubs.backend.Backend
import stubs.backend.PromotionRoutes
import java.time.Duration

/**
 * Replaces WebView.postUrl in these tests: the url and body are kept in posted as "url body" and
 * nothing loads, so lastLoadedUrl reflects only pages loaded by url.
 */
@Implements(WebView::class)
class PostingWebView : ShadowWebView() {
    var posted: String? = null

    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        posted = "$url ${String(postData)}"
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostingWebView::class])
class NewsV2ActivityTest {
    @Test
    fun tabsErrorRetryStateAndBack() {
        Backend.start()
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
        PromotionRoutes.registerMenus("app1", "Notice", "Event", "Update")
        val intent = Intent(RuntimeEnvironment.getApplication(), NewsV2Activity::class.java)
            .putExtra(NewsV2Activity.EXTRA_POST_DATA, """{"appid":"app1"}""")
        val controller = Robolectric.buildActivity(NewsV2Activity::class.java, intent).setup()
        // These lookups run afresh on each call because controller.recreate() replaces the
        // activity, its views and their shadows, so earlier references would be stale.
        val tabs = { controller.get().findViewById<RecyclerView>(R.id.promotion_news_tab_list) }
        val web = { controller.get().findViewById<WebView>(R.id.promotion_news_webview) }
        val shadow = { Shadow.extract<PostingWebView>(web()) }
        val lit = { position: Int ->
            tabs().findViewHolderForAdapterPosition(position)?.itemView?.findViewById<View>(R.id.tabItem_background)?.visibility == View.VISIBLE
        }
        // Polls up to 500 times. Each pass advances the main looper 20 ms and sleeps 10 ms so that
        // work on other threads, such as the backend's answers, can finish. The final assertion
        // fails if the condition never held.
        val waitFor = { condition: () -> Boolean ->
            for (i in 0 until 500) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                if (condition()) break
                Thread.sleep(10)
            }
            assertTrue(condition())
        }
        waitFor { tabs().adapter?.itemCount == 3 && lit(0) }
        assertEquals(UrlManager.PromotionV2.news + " {\"appid\":\"app1\"}", shadow().posted)
        tabs().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(lit(1) && !lit(0))
        // A click on position 1 posts the same body to the news url with tab=1 as its query.
        val tabPage = UrlManager.PromotionV2.news + "?tab=1 {\"appid\":\"app1\"}"
        assertEquals(tabPage, shadow().posted)

        // A holder bound at the first tab and then in the middle keeps no outer margin.
        @Suppress("UNCHECKED_CAST") val adapter = tabs().adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // The holder is made and bound directly through the adapter, outside the list, so one
        // holder can be bound at two positions in turn.
        val holder = adapter.createViewHolder(tabs(), 0)
        val margins = { (holder.itemView.layoutParams as ViewGroup.MarginLayoutParams).run { listOf(leftMargin, rightMargin) } }
        adapter.bindViewHolder(holder, 0)
        assertTrue(margins()[0] > 0)
        adapter.bindViewHolder(holder, 1)
        assertEquals(listOf(0, 0), margins())

        // A failed image or script leaves the page in place.
        shadow().webViewClient.onReceivedError(web(), object : WebResourceRequest {
            override fun getUrl() = Uri.EMPTY
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        })
        assertNull(shadow().lastLoadedUrl)

        // A page error shows the error page; its retry reloads the current tab's page.
        val errorAndRetry = {
            shadow().webViewClient.onReceivedError(web(), -2, "offline", "")
            assertTrue(shadow().lastLoadedUrl.startsWith("file:///android_res/raw/hive_error_embed_v2.html?lang="))
            shadow().posted = null
            val android = shadow().getJavascriptInterface("Android")
            android.javaClass.getMethod("retry").apply { isAccessible = true }.invoke(android)
            waitFor { shadow().posted == tabPage }
        }
        // errorAndRetry checks that the old-style error callback loads the bundled error page. It
        // then clears posted and calls retry by reflection on the object registered as the Android
        // JavaScript interface. Finally it waits until the current tab's page is posted again.
        errorAndRetry()

        shadow().pushEntryToHistory("page1")
        shadow().pushEntryToHistory("page2")
        controller.recreate()
        // After recreation the second tab must still be the highlighted one.
        waitFor { tabs().adapter?.itemCount == 3 && lit(1) }
        controller.get().onBackPressed()
        assertEquals(1, shadow().goBackInvocations)
        assertFalse(controller.get().isFinishing)
        // The recreated view keeps the tab's page, and the error page leaves no history.
        errorAndRetry()
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
    }
}

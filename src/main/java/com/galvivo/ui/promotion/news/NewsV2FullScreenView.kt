/*
 * Lays out the news screen once, at creation, from the orientation in effect at that moment. The
 * root LinearLayout's direction, the tab list's scroll direction and both children's sizes all
 * switch together. The back button's visibility comes from the constructor flag, and a click on it
 * goes to the listener the host set.
 */
package com.galvivo.ui.promotion.news

import android.app.Activity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.ui.R
import com.galvivo.ui.Util
import org.json.JSONObject

/**
 * The news screen's view: the tab strip (a row on top in portrait, a column on the left in
 * landscape), the web view, and a back button that closes the screen.
 */
internal class NewsV2FullScreenView(activity: Activity, url: String, basePostData: JSONObject?, showBackButton: Boolean) :
    NewsV2View(activity, url, basePostData, showBackButton) {

    lateinit var tabList: RecyclerView

    override fun onCreateView() {
        viewType = ViewType.FullScreenView
        inflate(activity, R.layout.promotion_news_view, this)
        val portrait = Util.isPortrait(activity)
        findViewById<LinearLayout>(R.id.promotion_news_root).orientation = if (portrait) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        tabList = findViewById(R.id.promotion_news_tab_list)
        tabList.layoutManager = LinearLayoutManager(activity, if (portrait) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL, false)
        // The tab strip wraps along the root's axis and fills across it; in portrait it takes the
        // full width and its own height.
        tabList.layoutParams = LinearLayout.LayoutParams(if (portrait) MATCH_PARENT else WRAP_CONTENT, if (portrait) WRAP_CONTENT else MATCH_PARENT)
        webView = findViewById(R.id.promotion_news_webview)
        // A zero size with weight 1 along the root's axis gives the web view all the space the tab
        // strip leaves.
        webView.layoutParams = LinearLayout.LayoutParams(if (portrait) MATCH_PARENT else 0, if (portrait) 0 else MATCH_PARENT, 1f)
        findViewById<View>(R.id.promotion_news_back_button).apply {
            visibility = if (showBackButton) View.VISIBLE else View.GONE
            setOnClickListener { buttonClickListener?.onBack() }
        }
    }
}

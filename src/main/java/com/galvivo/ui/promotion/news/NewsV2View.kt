/*
 * Hosts a HiveWebView inside a FrameLayout and loads a page by posting a JSON body to a URL. A
 * subclass's onCreateView must set webView. initialize then runs onCreateView before
 * onCreateWebView, which sets up the client, the settings and a JavaScript bridge, then starts the
 * first load. Load errors swap in a bundled error page, and its retry goes back through
 * postWebView. The URL, post body and back-button flag survive recreation through SavedState, and
 * the Bundle overloads also save and restore the web view's own state.
 */
package com.galvivo.ui.promotion.news

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import androidx.customview.view.AbsSavedState
import com.galvivo.ui.Configuration
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import org.json.JSONObject

internal abstract class NewsV2View(val activity: Activity, var url: String, private var basePostData: JSONObject?, var showBackButton: Boolean): FrameLayout(activity) {
    enum class ViewType(val value: String) {
        FrameView("FrameView"),
        FullScreenView("FullScreenView")
    }
    lateinit var viewType: ViewType

    interface ButtonClickListener {
        fun onBack()
    }

    lateinit var webView: HiveWebView

    protected var buttonClickListener: ButtonClickListener? = null

    abstract fun onCreateView()

    fun initialize() {
        onCreateView()
        onCreateWebView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    open fun onCreateWebView() {
        // Returns without doing anything when onCreateView did not set webView, so the setup below
        // never reads an uninitialized property.
        if (!this::webView.isInitialized) {
            return
        }

        webView.webViewClient = object: HiveWebViewClient() {
            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                // Scheme URLs are passed to NewsV2Activity.schemeEventFunc, and its Boolean is
                // returned unchanged.
                return NewsV2Activity.schemeEventFunc(scheme)
            }

            // The pre-M and the request-based error callbacks both switch to the embedded error
            // page, the request-based one only when the main frame fails.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                showErrorPage()
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                if (request.isForMainFrame) showErrorPage()
            }
        }

        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        // LOAD_CACHE_ELSE_NETWORK serves cached copies, even expired ones, before it goes to the
        // network.
        webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        // Exposed to page scripts as window.Android; JavascriptInterface methods are called off
        // the main thread, which is why retry posts to the main looper.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun retry() {
                // Called from the error page; reload on the UI thread
                Handler(Looper.getMainLooper()).post { postWebView() }
            }
        }, "Android")

        postWebView()
    }

    fun postWebView() {
        // Loads only when url is not blank and basePostData is non-null; the body is the JSON text
        // encoded as UTF-8.
        if (url.isBlank()) return

        basePostData?.let {
            webView.postUrl(url, it.toString().toByteArray())
        }
    }

    fun showErrorPage() {
        // Stopping first keeps the failing load from going on; the game language reaches the
        // bundled page as its lang query parameter.
        webView.stopLoading()
        val language = Configuration.getGameLanguage()

        webView.loadUrl("file:///android_res/raw/hive_error_embed_v2.html?lang=$language")
        // History is cleared after the error page is loaded, so that onBackPressed finds no failed
        // page to step back to and falls through to buttonClickListener.
        webView.clearHistory()
    }

    fun setOnButtonClickListener(listener: ButtonClickListener?) {
        // A null listener is ignored, so once a listener is set it cannot be cleared here.
        if(listener != null) {
            this.buttonClickListener = listener
        }
    }

    fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            buttonClickListener?.onBack()
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()

        // When the superclass returns no state, nothing of this view is saved; a null basePostData
        // is written as the string "null" and showBackButton as "true" or "false".
        superState?.let {
            val savedState = SavedState(it)
            savedState.url = url
            savedState.basePostData = basePostData.toString()
            savedState.showBackButton = showBackButton.toString()
            return savedState
        }
        return superState
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is SavedState) {
            super.onRestoreInstanceState(state.superState)

            url = state.url ?: ""
            // A missing post body is stored as "null"
            basePostData = state.basePostData?.takeIf { it != "null" }?.let { JSONObject(it) }
            // A missing flag restores as true; any string other than "true" (case ignored)
            // restores as false.
            showBackButton = state.showBackButton?.toBoolean() ?: true
        }
        else {
            super.onRestoreInstanceState(state);
        }
    }

    class SavedState: AbsSavedState {
        var url: String? = null
        var basePostData: String? = null
        var showBackButton: String? = null

        constructor(superState: Parcelable) : super(superState)
        /**
         * Fields are read after the super state and in the same order writeToParcel writes them;
         * changing one order without the other mixes up the values.
         */
        constructor(source: Parcel, loader: ClassLoader?): super(source, loader) {
            url = source.readString()
            basePostData = source.readString()
            showBackButton = source.readString()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeString(url)
            dest.writeString(basePostData)
            dest.writeString(showBackButton)
        }

        companion object {
            /**
             * ClassLoaderCreator lets the parcel code pass a class loader for the nested super
             * state; the plain overload passes null instead.
             */
            @JvmField val CREATOR: Parcelable.ClassLoaderCreator<SavedState> = object: Parcelable.ClassLoaderCreator<SavedState> {
                override fun createFromParcel(source: Parcel, loader: ClassLoader): SavedState {
                     return SavedState(source, loader)
                }

                override fun createFromParcel(source: Parcel): SavedState {
                    return SavedState(source, null)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls<SavedState>(size)
                }
            }
        }

    }

    fun onSaveInstanceState(outState: Bundle) {
        // The view state goes under KEY_SAVE_PARCEL in the same Bundle that webView.saveState then
        // fills; the restore overload reads both back in the same order.
        outState.putParcelable(KEY_SAVE_PARCEL, onSaveInstanceState())

        webView.saveState(outState)
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        onRestoreInstanceState(savedInstanceState.getParcelable<Parcelable>(KEY_SAVE_PARCEL))

        webView.restoreState(savedInstanceState)
    }

    companion object {
        const val KEY_SAVE_PARCEL = "NewsV2View.SAVE_PARCEL_KEY"
    }
}

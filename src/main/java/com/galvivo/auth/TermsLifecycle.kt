/*
 * Shows a terms page in a WebView, with a close button in the bottom-right corner that finishes
 * the hosting activity. Back moves through the WebView's history before the activity may close.
 * onDestroy reports Success whatever the page showed, and AuthImpl.runAgreement treats that report
 * as agreement.
 */
package com.galvivo.auth

import android.app.Activity
import android.view.Gravity
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.ui.OnActivityLifecycle

/** The terms page: a web view with a close button; closing reports back to the listener. */
class TermsLifecycle(
    private val pageUrl: String,
    private val postData: String?,
    private val listener: Auth.AuthShowTermsListener
) : OnActivityLifecycle {
    private var webView: WebView? = null

    override fun onStart(activity: Activity) {
        // The view is built only on the first onStart, so starting the activity again does not
        // reload the page.
        if (webView != null) return
        val web = WebView(activity).apply {
            webViewClient = WebViewClient()
            // Data from postData makes a POST to pageUrl; without it the page is loaded with a
            // GET.
            if (postData != null) postUrl(pageUrl, postData.toByteArray()) else loadUrl(pageUrl)
        }
        webView = web
        activity.setContentView(FrameLayout(activity).apply {
            addView(web)
            addView(Button(activity).apply {
                text = activity.getString(android.R.string.ok)
                setOnClickListener { activity.finish() }
            }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
        })
    }

    override fun onBackPressed(activity: Activity): Boolean {
        val web = webView ?: return false
        // With no page to go back to, false lets the activity handle back and close.
        if (!web.canGoBack()) return false
        web.goBack()
        return true
    }

    override fun onDestroy(activity: Activity) {
        webView?.destroy()
        // This runs for every way the activity ends, so the close button, back and a system finish
        // all report Success.
        listener.onAuthShowTerms(ResultAPI(ResultAPI.Code.Success, "[showTerms] closed"))
    }
}

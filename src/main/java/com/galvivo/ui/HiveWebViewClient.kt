package com.galvivo.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvivo.analytics.logger.LoggerImpl

/**
 * Loads web links in the view and hands every other scheme to schemeEvent.
 */
open class HiveWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = dispatch(view, url)

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        dispatch(view, request.url.toString())

    private fun dispatch(view: WebView, url: String): Boolean =
        when (Uri.parse(url).scheme?.lowercase()) {
            "http", "https", "file", "about", "data", "javascript", null -> false
            else -> schemeEvent(view, Scheme(url))
        }

    /** Opens the link in the app that handles it; returns whether one did. */
    open fun schemeEvent(view: WebView, scheme: Scheme): Boolean = try {
        view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(scheme.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        LoggerImpl.w("[HiveWebViewClient] no app for ${scheme.url}")
        false
    }
}

/*
 * Runs on the main thread, since it builds a Dialog and a WebView on HiveActivity.recentActivity.
 * A redirect in the page and a cancel of the dialog both end in finish. finish clears
 * IAPV4Impl.isShowPayment, turns the URI into a result and posts the listener call on the handler.
 * The finished flag makes that happen once per instance.
 */
package com.galvivo.iapv4

import android.app.Dialog
import android.net.Uri
import android.os.Handler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

/**
 * Shows the IAP server's market selection page (POSTed with the languages). The page answers by
 * loading a non-web URL carrying market_id; the choice becomes the selected market and is stored
 * as "iapv4.selected_market". Closing the page cancels.
 */
internal class ShowPaymentRunnable(
    private val marketSelectUrl: String,
    private val parameter: String,
    private val handler: Handler,
    private val listener: IAPV4.IAPV4MarketInfoListener
) : Runnable {
    /**
     * A redirect and a cancel can both reach finish, and only the first of them counts.
     */
    private var finished = false

    override fun run() {
        val dialog = Dialog(HiveActivity.recentActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val webView = WebView(dialog.context)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                if (uri.scheme == "http" || uri.scheme == "https") return false
                finish(dialog, uri)
                return true
            }
        }
        dialog.setContentView(webView)
        // The back key or a touch outside the dialog cancels it. That calls finish with a null
        // uri, which gives CANCELED.
        dialog.setOnCancelListener { finish(dialog, null) }
        dialog.show()
        // The page is loaded only after the dialog is shown. parameter is sent as the body bytes
        // of the POST.
        webView.postUrl(marketSelectUrl, parameter.toByteArray())
    }

    private fun finish(dialog: Dialog, uri: Uri?) {
        if (finished) return
        finished = true
        // The flag is cleared before the listener hears the result, so the listener can start
        // another selection.
        IAPV4Impl.isShowPayment = false
        dialog.dismiss()
        // A market_id that is missing, not a number ("abc") or not a known type all give a null
        // type, and the result becomes NOT_SUPPORTED.
        val type = uri?.getQueryParameter("market_id")?.toIntOrNull()?.let { IAPV4.IAPV4Type.findValue(it) }
        LoggerImpl.i("[HiveIAP] showMarketSelection selected: $uri")
        val result = when {
            uri == null -> ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, "[HiveIAP] market selection canceled")
            type == null -> ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] market selection not supported market: $uri")
            else -> {
                // The new selection is kept in memory for later calls and also stored in Property.
                IAPV4Impl.selectedMarket = type.value
                Property.INSTANCE.setValue("iapv4.selected_market", type.value.toString())
                ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success")
            }
        }
        // The listener gets a one-element list with the chosen type only on success, and null
        // otherwise.
        handler.post { listener.onIAPV4MarketInfo(result, type?.takeIf { result.isSuccess }?.let { arrayListOf(it) }) }
    }
}

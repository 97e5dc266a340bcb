package com.valdano.intent.sdk.utils.web

import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Reports finished loads and load errors of the payment page to its callback.
 */
class PaymentWebviewClient(private val callback: PaymentWebviewClientCallback) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        callback.onPageFinished(url.orEmpty())
    }

    /**
     * This form is called on every supported API level (from 23 on, through the default
     * onReceivedError for main-frame requests), so a failed page is reported once.
     */
    @Deprecated("Deprecated in Java")
    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        @Suppress("DEPRECATION")
        super.onReceivedError(view, errorCode, description, failingUrl)
        callback.onReceivedError(failingUrl.orEmpty(), description.orEmpty(), view?.title.orEmpty())
    }
}

/*
 * Receives page-finished and load-error events from a payment web view.
 */
package com.valdano.intent.sdk.utils.web

interface PaymentWebviewClientCallback {
    fun onPageFinished(url: String)

    fun onReceivedError(url: String, error: String, title: String)
}

/*
 * Serializable holder of values that WebView JavaScript can read; only the property getters carry
 * @JavascriptInterface, so scripts cannot call the setters.
 */
package com.valdano.intent.sdk.ui.b2bPg.models

import android.webkit.JavascriptInterface

import java.io.Serializable

class PayPageContext : Serializable {

    @get:JavascriptInterface
    var sdkContext: String? = null

    @get:JavascriptInterface
    var appResult: String? = null

    @get:JavascriptInterface
    val version = "2"

    @get:JavascriptInterface
    var flowId: String = ""
        /**
         * Outside code changes flowId only through setFlowID.
         */
        private set

    fun setFlowID(flowId: String) {
        this.flowId = flowId
    }

    companion object {
        const val BRIDGE_NAME = "PayPageContext"
    }
}

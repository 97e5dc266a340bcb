/*
 * Builds a JSON request holding a payment-mode object and the SDK context in JSON form. Unlike in
 * APIRequest, both setters take non-null values and always write their key.
 */
package com.valdano.intent.sdk.network.models.b2bPgV2

import com.valdano.intent.sdk.models.DefaultJsonImpl
import com.valdano.intent.sdk.models.SDKContext
import org.json.JSONObject

internal class B2BPGV2Request : DefaultJsonImpl() {

    fun setPaymentMode(jsonObject: JSONObject) {
        put(PAYMENT_MODE, jsonObject)
    }

    fun setSdkContext(sdkContext: SDKContext) {
        put(SDK_CONTEXT, sdkContext.toJsonObject())
    }

    companion object {
        /**
         * This key is public, unlike SDK_CONTEXT, so code outside the class can refer to it.
         */
        const val PAYMENT_MODE = "paymentMode"
        private const val SDK_CONTEXT = "sdkContext"
    }
}

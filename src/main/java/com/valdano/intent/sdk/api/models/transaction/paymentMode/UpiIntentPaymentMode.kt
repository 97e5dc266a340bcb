/*
 * Payment mode for a UPI intent aimed at one app, adding that app's name under "targetApp" to the
 * parent's JSON.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import kotlinx.parcelize.Parcelize

import org.json.JSONObject

@Parcelize
data class UpiIntentPaymentMode(val targetApp: String) :
    PaymentMode(B2bPgPaymentModeType.UPI_INTENT) {

    override fun getJsonRepresentation(): JSONObject {
        return super.getJsonRepresentation().apply {
            put(TARGET_APP, targetApp)
        }
    }

    companion object {
        private const val TARGET_APP = "targetApp"
    }
}

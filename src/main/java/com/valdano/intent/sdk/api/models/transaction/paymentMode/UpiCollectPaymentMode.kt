/*
 * Pairs a UPI collect target with an optional message, adding the target's JSON as a nested
 * "details" object to the parent's JSON.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import kotlinx.parcelize.Parcelize

import org.json.JSONObject

@Parcelize
data class UpiCollectPaymentMode(
    val details: UpiCollectDetails,
    val message: String? = null
) : PaymentMode(B2bPgPaymentModeType.UPI_COLLECT) {

    override fun getJsonRepresentation(): JSONObject {
        return super.getJsonRepresentation().apply {
            put(DETAILS, details.getJsonRepresentation())
            // org.json's put removes the key when the value is null, so a null message leaves out
            // "message".
            put(MESSAGE, message)
        }
    }

    companion object {
        private const val DETAILS = "details"
        private const val MESSAGE = "message"
    }
}

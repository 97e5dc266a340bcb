package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/**
 * Net Banking Payment mode.
 * @param bankId The bank id for netbanking transaction.
 * @return [NetBankingPaymentMode] object.
 */
@Parcelize
data class NetBankingPaymentMode(val bankId: String) :
    PaymentMode(B2bPgPaymentModeType.NET_BANKING) {

    /**
     * Adds to the base object, giving e.g. {"type":"NET_BANKING","bankId":"X"}. The base call
     * comes first, as CallSuper requires.
     */
    override fun getJsonRepresentation(): JSONObject {
        return super.getJsonRepresentation().apply {
            put(BANK_ID, bankId)
        }
    }

    companion object {
        private const val BANK_ID = "bankId"
    }
}

/*
 * Builds the JSON for a PPE_INTENT payment, adding to the base type field either a one-click flag
 * or an account constraint array, depending on the optional selected instrument.
 * getSelectedInstrumentForEvents reads that same JSON back to classify the instrument, so both
 * methods depend on the companion's key names.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcelable
import com.valdano.intent.sdk.api.models.transaction.selectedInstrument.SelectedInstrument
import com.valdano.intent.sdk.utils.Constants
import kotlinx.parcelize.Parcelize
import org.json.JSONArray
import org.json.JSONObject

/**
 * PPE Intent Payment Mode
 * @param selectedInstrument [SelectedInstrument] for the payment.
 * @return [PpeIntentPaymentMode] object.
 */
@Parcelize
class PpeIntentPaymentMode @JvmOverloads constructor(
    val selectedInstrument: SelectedInstrument? = null
) : PaymentMode(B2bPgPaymentModeType.PPE_INTENT) {

    override fun getJsonRepresentation(): JSONObject {
        return super.getJsonRepresentation().apply {
            // With no instrument, or any other subtype, only the type key is written.
            when (selectedInstrument) {
                is SelectedInstrument.OneClickPay -> {
                    put(ONE_CLICK_PAY, true)
                }

                is SelectedInstrument.Account -> {
                    // Example: an Account with accountId "a1" adds instrumentConstraints = [{type:
                    // ACCOUNT, encryptedAccountId: a1}].
                    put(
                        INSTRUMENT_CONSTRAINTS,
                        getAccountConstraint(selectedInstrument.accountId)
                    )
                }

                else -> {}
            }
        }
    }

    /**
     * Gets the selected instrument details for events
     */
    fun getSelectedInstrumentForEvents(): Constants.PaymentModeDetails? {
        // Classification reads back the built JSON rather than the instrument itself, so the
        // written keys decide the result.
        val json = getJsonRepresentation()
        // Checks run in order, so the one-click flag wins; optString on the array returns its
        // text, which is non-empty whenever constraints were written.
        return when {
            // Case 1: Check oneClickPay field (for FLASHPE)
            json.optBoolean(ONE_CLICK_PAY) -> {
                Constants.PaymentModeDetails.FLASHPE
            }

            // Case 2: Check instrumentConstraints field (for ACCOUNT)
            !json.optString(INSTRUMENT_CONSTRAINTS).isNullOrEmpty() -> {
                Constants.PaymentModeDetails.ACCOUNT
            }

            // No specific instrument type - default to PPE_DIRECT
            else -> {
                // Reached when selectedInstrument is null or is neither OneClickPay nor Account.
                Constants.PaymentModeDetails.PPE_DIRECT
            }
        }
    }

    /**
     * Wraps a single ACCOUNT constraint in an array, storing the account id under the
     * encryptedAccountId key as given.
     */
    private fun getAccountConstraint(accountId: String): JSONArray {
        return JSONArray().apply {
            put(
                JSONObject().apply {
                    put(TYPE, INSTRUMENT_TYPE_ACCOUNT)
                    put(ENCRYPTED_ACCOUNT_ID, accountId)
                }
            )
        }
    }

    companion object {
        private const val INSTRUMENT_CONSTRAINTS = "instrumentConstraints"
        private const val TYPE = "type"
        private const val ENCRYPTED_ACCOUNT_ID = "encryptedAccountId"
        private const val INSTRUMENT_TYPE_ACCOUNT = "ACCOUNT"
        private const val ONE_CLICK_PAY = "oneClickPay"
    }
}

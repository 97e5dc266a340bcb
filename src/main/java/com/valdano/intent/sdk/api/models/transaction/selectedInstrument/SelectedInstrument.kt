package com.valdano.intent.sdk.api.models.transaction.selectedInstrument

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * This class contains type as well instrument details if required for the transaction
 */
sealed class SelectedInstrument : Parcelable {
    /**
     * Use this as selected instrument for one click pay
     */
    @Parcelize
    object OneClickPay : SelectedInstrument()

    /**
     * Use this as selected instrument for a bank account
     * @param accountId ID of the UPI_ACCOUNT instrument
     */
    @Parcelize
    class Account(val accountId: String) : SelectedInstrument()
}

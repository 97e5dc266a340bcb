/*
 * Picks PhonePe instruments out of a merchant's list by type and turns a chosen type into a
 * payment mode. The one-click lookup and presence check share one first-match search, while bank
 * accounts are filtered out as a list.
 */
package com.valdano.intent.sdk.api.ppeInstruments.helpers

import com.valdano.intent.sdk.api.MerchantAPI
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.selectedInstrument.SelectedInstrument
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.utils.Constants

/**
 * Utility to derive information about PhonePe instruments
 */
object PhonePeInstrumentHelper {

    @MerchantAPI
    fun getOneClickInstrument(merchantInstruments: List<Instrument>?): Instrument? {
        // A null list gives null, and if several one-click entries exist only the first in list
        // order is returned.
        return merchantInstruments?.firstOrNull {
            it.type == Constants.GenericConstants.ONE_CLICK_PAY
        }
    }

    @MerchantAPI
    fun isOneClickInstrumentPresent(merchantInstruments: List<Instrument>?): Boolean {
        return getOneClickInstrument(merchantInstruments) != null
    }

    @MerchantAPI
    fun getBankAccountInstrument(merchantInstruments: List<Instrument>?): List<Instrument>? {
        // A null list gives null, but a list with no UPI_ACCOUNT entries gives an empty list.
        return merchantInstruments?.filter { it.type == Constants.GenericConstants.UPI_ACCOUNT }
    }

    /**
     * Any type other than ONE_CLICK_PAY, unknown ones included, takes the Account branch, and a
     * null accountId is replaced with an empty string.
     */
    @MerchantAPI
    fun getPaymentMode(type: String, accountId: String?): PpeIntentPaymentMode =
        if (type == Constants.GenericConstants.ONE_CLICK_PAY)
            PpeIntentPaymentMode(SelectedInstrument.OneClickPay)
        else
            PpeIntentPaymentMode(SelectedInstrument.Account(accountId ?: ""))
}

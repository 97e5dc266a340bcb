package com.valdano.intent.sdk.api.ppeInstruments.models

import com.valdano.intent.sdk.api.MerchantAPI

/**
 * Class that represents phonepe instruments fetched from PhonePe Application
 * @property type instrument type
 * @property title title of the instrument
 * @property subTitle optional subtitle of the instrument
 * @property logoUrl logo url to be displayed
 * @property accountId ID of the linked account
 */

@MerchantAPI
class Instrument (
    val type: String,
    val title: String,
    val subTitle: String?,
    val logoUrl: String,
    val accountId: String?,
    val isAvailable: Boolean,
    val priority: Int,
) {
    /**
     * All properties are val, so this returns a new Instrument with only isAvailable changed and
     * leaves the receiver as it was.
     */
    fun updateAvailability(isAvailable: Boolean) =
        Instrument(type, title, subTitle, logoUrl, accountId, isAvailable, priority)
}

package com.valdano.intent.sdk.api.ppeInstruments.contract

import com.valdano.intent.sdk.api.MerchantAPI
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason

/**
 * Contract for providing phonePe eligible user accounts.
 */
@MerchantAPI
interface PhonePeUserAccountProvider {
    /**
     * Callback when all instruments are ready to be displayed on screen.
     *
     * @param resultCode [InstrumentsResultCode.SUCCESS] if accounts were fetched successfully,
     * otherwise a result code that indicates the failure. For failure cases the instrument list
     * may not be present.
     *
     * @param instruments Return InstrumentList fetched from PhonePe
     * @param additionalInfo any additional information that can be passed in String format along with
     * the callback data
     */
    fun onInstrumentsReady(resultCode: InstrumentsResultCode, instruments: List<Instrument>? = null, additionalInfo: String? = null)

    /**
     * Handler to show link button after instruments have been fetched
     */
    fun showLinkButton()

    /**
     * Handle to hide link button after instruments have been fetched
     */
    fun hideLinkButton(reason: LinkButtonHideReason)

    /**
     * Callback to notify user didn't give the consent and exited the consent flow
     */
    fun onConsentNotGiven()

    /**
     * Callback to notify user has granted consent.
     */
    fun onConsentGiven() { }
}

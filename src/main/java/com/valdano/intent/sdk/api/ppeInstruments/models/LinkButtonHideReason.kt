package com.valdano.intent.sdk.api.ppeInstruments.models

import com.valdano.intent.sdk.api.MerchantAPI

/**
 * Passed to hideLinkButton to say why the link button is hidden.
 */
@MerchantAPI
enum class LinkButtonHideReason {
    INVALID_CONSENT_URL,
    PPE_APP_NOT_FOUND_TO_HANDLE_INTENT,
    CONSENT_GRANTED, // if user has already granted consent
    CONSENT_LIMIT_BREACHED // if the consent limit has been breached
}

package com.valdano.intent.sdk.api.ppeInstruments.models

import com.valdano.intent.sdk.api.MerchantAPI

/**
 * Specifies various states during fetching phonepe accounts
 */
@MerchantAPI
enum class InstrumentsResultCode {
    /**
     * Only SUCCESS means accounts were fetched. Every other value is a failure, for which the
     * instrument list may be absent.
     */
    SUCCESS,
    APP_NOT_INSTALLED,
    FEATURE_NOT_ENABLED,
    OLD_APP,
    NETWORK_UNAVAILABLE,
    API_TIME_OUT,
    INVALID_API_RESPONSE,
    APP_COMM_FAILED,
    DUPLICATE_INTENT_LAUNCH,

    INVALID_TOKEN,

    // Client Side state
    SDK_INIT_NOT_CALLED,
    ACTIVITY_WEAK_REF_DESTROYED

}

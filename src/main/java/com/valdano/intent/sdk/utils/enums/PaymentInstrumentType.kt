package com.valdano.intent.sdk.utils.enums

/**
Payment Instrument Type enum used to register different payment instrument types
*/
enum class PaymentInstrumentType(type: String) {
    /**
     * type is a constructor parameter, not a property, so it can't be read later.
     */
    UPI_COLLECT("UPI_COLLECT"),
}

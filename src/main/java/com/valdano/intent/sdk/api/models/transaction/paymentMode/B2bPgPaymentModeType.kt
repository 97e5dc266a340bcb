package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Distinct payment modes available for b2b pg merchants.
 */

@Parcelize
enum class B2bPgPaymentModeType : Parcelable {
    /**
     * PaymentMode JSON writes these names verbatim as the type value.
     */
    UPI_INTENT,
    PPE_INTENT,
    UPI_COLLECT,
    NET_BANKING,
    PAY_PAGE
}

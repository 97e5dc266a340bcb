package com.valdano.intent.sdk.api.models.transaction.paymentMode

import kotlinx.parcelize.Parcelize

/**
 * Pay Page Payment mode.
 */
@Parcelize
object PayPagePaymentMode : PaymentMode(B2bPgPaymentModeType.PAY_PAGE)

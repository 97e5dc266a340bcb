package com.valdano.intent.sdk.api.models.transaction

import android.os.Parcelable
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PaymentMode
import kotlinx.parcelize.Parcelize

/**
 * Transaction request object holds details related to order id etc.
 * @param orderId unique identifier of the request for merchant.
 * @param paymentMode payment mode used for the transaction.
 * @param token token related to order.
 * @return [TransactionRequest] object.
 */
@Parcelize
class TransactionRequest(
    override val orderId: String,
    override val token: String,
    val paymentMode: PaymentMode
) : BaseTransactionRequest(orderId, token), Parcelable {
    /**
     * Headers live in the base class, outside the constructor, so parcelling drops them. Example
     * output: "paymentMode = PAY_PAGE | orderId = A1".
     */
    override fun toString(): String {
        return "paymentMode = ${paymentMode.type} | " + super.toString()
    }
}

package com.valdano.intent.sdk.api.models.transaction.primitive

import android.os.Parcelable
import com.valdano.intent.sdk.api.models.transaction.BaseTransactionRequest
import kotlinx.parcelize.Parcelize

/**
 * Transaction Request passed to the SDK.
 *
 * @property orderId OrderId of the current transaction.
 * @property token PhonePe token for the transaction.
 * @property requestJSON Payment Json which SDK understands.
 * @property targetAppPackageName optional package name of the app to handle the transaction.
 */
@Parcelize
class TransactionRequest(
    override val orderId: String,
    override val token: String,
    val requestJSON: String,
    val targetAppPackageName: String? = null,
) : BaseTransactionRequest(orderId, token), Parcelable {
    /**
     * Lists targetAppPackageName and the full requestJSON, then the base class's string. A null
     * package name prints as "null". Any change here changes what logs show for a request.
     */
    override fun toString(): String = "targetAppPackageName = $targetAppPackageName" +
        " | requestJSON = $requestJSON" +
        " | ${super.toString()}"
}

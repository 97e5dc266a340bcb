package com.valdano.intent.sdk.api.models.transaction

/**
 * The base of transaction requests, holding the properties common to them.
 *
 * @see TransactionRequest
 */
abstract class BaseTransactionRequest(
    open val orderId: String,
    open val token: String
) {

    /**Transaction request will have headers.**/
    private var header: Map<String, String> = LinkedHashMap()

    /**
     * Keeps the caller's map reference rather than a copy, so later changes to a mutable map show
     * through getHeaders.
     */
    fun setHeaders(headerMap: Map<String, String>) {
        header = headerMap
    }

    val headers: Map<String, String> get() {
        return header
    }

    /**
     * Prints orderId only, never token.
     */
    override fun toString(): String {
        return "orderId = $orderId"
    }
}

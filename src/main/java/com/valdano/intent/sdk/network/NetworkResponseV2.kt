/*
 * Carries the success flag, status code and body of one completed request.
 */
package com.valdano.intent.sdk.network

internal data class NetworkResponseV2(
    val isSuccess: Boolean,
    val responseCode: Int,
    val responseBody: String
)

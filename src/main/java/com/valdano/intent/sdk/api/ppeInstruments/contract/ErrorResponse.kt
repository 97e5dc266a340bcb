/*
 * Holds a failure as an immutable value with a required error code and a nullable message.
 */
package com.valdano.intent.sdk.api.ppeInstruments.contract

data class ErrorResponse(
    val errorCode: String,
    val errorMessage: String?
)

/*
 * Holds a success result as an immutable value with an intent URL and a nullable target package
 * name.
 */
package com.valdano.intent.sdk.api.ppeInstruments.contract

data class SuccessResponse(
    val intentUrl: String,
    val targetAppPackageName: String?
)

/*
 * Carries an optional numeric error code and message, each null when not supplied.
 */
package com.valdano.intent.sdk.network.models

data class B2BPGError(
    val errorCode: Int? = null,
    val message: String? = null,
)

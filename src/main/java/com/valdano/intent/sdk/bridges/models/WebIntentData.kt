/*
 * Pairs a nullable context string with a nullable callback string.
 */
package com.valdano.intent.sdk.bridges.models

import androidx.annotation.Keep

@Keep
data class WebIntentData(
    val context: String?,
    val callback: String?
)

@file:JvmName("AvailabilityCheckResponseKt")

package com.valdano.intent.sdk.models

/**
 * Keys read from the data object by AvailabilityCheckResponse.
 */
internal const val KEY_AVAILABLE = "available"

internal const val KEY_RESPONSE_CODE = "responseCode"

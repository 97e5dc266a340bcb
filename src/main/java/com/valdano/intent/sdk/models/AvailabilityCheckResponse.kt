/*
 * Reads the availability flag and response code from a response's data object; either cast throws
 * when its value is absent or mistyped.
 */
package com.valdano.intent.sdk.models

internal const val KEY_AVAILABLE = "available"

internal const val KEY_RESPONSE_CODE = "responseCode"

internal class AvailabilityCheckResponse : PhonePeAPIResponse() {

    fun isAvailable(): Boolean {
        return get(getData(), KEY_AVAILABLE) as Boolean
    }


    fun getResponseCode(): String {
        return get(getData(), KEY_RESPONSE_CODE) as String
    }
}

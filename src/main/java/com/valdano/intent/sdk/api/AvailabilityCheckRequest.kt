package com.valdano.intent.sdk.api

/**
 * The merchant's availability request: its data is sent as-is as the "request" of the availability
 * API, the same way B2BPGRequest's data goes to the pay API.
 */
@MerchantAPI
class AvailabilityCheckRequest(private val data: String) {

    override fun toString(): String = data
}

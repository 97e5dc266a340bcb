/*
 * Enumerates user validity states with string values. getValidityStatus maps true and false to
 * VALID and INVALID, never UNKNOWN.
 */
package com.valdano.intent.sdk.api

@MerchantAPI
enum class UserValidityStatus(val value: String) {
    VALID("VALID"),
    INVALID("INVALID"),
    UNKNOWN("UNKNOWN");

    companion object {
        fun getValidityStatus(status: Boolean): String {
            return if (status) VALID.value else INVALID.value
        }
    }
}

/*
 * Reads a flat JSON response, exposing the type, intent URL and redirect URL as nullable strings
 * taken from top-level keys.
 */
package com.valdano.intent.sdk.network.models.b2bPgV2

import com.valdano.intent.sdk.models.DefaultJsonImpl

internal class B2BPGV2Response : DefaultJsonImpl() {

    val type: String? get() = this[KEY_TYPE] as String?
    val intentUrl: String? get() = this[KEY_INTENT_URL] as String?
    val redirectUrl: String? get() = this[REDIRECT_URL] as String?

    private companion object {
        private const val KEY_INTENT_URL = "intentUrl"
        // The type property reads paymentModeType, not a key named type.
        private const val KEY_TYPE = "paymentModeType"
        private const val REDIRECT_URL = "redirectUrl"
    }

}

/*
 * Reads a JSON payment response. Success, code, message and data are read straight from top-level
 * keys. The intent URL, type and redirect URL are read through nested objects: data, then
 * instrumentResponse, then redirectInfo. Nested reads use getOrNull, so any missing level gives
 * null instead of throwing.
 */
package com.valdano.intent.sdk.network.models

import com.valdano.intent.sdk.models.DefaultJsonImpl
import org.json.JSONObject

internal class B2BPGResponse : DefaultJsonImpl() {
    /**
     * This is a direct cast, so a present value of another type throws rather than giving null.
     */
    val isSuccess: Boolean?
        get() = this[KEY_SUCCESS] as Boolean?

    fun code(): String? {
        return this[KEY_CODE] as String?
    }

    fun message(): String? {
        return this[KEY_MESSAGE] as String?
    }

    fun data(): JSONObject? {
        return this[KEY_DATA] as JSONObject?
    }

    fun getIntentUrl(): String? {
        // This reads data.instrumentResponse.intentUrl; for example,
        // {data:{instrumentResponse:{intentUrl:"x"}}} gives "x", and a response with no data gives
        // null.
        return instrumentResponse.getOrNull(KEY_INTENT_URL)
    }

    fun type(): String? {
        return instrumentResponse.getOrNull(KEY_TYPE)
    }

    private val instrumentResponse: JSONObject?
        get() = data().getOrNull(KEY_INSTRUMENT_RESPONSE)

    private val redirectInfo: JSONObject?
        get() = instrumentResponse.getOrNull(REDIRECT_INFO)

    /**
     * This reads data.instrumentResponse.redirectInfo.url, one level deeper than the intent URL.
     */
    fun redirectUrl(): String? {
        return redirectInfo.getOrNull(URL)
    }

    private companion object {
        private const val KEY_SUCCESS = "success"
        private const val KEY_CODE = "code"
        private const val KEY_MESSAGE = "message"
        private const val KEY_DATA = "data"
        private const val KEY_INTENT_URL = "intentUrl"
        private const val KEY_INSTRUMENT_RESPONSE = "instrumentResponse"
        private const val KEY_TYPE = "type"
        private const val REDIRECT_INFO = "redirectInfo"
        private const val URL="url"

    }
}

/**
 * A missing key, a JSON null or a value of another type gives null.
 */
private inline fun <reified T> JSONObject?.getOrNull(key: String): T? = this?.opt(key) as? T

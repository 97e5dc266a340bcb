/*
 * Defines what EventApi needs from an auth-specific helper to send one event batch: an endpoint, a
 * body and headers, plus a shared default base URL.
 */
package com.valdano.intent.sdk.network.apiHelpers.apis.event

import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.network.NetworkConstants

internal interface EventApiHelper {

    fun getBaseUrl(objectFactory: ObjectFactory): String {
        return NetworkConstants.getApiBaseUrl(objectFactory) + "/apis/pg-ingestion"
    }

    fun getApiEndpoint(): String

    suspend fun getPayloadString(): String

    suspend fun getHeaders(): Map<String, String>

}

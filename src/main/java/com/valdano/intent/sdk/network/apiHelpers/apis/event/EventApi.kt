/*
 * Uploads a batch of serialized analytics events and writes them back to local storage when the
 * upload does not succeed. sendEvents first reads the meta API auth; when none is available it
 * logs and returns without making a request. Otherwise startApiCall picks a helper that matches
 * the auth variant, and that helper supplies the URL, body and headers for one POST. On any
 * non-success, the batch is joined with the analytics separator and saved through
 * AnalyticsManagerConfig.
 */
package com.valdano.intent.sdk.network.apiHelpers.apis.event

import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.PhonePeInternal
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.network.APIManagerFactory
import com.valdano.intent.sdk.network.MetaApiAuth
import com.valdano.intent.sdk.sharedPrefConfig.AnalyticsManagerConfig

object EventApi {

    private const val TAG = "EventApi"

    suspend fun sendEvents(objectFactory: ObjectFactory, events: Array<String>) {
        val metaApiAuth = PhonePeInternal.getMetaApiAuth()

        if (metaApiAuth == null) {
            SdkLogger.i(TAG, "cannot send events")
            return
        }

        startApiCall(objectFactory, metaApiAuth, events)
    }

    private suspend fun startApiCall(
        objectFactory: ObjectFactory,
        apiAuth: MetaApiAuth,
        events: Array<String>
    ) {
        // This when has no else branch and matches on the two MetaApiAuth variants, so adding a
        // new variant requires a helper here or the code stops compiling.
        val eventApiHelper = when (apiAuth) {
            is MetaApiAuth.PrimerTokenAuth -> EventApiHelperTokenAuthImpl(apiAuth, events, objectFactory)
            is MetaApiAuth.SdkChecksumAuth -> EventApiHelperChecksumAuthImpl(apiAuth, events, objectFactory)
        }

        val apiManager = APIManagerFactory.get(objectFactory)

        // For checksum auth this resolves to the API base URL followed by
        // "/apis/pg-ingestion/apis/sdk/v3/event", because the helper keeps the interface's default
        // getBaseUrl.
        val url = "${eventApiHelper.getBaseUrl(objectFactory)}${eventApiHelper.getApiEndpoint()}"
        val payload = eventApiHelper.getPayloadString()
        val headers = eventApiHelper.getHeaders()

        val response = apiManager.makePostRequest(endPoint = url, body = payload, headers = headers)
        // Comparing with true treats a null response the same as isSuccess being false, so both
        // paths save the batch back.
        if (response?.isSuccess == true) {
            SdkLogger.i(TAG, "events ingested")
        } else {
            SdkLogger.i(TAG, "Failed to inject event")
            // save the events back in local disk
            saveEventsBack(objectFactory, events)

        }
    }

    private fun saveEventsBack(objectFactory: ObjectFactory, events: Array<String>) {
        // The whole batch is joined into one separator-delimited string and passed to saveEvent as
        // a single call.
        objectFactory.get(AnalyticsManagerConfig::class.java).saveEvent(events.joinToString(AnalyticsManagerConfig.EVENT_SEPARATOR))
    }
}

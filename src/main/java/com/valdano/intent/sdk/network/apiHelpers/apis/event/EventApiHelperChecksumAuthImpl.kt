/*
 * Builds the event upload request for checksum auth. At construction, each event string is parsed
 * into an Event and re-serialized. The resulting list is placed into an EventsPayload together
 * with the SDK context, and the JSON is Base64-encoded once into base64Payload. getPayloadString
 * wraps that string as a "request" field, and getHeaders signs the same string, so the body and
 * the checksum header are derived from identical text.
 */
package com.valdano.intent.sdk.network.apiHelpers.apis.event

import android.util.Base64
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.models.Event
import com.valdano.intent.sdk.models.EventsPayload
import com.valdano.intent.sdk.models.SDKContext
import com.valdano.intent.sdk.network.MetaApiAuth
import com.valdano.intent.sdk.utils.Constants
import com.valdano.intent.sdk.utils.Utils
import org.json.JSONObject
import java.nio.charset.Charset

internal class EventApiHelperChecksumAuthImpl(
    private val apiAuth: MetaApiAuth.SdkChecksumAuth,
    private val events: Array<String>,
    private val objectFactory: ObjectFactory
                                             ) : EventApiHelper {

    /**
     * Assigned by prepareBase64Payload during init, so it is always set before either getter can
     * run.
     */
    private lateinit var base64Payload: String

    // payload is built once so that the checksum header matches the sent body
    init {
        prepareBase64Payload()
    }

    override fun getApiEndpoint() = "/apis/sdk/v3/event"

    override suspend fun getPayloadString(): String {
        val blob = JSONObject()
        blob.put("request", base64Payload)
        return blob.toString()
    }

    override suspend fun getHeaders(): Map<String, String> {
        return LinkedHashMap<String, String>().apply {
            // The checksum covers the endpoint path and base64Payload, not the wrapped JSON body;
            // LinkedHashMap keeps the checksum header ahead of X-APP-ID.
            put(Constants.GenericConstants.SDK_CHECKSUM, Utils.getCheckSum(objectFactory, getApiEndpoint(), base64Payload))
            put("X-APP-ID", apiAuth.appId)
        }
    }

    private fun prepareBase64Payload():String {
        // List.toString joins its elements with ", " inside brackets, and each JSONObject renders
        // as compact JSON, so two events yield text like "[{...}, {...}]" stored as a string.
        val eventsString = events.map { Event.getEventFromJsonString(objectFactory, it).toJsonObject()}.toString()

        val eventsPayload = objectFactory.get(EventsPayload::class.java)
        eventsPayload.events = eventsString
        eventsPayload.sdkContext = objectFactory.get(SDKContext::class.java)
        val payloadString = eventsPayload.toJsonString().replace("\n", "")

        // NO_WRAP keeps the encoded text on a single line, so the same string can sit in the JSON
        // body and feed the checksum without embedded line breaks.
        base64Payload =
            Base64.encodeToString(
            payloadString.toByteArray(
                Charset.forName("UTF-8")),
            Base64.NO_WRAP
                                 )

        return base64Payload
    }
}

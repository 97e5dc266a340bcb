/*
 * Builds the parts of a token-authenticated batch event request: one Authorization header carrying
 * the token unchanged, a fixed endpoint path, and a JSON body. For the body, each raw event string
 * is parsed into an Event and turned back into JSON. The resulting list and the SDK context are
 * then set on an EventsPayload taken from the object factory.
 */
package com.valdano.intent.sdk.network.apiHelpers.apis.event

import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.models.Event
import com.valdano.intent.sdk.models.EventsPayload
import com.valdano.intent.sdk.models.SDKContext
import com.valdano.intent.sdk.network.MetaApiAuth

internal class EventApiHelperTokenAuthImpl(
    private val apiAuth: MetaApiAuth.PrimerTokenAuth,
    private val events: Array<String>,
    private val objectFactory: ObjectFactory
) : EventApiHelper {

    override suspend fun getHeaders(): Map<String, String> {
        return mutableMapOf(
            "Authorization" to apiAuth.token
        )
    }

    override fun getApiEndpoint(): String {
        return "/client/v1/events/batch"

    }

    override suspend fun getPayloadString(): String {
        // The list's toString joins each element's text as "[a, b]", so the payload's events field
        // receives array text, not an array object.
        val eventsString: String = events.map {
            (Event.getEventFromJsonString(objectFactory, it)).toJsonObject()
        }.toString()

        val sdkContext = objectFactory.get(SDKContext::class.java)

        // Newlines are removed from the final JSON text so the body is sent as one line.
        return objectFactory.get(EventsPayload::class.java)
            .apply {
                this.events = eventsString
                this.sdkContext = sdkContext
            }.toJsonString().replace("\n", "")
    }

}

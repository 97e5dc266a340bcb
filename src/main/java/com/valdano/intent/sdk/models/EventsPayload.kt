package com.valdano.intent.sdk.models

/**
 * Body of the events API: the batched events as one JSON array text, and the SDK context.
 */
internal class EventsPayload : DefaultJsonImpl() {

    var events: String
        get() = this[KEY_EVENTS] as String? ?: ""
        set(value) {
            put(KEY_EVENTS, value)
        }

    var sdkContext: SDKContext? = null
        set(value) {
            field = value
            put(KEY_SDK_CONTEXT, value?.toJsonObject())
        }

    private companion object {
        private const val KEY_EVENTS = "events"
        private const val KEY_SDK_CONTEXT = "sdkContext"
    }
}

package com.valdano.intent.sdk.network.models.getInstruments

import com.valdano.intent.sdk.models.DefaultJsonImpl
import com.valdano.intent.sdk.models.SDKContext

@Suppress("ClassOnlyUsedForSerialization")
internal class GetInstrumentsRequest : DefaultJsonImpl() {

    /**
     * Set before reading; the getter casts to a non-null String.
     */
    var mappingId: String
        get() = this["mappingId"] as String
        set(value) {
            put("mappingId", value)
        }

    var flowId: String
        get() = this["flowId"] as String
        set(value) {
            put("flowId", value)
        }

    var sdkContext: SDKContext? = null
        set(value) {
            field = value
            // Stored in its JSON object form; reads return the object that was set.
            put("sdkContext", value?.toJsonObject())
        }
}

/*
 * Builds the JSON request for fetching instruments. The mappingId and flowId values live only in
 * the JSON map and are read back with non-null casts. The sdkContext is also kept in a backing
 * field next to its JSON form.
 */
package com.valdano.intent.sdk.network.models.getInstruments

import com.valdano.intent.sdk.models.DefaultJsonImpl
import com.valdano.intent.sdk.models.SDKContext
import com.valdano.intent.sdk.network.models.Common

@Suppress("ClassOnlyUsedForSerialization")
internal class GetInstrumentsRequest : DefaultJsonImpl() {

    /**
     * A read before the first set casts a missing value to a non-null String and throws, so set
     * both ids before reading them.
     */
    var mappingId: String
        get() = this[Common.MAPPING_ID] as String
        set(value) {
            put(Common.MAPPING_ID, value)
        }

    var flowId: String
        get() = this[Common.FLOW_ID] as String
        set(value) {
            put(Common.FLOW_ID, value)
        }

    var sdkContext: SDKContext? = null
        set(value) {
            field = value
            // Stored in its JSON object form; reads return the object that was set.
            put(Common.SDK_CONTEXT, value?.toJsonObject())
        }
}

/*
 * Holds JSON key names shared by request models such as GetInstrumentsRequest.
 */
package com.valdano.intent.sdk.network.models

internal object Common {
    const val MAPPING_ID = "mappingId"
    const val FLOW_ID = "flowId"
    const val SDK_CONTEXT = "sdkContext"
}

package com.valdano.intent.sdk.network.models

/**
 * These strings match the literal keys in GetInstrumentsRequest; keep both in step.
 */
internal object Common {
    const val MAPPING_ID = "mappingId"
    const val FLOW_ID = "flowId"
    const val SDK_CONTEXT = "sdkContext"
}

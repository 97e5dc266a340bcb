/*
 * Bundles an optional response, screen data and error, each independently nullable, visible only
 * within this module.
 */
package com.valdano.intent.sdk.network.models

internal data class B2BPGResponseWrapper(
    val b2BPGResponse: B2BPGResponse? = null,
    val screenData: B2BPGScreenData? = null,
    val error: B2BPGError? = null
)

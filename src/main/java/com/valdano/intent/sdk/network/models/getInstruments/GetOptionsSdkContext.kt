/*
 * Holds a version code and a flow id as an immutable value with data-class equality and copy.
 */
package com.valdano.intent.sdk.network.models.getInstruments

@SuppressWarnings("ConstructorParameterNaming")
internal data class GetOptionsSdkContext(
    val ppVersionCode: Long,
    val flowId: String,
)

/*
 * Declares a request body type that adds nothing to the base APIRequest.
 */
package com.valdano.intent.sdk.network.models

@Suppress("ClassOnlyUsedForSerialization")
internal class B2BPGApiRequest : APIRequest()

/*
 * Declares a request body type that adds nothing to the base APIRequest.
 */
package com.valdano.intent.sdk.network.models

internal class DebitInitRequest : APIRequest()

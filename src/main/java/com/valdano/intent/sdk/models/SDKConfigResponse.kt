/*
 * Empty subclass that adds no members and inherits everything from its base response type.
 */
package com.valdano.intent.sdk.models

class SDKConfigResponse : PhonePeAPIResponse() {
}

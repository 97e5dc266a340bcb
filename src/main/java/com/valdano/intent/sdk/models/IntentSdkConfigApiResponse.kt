/*
 * Gives the config API response the shared code, message and data accessors.
 */
package com.valdano.intent.sdk.models

class IntentSdkConfigApiResponse : PhonePeAPIResponse()

/*
 * Provides the base JSON request body that the request subclasses reuse. The data string and the
 * two context objects are stored under fixed top-level keys, and the contexts are stored in their
 * JSON object form.
 */
package com.valdano.intent.sdk.network.models

import com.valdano.intent.sdk.models.DefaultJsonImpl
import com.valdano.intent.sdk.models.SDKContext

private const val KEY_REQUEST = "request"
private const val KEY_SDK_CONTEXT = "sdkContext"
private const val KEY_PHONEPE_CONTEXT = "phonePeContext"

/**
 * Base JSON request; each setter adds its part only when the value is non-null.
 */
@Suppress("ClassOnlyUsedForSerialization")
internal open class APIRequest : DefaultJsonImpl() {

    fun setSdkContext(sdkContext: SDKContext?) {
        sdkContext?.let { sdkContextNotNull ->
            put(KEY_SDK_CONTEXT, sdkContextNotNull.toJsonObject())
        }
    }

    fun setPhonePeContext(phonePeContext: PhonePeContext?) {
        phonePeContext?.let { phonePeContextNotNull ->
            put(KEY_PHONEPE_CONTEXT, phonePeContextNotNull.toJsonObject())
        }
    }

    /**
     * The data is stored as plain text under the "request" key and is not parsed into JSON.
     */
    fun setData(data: String?) {
        data?.let { dataNotNull ->
            put(KEY_REQUEST, dataNotNull)
        }
    }
}

package com.valdano.intent.sdk.api

import java.util.HashMap

/**
 * It is a class that provides an easy way to build the [B2BPGRequest].
 * It uses the Builder pattern
 */

class B2BPGRequestBuilder {
    /**
     * Each setter stores its value in this one Builder. Calling build() again gives a new request
     * from the current values.
     */
    private val builder: B2BPGRequest.Builder = B2BPGRequest.Builder()

    fun setChecksum(checksum: String): B2BPGRequestBuilder {
        builder.checksum(checksum)
        return this
    }

    fun setData(data: String): B2BPGRequestBuilder {
        builder.data(data)
        return this
    }

    fun setUrl(apiUrl: String): B2BPGRequestBuilder {
        builder.apiUrl(apiUrl)
        return this
    }

    fun callbackUrl(callbackUrl: String): B2BPGRequestBuilder {
        builder.callbackUrl(callbackUrl)
        return this
    }

    fun setHeaders(headers: HashMap<String, String>): B2BPGRequestBuilder {
        builder.headers(headers)
        return this
    }

    /**
     * Each call decodes the data again and sends another request-created analytics event.
     */
    fun build(): B2BPGRequest = builder.build()
}

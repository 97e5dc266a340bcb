/*
 * Holds a parcelable payment request whose fields are filled through the nested Builder. build()
 * passes the builder's fields to the private constructor and merges any caller headers. It then
 * Base64-decodes the data to cache it and send an analytics event. Reading headersMap writes the
 * current checksum into the headers under X-VERIFY, so the map reflects the checksum at the moment
 * it is read.
 */
package com.valdano.intent.sdk.api

import android.os.Parcelable
import android.util.Base64
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.utils.B2BAnalyticsHelper
import com.valdano.intent.sdk.utils.Utils
import kotlinx.parcelize.Parcelize

@Parcelize
class B2BPGRequest private constructor(
    var data: String? = null,
    var apiUrl: String? = null,
    var callbackUrl: String? = null,
    var checksum: String? = null,
    val headers: MutableMap<String, String?> = HashMap()
) : Parcelable {

    val headersMap: MutableMap<String, String?>
        get() {
            // This changes and returns the request's own headers map, not a copy. X-VERIFY is
            // overwritten on every read, and a null checksum is stored as a null value.
            this.headers["X-VERIFY"] = this.checksum
            return this.headers
        }

    /**
     * Checksum is left out, and the printed headers contain X-VERIFY only after headersMap has
     * been read at least once.
     */
    override fun toString(): String {
        return """data = $data 
 apiUrl = $apiUrl 
 callbackUrl = $callbackUrl 
 headers = $headers"""
    }

    class Builder {

        private val TAG = "b2bPgRequest"
        private var data: String? = null
        private var apiUrl: String? = null
        private var callbackUrl: String? = null
        private var checksum: String? = null
        /**
         * Stays null unless headers() is called. build() copies its entries with putAll, so later
         * changes to the passed map do not reach the built request.
         */
        private var headers: HashMap<String, String>? = null

        fun data(data: String): Builder {
            this.data = data
            return this
        }

        fun apiUrl(apiUrl: String): Builder {
            this.apiUrl = apiUrl
            return this
        }

        fun callbackUrl(callbackUrl: String): Builder {
            this.callbackUrl = callbackUrl
            return this
        }


        fun headers(headers: HashMap<String, String>): Builder {
            this.headers = headers
            return this
        }

        fun checksum(checksum: String): Builder {
            this.checksum = checksum
            return this
        }

        // Builds the request and caches the decoded transaction data for analytics
        fun build(): B2BPGRequest {
            val b2bPgRequest = B2BPGRequest(data, apiUrl, callbackUrl, checksum)
            headers?.let {
                b2bPgRequest.headers.putAll(it)
            }

            // The data is Base64-decoded only to cache it and send an analytics event. The request
            // keeps the encoded form, and data that is unset or not Base64 is only logged.
            try {
                val payloadBytes = Base64.decode(b2bPgRequest.data, Base64.DEFAULT)
                // The decoded bytes are read as UTF-8, which is Kotlin's default for
                // String(ByteArray).
                val payload = String(payloadBytes)
                Utils.cacheB2BMerchantTransactionData(payload)
                B2BAnalyticsHelper.sendTransactionRequestCreatedEvent(payload)
            } catch (e: Exception) {
                SdkLogger.e(TAG, "error while building b2bpg req : ${e.message}", e)
            }

            return b2bPgRequest
        }
    }
}

/*
 * Builds the JSON bodies for the pay and availability APIs and hands them to the APIManager from
 * APIManagerFactory as asynchronous POSTs, so no method here blocks or returns a result. Each
 * request model is taken from the shared ObjectFactory, filled with the merchant data, the SDK
 * context and the context object, and then serialized with toJsonString. The factory given to init
 * is the only state, and every call reads it, so init must run first.
 */
package com.valdano.intent.sdk.network.apiHelpers

import com.valdano.intent.sdk.api.AvailabilityCheckRequest
import com.valdano.intent.sdk.api.B2BPGRequest
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.models.SDKContext
import com.valdano.intent.sdk.network.APIManagerFactory
import com.valdano.intent.sdk.network.INetworkResponseListener
import com.valdano.intent.sdk.network.NetworkConstants
import com.valdano.intent.sdk.network.NetworkUtils
import com.valdano.intent.sdk.network.models.AvailabilityCheckAPIRequest
import com.valdano.intent.sdk.network.models.B2BPGApiRequest
import com.valdano.intent.sdk.network.models.PhonePeContext
import com.valdano.intent.sdk.utils.UtilsKt

/**
 * Listener based API calls; each result reaches the listener on the main thread.
 */
internal class APIHelper : ObjectFactoryInitializationStrategy {

    /**
     * Set only by init; touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var objectFactory: ObjectFactory

    override fun init(
        objectFactory: ObjectFactory,
        initializationBundle: ObjectFactory.InitializationBundle?
    ) {
        this.objectFactory = objectFactory
    }

    /**
     * The factory keeps this helper under its class name, so one instance serves every call made
     * through that factory.
     */
    override fun isCachingAllowed(): Boolean {
        return true
    }

    /**
     * Posts the merchant's base64 data under "request" to the merchant's api url, which is an
     * endpoint path on the environment's PG API (the path the X-VERIFY checksum covers). The
     * request's headers, X-VERIFY included, go with it.
     */
    fun makeB2BPGCall(
        b2BPGRequest: B2BPGRequest?,
        sdkContext: SDKContext?,
        phonePeContext: PhonePeContext?,
        listener: INetworkResponseListener
    ) {
        val apiRequest = objectFactory.get(B2BPGApiRequest::class.java)
        apiRequest.setData(b2BPGRequest?.data)
        apiRequest.setSdkContext(sdkContext)
        apiRequest.setPhonePeContext(phonePeContext)

        // Headers without a value (e.g. X-VERIFY when no checksum was set) are left out.
        val headers: MutableMap<String, String> = LinkedHashMap()
        // A null request contributes no headers, so the POST goes out with an empty map.
        b2BPGRequest?.headersMap?.forEach { (key, value) ->
            if (value != null) headers[key] = value
        }

        // A null request or a null apiUrl passes an empty string as the endpoint path.
        val url = UtilsKt.getRestUrlWithSimulatorSupport(
            objectFactory,
            NetworkConstants.getB2bPgApiSubPath(objectFactory),
            b2BPGRequest?.apiUrl.orEmpty()
        )
        SdkLogger.d(TAG, "making b2b pg call")
        APIManagerFactory.get(objectFactory)
            .asyncPostRequest(url, headers, apiRequest.toJsonString(), listener, false)
    }

    fun isNetworkAvailable(): Boolean {
        return NetworkUtils.isNetworkAvailable(objectFactory)
    }

    fun checkPhonePeAvailability(
        availabilityCheckRequest: AvailabilityCheckRequest,
        sdkContext: SDKContext?,
        phonePeContext: PhonePeContext?,
        listener: INetworkResponseListener
    ) {
        val apiRequest = objectFactory.get(AvailabilityCheckAPIRequest::class.java)
        // toString returns the merchant's data unchanged, so it is sent as given.
        apiRequest.setData(availabilityCheckRequest.toString())
        apiRequest.setSdkContext(sdkContext)
        apiRequest.setPhonePeContext(phonePeContext)

        val url = NetworkConstants.getApiBaseUrl(objectFactory) + AVAILABILITY_CHECK_API_PATH
        SdkLogger.d(TAG, "making availability check call")
        // Unlike the pay call, no headers are sent.
        APIManagerFactory.get(objectFactory)
            .asyncPostRequest(url, LinkedHashMap(), apiRequest.toJsonString(), listener, false)
    }

    companion object {
        private const val TAG = "APIHelper"
        private const val AVAILABILITY_CHECK_API_PATH = "/apis/pg-meta/apis/sdk/v3/availability"
    }
}

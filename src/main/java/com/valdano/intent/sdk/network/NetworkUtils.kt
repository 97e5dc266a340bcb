/*
 * Bridges SDK callers to the network layer: checkAvailability gets an APIHelper from the object
 * factory and passes it the request and two optional contexts. It then turns the raw string
 * response into the internal availability callback. Two helpers check device connectivity and fill
 * a caller's header map with device-derived and fixed SDK headers.
 */
package com.valdano.intent.sdk.network

import android.content.Context
import android.net.ConnectivityManager
import com.valdano.intent.sdk.BuildConfig
import com.valdano.intent.sdk.api.AvailabilityCheckRequest
import com.valdano.intent.sdk.api.CheckPhonePeAvailabilityInternalCallback
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.PhonePeInternal
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.models.AbstractJson
import com.valdano.intent.sdk.models.AvailabilityCheckResponse
import com.valdano.intent.sdk.models.SDKContext
import com.valdano.intent.sdk.network.apiHelpers.APIHelper
import com.valdano.intent.sdk.network.models.PhonePeContext
import com.valdano.intent.sdk.utils.Constants
import com.valdano.intent.sdk.utils.DeviceInfoProvider

object NetworkUtils {
    @JvmStatic
    fun checkAvailability(
        availabilityCheckRequest: AvailabilityCheckRequest,
        callback: CheckPhonePeAvailabilityInternalCallback
    ) {
        // The helper is looked up on every call, so the SDK object factory must already be set up.
        // The two contexts passed next may be null if their lookup fails.
        PhonePeInternal.getObjectFactory().get(
            APIHelper::class.java
        ).checkPhonePeAvailability(
            availabilityCheckRequest,
            getSDKContext(),
            getPhonePeContext(),
            object : INetworkResponseListener {
                // Runs with the raw body string, which is logged in full before parsing.
                override fun onSuccess(response: String) {
                    SdkLogger.d(
                        "checkAvailability",
                        "onSuccess $response"
                    )

                    // Yields null when the body cannot be parsed into AvailabilityCheckResponse.
                    // That, like a response whose success flag is not set, is reported as a failure.
                    val availabilityCheckResponse: AvailabilityCheckResponse? = AbstractJson.fromJsonString(
                        response,
                        PhonePeInternal.getObjectFactory(),
                        AvailabilityCheckResponse::class.java
                    )

                    if (availabilityCheckResponse != null && availabilityCheckResponse.isSuccess()) {
                        SdkLogger.d(
                            "checkAvailability",
                            "availabilityCheckResponse isPaymentSupported " + availabilityCheckResponse.isAvailable() + " " + availabilityCheckResponse.getResponseCode()
                        )
                        // Forwards the server's availability flag and response code unchanged. For
                        // example, a parsed body with success set and availability false still
                        // goes to onSuccess, not onFailure.
                        callback.onSuccess(
                            availabilityCheckResponse.isAvailable(),
                            availabilityCheckResponse.getResponseCode()
                        )
                    } else {
                        callback.onFailure(false, Constants.ErrorCodes.ERROR_API_CALL_FAILED)
                    }
                }

                // The incoming responseCode and error text are only logged, not passed on. The
                // caller always sees availability false with ERROR_API_CALL_FAILED, the same
                // result as an unparseable body.
                override fun onFailure(
                    responseCode: Int,
                    error: String
                ) {
                    SdkLogger.d(
                        "checkAvailability",
                        "onFailure $error"
                    )
                    callback.onFailure(false, Constants.ErrorCodes.ERROR_API_CALL_FAILED)
                }
            }
        )
    }

    /**
     * Reads the active network through ConnectivityManager from the factory's application context.
     * Returns false when no network is active, and true while a connection is still being set up,
     * so true does not prove a usable link.
     */
    fun isNetworkAvailable(objectFactory: ObjectFactory): Boolean {
        val connectivityManager = objectFactory.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        val networkInfo = connectivityManager.activeNetworkInfo
        @Suppress("DEPRECATION")
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    /**
     * Returns null instead of throwing when the factory raises PhonePeInitException, letting
     * checkAvailability go ahead without this context; getPhonePeContext below follows the same
     * rule.
     */
    private fun getSDKContext(): SDKContext? {
        try {
            return PhonePeInternal.getObjectFactory().get(
                SDKContext::class.java
            )
        } catch (exception: PhonePeInitException) {
            return null
        }
    }

    private fun getPhonePeContext(): PhonePeContext? {
        try {
            return PhonePeInternal.getObjectFactory().get(
                PhonePeContext::class.java
            )
        } catch (exception: PhonePeInitException) {
            return null
        }
    }

    /**
     * Adds the common SDK headers to the request
     */
    @JvmStatic
    fun addCommonHeaders(objectFactory: ObjectFactory?, headers: MutableMap<String, String>) {
        // Device headers are added only when both the factory and its DeviceInfoProvider are
        // non-null. The OS version is written under two keys.
        objectFactory?.get(DeviceInfoProvider::class.java)?.let {
            headers["X-APP-VERSION"] = it.appVersion
            headers["X-OS-VERSION"] = it.osVersion
            headers["X-DEVICE-MODEL"] = it.model
            headers["X-DEVICE-MANUFACTURER"] = it.manufacturer
            headers["X-MERCHANT-APP-ID"] = it.packageName
            headers["X-SOURCE-PLATFORM-VERSION"] = it.osVersion
            headers["X-SDK-SESSION-ID"] = objectFactory.sessionId
        }


        // These fixed headers are always written after the device ones, and they replace any
        // entries the caller already put under the same keys.
        headers["Content-Type"] = "application/json"
        headers["X-CHANNEL-ID"] = "phonepe_android_sdk"
        headers["X-SOURCE-VERSION"] = BuildConfig.SDK_VERSION
        headers["X-SOURCE"] = "sdk"
        headers["X-SOURCE-PLATFORM"] = "android"
    }
}

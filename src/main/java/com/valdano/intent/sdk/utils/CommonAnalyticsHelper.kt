/*
 * Builds string key/value payloads for a fixed set of SDK analytics events and passes each one to
 * EventUtils.sendEvent under a private event-name constant. The methods keep no state. Nullable
 * strings become empty through orEmpty, and enum arguments are reported by their name. Optional
 * extra maps are merged after the fixed keys, so a caller key equal to a fixed key replaces its
 * value. Events with nothing to report pass null as the payload.
 */
package com.valdano.intent.sdk.utils

import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationMethod

object CommonAnalyticsHelper {

    private const val APP_RESULT = "APP_RESULT"
    private const val SDK_EVENTS_FLUSHED = "SDK_EVENTS_FLUSHED"
    private const val APP_NOT_INSTALLED = "APP_NOT_INSTALLED"
    private const val APP_COMM_STARTED = "APP_COMM_STARTED"
    private const val SDK_EXCEPTION = "SDK_EXCEPTION"
    private const val SDK_ERROR = "SDK_ERROR"
    private const val SDK_API_CALLED = "SDK_API_CALLED"
    private const val SDK_MERCHANT_CALLBACK_SENT = "SDK_MERCHANT_CALLBACK_SENT"
    private const val PHONEPE_APP_LAUNCHED = "PHONEPE_APP_LAUNCHED"
    private const val PHONEPE_APP_RETURNED_RESULT = "PHONEPE_APP_RETURNED_RESULT"

    // data props
    private const val SDK_EXCEPTION_TYPE = "sdkExceptionType"
    private const val SDK_API_NAME = "sdkApiName"
    private const val MERCHANT_CALLBACK_NAME = "merchantCallbackName"

    /**
     * JvmStatic lets Java call this as CommonAnalyticsHelper.sendAppResultEvent; the methods
     * without it must be reached through INSTANCE from Java.
     */
    @JvmStatic
    fun sendAppResultEvent(result: String?) {
        // A null result is sent as an empty string, so the payload still holds the RESULT key.
        val data = mapOf(Constants.EventConstants.RESULT to result.orEmpty())
        EventUtils.sendEvent(APP_RESULT, data)
    }

    fun sendEventsFlushedEvent() {
        EventUtils.sendEvent(SDK_EVENTS_FLUSHED, null)
    }

    fun sendAppCommunicationStartedEvent(
        method: AppCommunicationMethod
    ) {
        // Only the method's methodName goes into the payload, not the method object itself.
        val data = mapOf(Constants.EventConstants.EVENT_BODY_REQUEST to method.methodName)
        EventUtils.sendEvent(APP_COMM_STARTED, data)
    }

    @JvmStatic
    fun sendAppNotInstalledEvent() {
        EventUtils.sendEvent(APP_NOT_INSTALLED, null)
    }

    fun sendSdkExceptionEvent(
        sdkExceptionType: Constants.SdkExceptionType
    ) {
        val data = mapOf(SDK_EXCEPTION_TYPE to sdkExceptionType.name)
        EventUtils.sendEvent(SDK_EXCEPTION, data)
    }

    @JvmStatic
    fun sendSdkErrorEvent(error: String?) {
        val data = mapOf(Constants.EventConstants.ERROR to error.orEmpty())
        EventUtils.sendEvent(SDK_ERROR, data)
    }

    @JvmStatic
    fun sendSdkApiCalledEvent(sdkApiName: Constants.SdkApiName, extraData: Map<String, String>? = null) {
        val data = mutableMapOf(SDK_API_NAME to sdkApiName.name)
        // Null and empty extraData both skip the merge. For example, extraData of "flow" to "x"
        // yields a two-entry payload: the api name plus flow.
        if (extraData?.isNotEmpty() == true)
            data.putAll(extraData)
        EventUtils.sendEvent(SDK_API_CALLED, data)
    }

    fun sendMerchantCallbackSentEvent(
        merchantCallbackName: Constants.MerchantCallbackName,
        extraData: Map<String, String>? = null
    ) {
        val data = mutableMapOf(MERCHANT_CALLBACK_NAME to merchantCallbackName.name)
        if (extraData?.isNotEmpty() == true)
            data.putAll(extraData)
        EventUtils.sendEvent(SDK_MERCHANT_CALLBACK_SENT, data)
    }

    fun sendPhonePeAppLaunchedEvent(
        intentUrl: String?,
        intentHost: String?,
        intentSchema: String?,
        extraData: Map<String, String>? = null
    ) {
        val data: MutableMap<String, String> = mutableMapOf(
            Constants.EventConstants.URI to intentUrl.orEmpty(),
            Constants.EventConstants.HOST to intentHost.orEmpty(),
            Constants.EventConstants.SCHEMA to intentSchema.orEmpty()
        )
        // An empty map here goes straight to putAll, which adds nothing, so the result matches the
        // emptiness check used in the other methods.
        extraData?.let { data.putAll(it) }
        EventUtils.sendEvent(PHONEPE_APP_LAUNCHED, data)
    }

    fun sendPhonePeAppReturnedResultEvent(resultCode: Int, resultData: String?) {
        // The result code is turned into decimal text because the payload map holds only strings;
        // for example, -1 becomes "-1".
        val data: MutableMap<String, String> = mutableMapOf(
            Constants.EventConstants.RESULT_CODE_STR to resultCode.toString(),
            Constants.EventConstants.RESULT_DATA to resultData.orEmpty()
        )
        EventUtils.sendEvent(PHONEPE_APP_RETURNED_RESULT, data)
    }
}

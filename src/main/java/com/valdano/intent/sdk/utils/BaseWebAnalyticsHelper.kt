/*
 * Sends the analytics events for the bridge calls: listing UPI apps, invoking an app intent,
 * returning a result to the web side, and generic bridge start and callback events. Each method
 * maps its arguments to string keys, turning null strings into empty strings, and passes the map
 * with a fixed event name to EventUtils.sendEvent; the empty web intent data event carries no map.
 * No state is kept between calls.
 */
package com.valdano.intent.sdk.utils

internal object BaseWebAnalyticsHelper {
    private const val BRIDGE_GET_UPI_APPS_STARTED = "BRIDGE_GET_UPI_APPS_STARTED"
    private const val BRIDGE_GET_UPI_APPS_RESPONSE_RETURNED =
        "BRIDGE_GET_UPI_APPS_RESPONSE_RETURNED"
    private const val BRIDGE_INVOKE_APP_INTENT_STARTED = "BRIDGE_INVOKE_APP_INTENT_STARTED"
    private const val BRIDGE_INVOKE_APP_INTENT_RESPONSE_RETURNED =
        "BRIDGE_INVOKE_APP_INTENT_RESPONSE_RETURNED"
    private const val WEB_INTENT_DATA_EMPTY = "WEB_INTENT_DATA_EMPTY"
    private const val CALLBACK_RETURNED_TO_WEB_FROM_ACTIVITY_RESULT =
        "CALLBACK_RETURNED_TO_WEB_FROM_ACTIVITY_RESULT"
    private const val BRIDGE_CALLBACK_SENT = "BRIDGE_CALLBACK_SENT"
    private const val BRIDGE_START = "BRIDGE_START"
    /**
     * The context arguments below use the literal key "context" rather than a constant.
     */
    private const val CALLBACK = "callback"

    /**
     * Public so B2BAnalyticsHelper can reuse the same response key.
     */
    const val RESPONSE = "response"

    fun sendGetAllUPIAppsStarted(context: String?, callback: String?) {
        val data = mapOf<String, Any?>(
            "context" to (context ?: ""),
            CALLBACK to (callback ?: ""),
        )
        EventUtils.sendEvent(BRIDGE_GET_UPI_APPS_STARTED, data)
    }

    fun sendInvokeAppIntentStarted(data: String?, context: String?, callback: String?) {
        // The request body key holds the data argument, so a null payload is still sent, as an
        // empty string.
        val eventData = mapOf<String, Any?>(
            Constants.EventConstants.EVENT_BODY_REQUEST to (data ?: ""),
            "context" to (context ?: ""),
            CALLBACK to (callback ?: ""),
        )
        EventUtils.sendEvent(BRIDGE_INVOKE_APP_INTENT_STARTED, eventData)
    }

    fun sendUPIAppsResponseReturned(result: String, response: String?) {
        // The result is non-null and passed as given; only the response is defaulted to an empty
        // string.
        val data = mapOf<String, Any?>(
            Constants.EventConstants.RESULT to result,
            RESPONSE to (response ?: ""),
        )
        EventUtils.sendEvent(BRIDGE_GET_UPI_APPS_RESPONSE_RETURNED, data)
    }

    /**
     * JvmStatic lets Java code call this as a static method on the class instead of through
     * INSTANCE.
     */
    @JvmStatic
    fun sendInvokeAppIntentResponseReturned(status: String, response: String?) {
        val data = mapOf<String, Any?>(
            Constants.EventConstants.RESULT to status,
            RESPONSE to (response ?: ""),
        )
        EventUtils.sendEvent(BRIDGE_INVOKE_APP_INTENT_RESPONSE_RETURNED, data)
    }

    @JvmStatic
    fun sendWebIntentDataEmpty() {
        EventUtils.sendEvent(WEB_INTENT_DATA_EMPTY, null)
    }

    @JvmStatic
    fun sendCallbackReturnedToWebFromActivityResult(
        data: String?,
        context: String?,
        callback: String?
    ) {
        // Same three fields as the invoke-intent start event, under a different event name.
        val eventData = mapOf<String, Any?>(
            Constants.EventConstants.EVENT_BODY_REQUEST to (data ?: ""),
            "context" to (context ?: ""),
            CALLBACK to (callback ?: ""),
        )
        EventUtils.sendEvent(CALLBACK_RETURNED_TO_WEB_FROM_ACTIVITY_RESULT, eventData)
    }

    fun sendBridgeStart(bridgeName: String, data: String?) {
        val eventData = mapOf<String, Any?>(
            Constants.EventConstants.BRIDGE_NAME to bridgeName,
            Constants.EventConstants.EVENT_BODY_REQUEST to (data ?: ""),
        )
        EventUtils.sendEvent(BRIDGE_START, eventData)
    }

    fun sendBridgeCallbackSuccess(bridgeName: String, data: String?) {
        // Success and failure share BRIDGE_CALLBACK_SENT and differ only in the status value and
        // what fills the result field.
        val eventData = mapOf<String, Any?>(
            Constants.EventConstants.STATUS to Constants.GenericConstants.SUCCESS,
            Constants.EventConstants.BRIDGE_NAME to bridgeName,
            Constants.EventConstants.RESULT to (data ?: ""),
        )
        EventUtils.sendEvent(BRIDGE_CALLBACK_SENT, eventData)
    }

    fun sendBridgeCallbackWithFailure(bridgeName: String, localizedMessage: String?) {
        // The result field carries the error message here, empty when the message is null.
        val eventData = mapOf<String, Any?>(
            Constants.EventConstants.STATUS to Constants.GenericConstants.FAILURE,
            Constants.EventConstants.BRIDGE_NAME to bridgeName,
            Constants.EventConstants.RESULT to (localizedMessage ?: ""),
        )
        EventUtils.sendEvent(BRIDGE_CALLBACK_SENT, eventData)
    }
}

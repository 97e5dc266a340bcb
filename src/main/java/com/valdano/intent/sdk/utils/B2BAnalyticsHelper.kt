/*
 * Builds the analytics events for the payment flow: request creation, the API call, handing off to
 * a UPI app or a web view, their results, and the result returned to the merchant. Each method
 * packs its arguments into a string-keyed map, or passes null when there is nothing to add, and
 * hands it with a fixed event name to EventUtils.sendEvent. The object keeps no state, so the
 * calls may come in any order.
 */
package com.valdano.intent.sdk.utils

import android.content.Intent

internal object B2BAnalyticsHelper {
    private const val B2B_PG_TRANSACTION_REQUEST_CREATED = "B2B_PG_TRANSACTION_REQUEST_CREATED"
    private const val B2B_PG_API_CALL_STARTED = "B2B_PG_API_CALL_STARTED"
    private const val B2B_PG_API_CALL_SUCCESS = "B2B_PG_API_CALL_SUCCESS"
    private const val B2B_PG_API_CALL_FAILED = "B2B_PG_API_CALL_FAILED"
    private const val B2B_PG_MERCHANT_RESULT_SENT = "B2B_PG_MERCHANT_RESULT_SENT"
    private const val B2B_PG_HANDLE_COLLECT = "B2B_PG_HANDLE_COLLECT"
    private const val B2B_PG_OPEN_APP_FOR_INTENT_STARTED = "B2B_PG_OPEN_APP_FOR_INTENT_STARTED"
    private const val B2B_PG_OPEN_APP_FOR_INTENT_FAILED = "B2B_PG_OPEN_APP_FOR_INTENT_FAILED"
    private const val B2B_PG_OPEN_APP_FOR_INTENT_SUCCESS = "B2B_PG_OPEN_APP_FOR_INTENT_SUCCESS"
    private const val B2B_PG_UPI_APP_RETURNED_RESULT = "B2B_PG_UPI_APP_RETURNED_RESULT"
    private const val B2B_PG_WEBVIEW_OPENING_STARTED = "B2B_PG_WEBVIEW_OPENING_STARTED"
    private const val B2B_PG_WEB_VIEW_RESULT = "B2B_PG_WEB_VIEW_RESULT"

    private const val RESPONSE_CODE = "responseCode"
    private const val ERROR = "error"
    private const val RESULT_CODE = "resultCode"
    private const val INTENT_EXTRAS = "intentExtras"
    private const val IS_USER_CANCELLED = "isUserCancelled"
    private const val URL = "url"
    private const val TARGET_PACKAGE_NAME = "targetPackageName"
    private const val FAILURE_REASON = "failureReason"
    private const val WEB_VIEW_RESULT = "webViewResult"

    /**
     * Public, unlike the other keys, so other code can use the same names; nothing in this object
     * reads them.
     */
    const val MERCHANT_TRANSACTION_ID = "merchantTransactionId"
    const val MERCHANT_USER_ID = "merchantUserId"
    private const val MERCHANT_APP_ID = "merchantAppId"

    fun sendTransactionRequestCreatedEvent(requestBody: String) {
        val data = mapOf<String, Any?>(Constants.EventConstants.MERCHANT_API_REQUEST_BODY to requestBody)
        EventUtils.sendEvent(B2B_PG_TRANSACTION_REQUEST_CREATED, data)
    }

    fun sendApiCalledEvent() {
        // Null data sends the event name alone; the start, success and collect events carry no
        // fields.
        EventUtils.sendEvent(B2B_PG_API_CALL_STARTED, null)
    }

    fun sendApiSuccessEvent() {
        EventUtils.sendEvent(B2B_PG_API_CALL_SUCCESS, null)
    }

    fun sendApiFailureEvent(responseCode: String, error: String) {
        val data = mapOf<String, Any?>(
            RESPONSE_CODE to responseCode,
            ERROR to error,
        )
        EventUtils.sendEvent(B2B_PG_API_CALL_FAILED, data)
    }

    fun sendMerchantResultSentEvent(resultCode: Int, intent: Intent) {
        // Bundle.toString text of the extras, or an empty string when the intent has none.
        val intentExtras: String = intent.extras?.toString() ?: ""
        // The result code is stored as text, so an activity result of -1 is sent as "-1".
        val data = mapOf<String, Any?>(
            RESULT_CODE to resultCode.toString(),
            INTENT_EXTRAS to intentExtras,
        )
        EventUtils.sendEvent(B2B_PG_MERCHANT_RESULT_SENT, data)
    }

    fun sendHandleCollectEvent() {
        EventUtils.sendEvent(B2B_PG_HANDLE_COLLECT, null)
    }

    fun sendOpenAppForIntentSuccessEvent(
        uri: String?,
        targetPackageName: String?,
        merchantPackageName: String?
    ) {
        // A null merchant package becomes an empty string, while a null uri or target package
        // stays null in the map.
        val data = mapOf<String, Any?>(
            Constants.EventConstants.URI to uri,
            TARGET_PACKAGE_NAME to targetPackageName,
            MERCHANT_APP_ID to (merchantPackageName ?: ""),
        )
        EventUtils.sendEvent(B2B_PG_OPEN_APP_FOR_INTENT_SUCCESS, data)
    }

    fun sendOpenAppForIntentFailedEvent(
        uri: String?,
        targetPackageName: String?,
        failureReason: String
    ) {
        // Shares the uri and target keys with the success event and adds the reason in place of
        // the merchant id.
        val data = mapOf<String, Any?>(
            Constants.EventConstants.URI to uri,
            TARGET_PACKAGE_NAME to targetPackageName,
            FAILURE_REASON to failureReason,
        )
        EventUtils.sendEvent(B2B_PG_OPEN_APP_FOR_INTENT_FAILED, data)
    }


    fun sendWebViewResultReceivedEvent(result: String?) {
        // The result may be null and is sent as null, not replaced by an empty string.
        val data = mapOf<String, Any?>(
            WEB_VIEW_RESULT to result,
        )
        EventUtils.sendEvent(B2B_PG_WEB_VIEW_RESULT, data)
    }

    fun sendWebViewOpeningStartedEvent(url: String, merchantPackageName: String?) {
        val data = mapOf<String, Any?>(
            URL to url,
            MERCHANT_APP_ID to (merchantPackageName ?: ""),
        )
        EventUtils.sendEvent(B2B_PG_WEBVIEW_OPENING_STARTED, data)
    }

    fun sendUPIAppReturnedResultEvent(
        targetPackageName: String?,
        response: String?,
        userCancelled: Boolean
    ) {
        // The response key comes from BaseWebAnalyticsHelper, and the cancel flag stays a Boolean
        // instead of being turned into text.
        val data = mapOf<String, Any?>(
            BaseWebAnalyticsHelper.RESPONSE to response,
            IS_USER_CANCELLED to userCancelled,
            TARGET_PACKAGE_NAME to targetPackageName,
        )
        EventUtils.sendEvent(B2B_PG_UPI_APP_RETURNED_RESULT, data)
    }
}

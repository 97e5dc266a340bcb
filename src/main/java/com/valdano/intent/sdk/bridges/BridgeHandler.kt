/*
 * Exposes methods that web page script calls through Android's JavascriptInterface and forwards
 * each call to a BridgeCallback supplied at init. Each bridge parses the page's arguments, reports
 * start and result events to BaseWebAnalyticsHelper, and replies through onBridgeCallBack, echoing
 * the page's context and callback strings so the page can match replies. Failures are caught per
 * call and returned as a Base64 JSON error built by createSDKToWebResponse. init must run first:
 * until then bridgeCallback is null, so every reply is dropped, and getAllUPIApps fails on the
 * null objectFactory.
 */
package com.valdano.intent.sdk.bridges

import android.util.Base64
import android.webkit.JavascriptInterface

import com.valdano.intent.sdk.bridges.WebBridgeUtils.createSDKToWebResponse
import com.valdano.intent.sdk.bridges.models.SDKTOWebResponse.GENERIC_EXCEPTION
import com.valdano.intent.sdk.contracts.BridgeCallback
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import com.valdano.intent.sdk.core.PhonePeInternal
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.utils.BaseWebAnalyticsHelper
import com.valdano.intent.sdk.utils.Constants
import com.valdano.intent.sdk.utils.UtilsKt.optJSString

import java.nio.charset.Charset

import org.json.JSONArray
import org.json.JSONObject

/**
 * Handles all the calls from WEB to Native (SDK)
 * via exposed functions
 *
 */
internal class BridgeHandler: ObjectFactoryInitializationStrategy {

    /**
     * Set only in init from the initialization bundle; if the bundle lacks the entry it stays
     * null, and every safe call on it does nothing.
     */
    private var bridgeCallback: BridgeCallback? = null
    private var objectFactory: ObjectFactory? = null

    @JavascriptInterface
    fun onTransactionComplete(paymentResponse: String?) {
        SdkLogger.d(TAG, "onTransactionComplete: paymentResponse = {${paymentResponse}}")
        // The payment response is passed through unchanged, including null.
        bridgeCallback?.onComplete(paymentResponse)
    }

    @JavascriptInterface
    fun getAllUPIApps(context: String?, callback: String?) {
        SdkLogger.i(TAG, "get upi apps bridge called")

        try {
            BaseWebAnalyticsHelper.sendGetAllUPIAppsStarted(context = context, callback = callback)
            val upiApps = JSONArray()
            // A missing factory throws here, so the page receives a GENERIC_EXCEPTION error rather
            // than an empty list.
            PhonePeInternal.getUpiApps(objectFactory ?: throw Exception("objectFactory is null!"))
                .forEach { applicationInfo ->
                    val appInfo = JSONObject()
                    // Each entry looks like {"packageName":…, "appName":…, "appVersion":…}, with
                    // the version converted to a string.
                    appInfo.put(PACKAGE_NAME, applicationInfo.packageName)
                    appInfo.put(APPLICATION_NAME, applicationInfo.applicationName)
                    appInfo.put(APP_VERSION, applicationInfo.version.toString())
                    upiApps.put(appInfo)
                }
            // NO_WRAP keeps the Base64 output free of line breaks, so it reaches the page as one
            // unbroken string.
            val encodedUpiApps = Base64.encodeToString(
                upiApps.toString().toByteArray(Charset.forName("UTF-8")),
                Base64.NO_WRAP
            )
            // On success error and response are null; the page reads only body.
            bridgeCallback?.onBridgeCallBack(
                callback = callback,
                error = null,
                response = null,
                context = context,
                body = encodedUpiApps
            )
            BaseWebAnalyticsHelper.sendUPIAppsResponseReturned(
                result = Constants.GenericConstants.SUCCESS,
                response = encodedUpiApps
            )
        } catch (e: Exception) {
            // The failure text is sent in the response field.
            BaseWebAnalyticsHelper.sendUPIAppsResponseReturned(result = Constants.GenericConstants.FAILURE, response = e.localizedMessage)
            SdkLogger.i(TAG, "error in get all upi apps : " + e.localizedMessage, e)
            bridgeCallback?.onBridgeCallBack(
                callback = callback,
                error = createSDKToWebResponse(GENERIC_EXCEPTION, e.message),
                response = null,
                context = context,
                body = null
            )
        }
    }

    @JavascriptInterface
    fun invokeAppIntent(context: String?, data: String?, callback: String?) {
        SdkLogger.i(TAG, "invoke app intent bridge called")

        try {
            // intentUrl is required: if it is absent, getString throws and the catch sends the
            // error. targetPackageName is optional.
            val dataObject = JSONObject(data)
            val intentUrl = dataObject.getString(INTENT_URL)
            val targetPackageName = dataObject.optJSString(TARGET_PACKAGE_NAME)

            // The start event is sent only after parsing succeeds, so malformed data produces only
            // the failure event.
            BaseWebAnalyticsHelper.sendInvokeAppIntentStarted(data, context, callback)
            // Nothing is replied here; the callback receives the callback string and is
            // responsible for answering the page.
            bridgeCallback?.invokeAppIntent(
                context = context,
                intentUrl = intentUrl,
                targetAppPackageName = targetPackageName,
                callback = callback
            )
        } catch (e: Exception) {
            BaseWebAnalyticsHelper.sendInvokeAppIntentResponseReturned(status = Constants.GenericConstants.FAILURE, response = e.localizedMessage)
            bridgeCallback?.onBridgeCallBack(
                callback = callback,
                error = createSDKToWebResponse(GENERIC_EXCEPTION, e.message),
                response = null,
                context = context,
                body = null
            )
            SdkLogger.i(TAG, "error in invokeAppIntent: " + e.localizedMessage, e)
        }
    }

    @JavascriptInterface
    fun isOneClickPayPossible(context: String?, data: String?, callback: String?) {
        val tag = "isOneClickPayPossible"
        try {
            SdkLogger.i(TAG, "$tag called")
            val dataObject = JSONObject(data)
            val subEntityId = dataObject.optString("subEntityId")
            // If a field is absent, optString returns an empty string and the amount defaults to
            // Long.MAX_VALUE.
            val amount = dataObject.optLong("amountToCheck", Long.MAX_VALUE)
            bridgeCallback?.isOneClickPayPossible(context, subEntityId, amount, callback)
            // Sent right after dispatch, so this event records that the call was forwarded, not
            // what the callback decided.
            BaseWebAnalyticsHelper.sendBridgeCallbackSuccess(tag, null)
        } catch (e: Exception) {
            handleBridgeException(e, tag, context, callback)
        }
    }

    /**
     * Shared failure path: it reports to analytics, sends the error to the page and logs. Unlike
     * the other handlers, it puts localizedMessage rather than message into the error.
     */
    private fun handleBridgeException(
        e: Exception,
        bridgeName: String,
        context: String?,
        callback: String?
    ) {
        BaseWebAnalyticsHelper.sendBridgeCallbackWithFailure(
            bridgeName = bridgeName,
            localizedMessage = e.localizedMessage
        )
        this.bridgeCallback?.onBridgeCallBack(
            callback = callback,
            error = createSDKToWebResponse(GENERIC_EXCEPTION, e.localizedMessage),
            response = null,
            context = context,
            body = null
        )
        SdkLogger.i(TAG, "error in $bridgeName: " + e.localizedMessage, e)
    }

    override fun init(
        objectFactory: ObjectFactory,
        initializationBundle: ObjectFactory.InitializationBundle?
    ) {
        // The lookup defaults to null, so a bundle without this key leaves the handler unable to
        // reply.
        bridgeCallback = initializationBundle?.get(Constants.GenericConstants.BRIDGE_CALLBACK, null)
        this.objectFactory = objectFactory
    }

    override fun isCachingAllowed(): Boolean =
        false

    companion object {
        private const val PACKAGE_NAME = "packageName"
        private const val APPLICATION_NAME = "appName"
        private const val APP_VERSION = "appVersion"

        /**
         * These are public because WebBridgeUtils uses them as keys and values when building the
         * error JSON.
         */
        const val TAG = "NativeSDK"
        const val OS = "os"
        const val MESSAGE = "message"
        const val CODE = "code"
        const val OPERATING_SYSTEM = "Android"

        private const val INTENT_URL = "intentUrl"
        private const val TARGET_PACKAGE_NAME = "targetPackageName"
    }
}

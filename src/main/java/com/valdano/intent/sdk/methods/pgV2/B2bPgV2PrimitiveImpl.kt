/*
 * Implements the PG V2 flow for the primitive TransactionRequest, whose payment mode travels
 * inside a raw JSON string instead of a typed object. Analytics and intent preparation both parse
 * requestJSON to pull out the paymentMode value and its type, then hand off to the interface
 * defaults with the request's own targetAppPackageName. Parse failures are caught, logged, and
 * turned into empty strings, so a malformed request still produces an event and an intent, with
 * empty payment mode fields.
 */
package com.valdano.intent.sdk.methods.pgV2

import android.app.Activity
import android.content.Intent
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PaymentMode
import com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.network.models.b2bPgV2.B2BPGV2Request
import com.valdano.intent.sdk.ui.b2bPg.models.enums.B2bPgV2RequestInternal
import com.valdano.intent.sdk.utils.Constants
import org.json.JSONObject

internal class B2bPgV2PrimitiveImpl : IB2bPgV2<TransactionRequest> {
    companion object {
        private const val TAG = "B2bPgV2SimpleImpl"
    }

    override fun initAnalyticsData(
        objectFactory: ObjectFactory,
        request: TransactionRequest
    ) {
        val paymentModeType = extractPaymentModeTypeFromRequest(request.requestJSON)
        // This variant sends no payment mode detail, so the event carries an empty details value.
        initAnalyticsData(
            objectFactory,
            request.orderId,
            request.targetAppPackageName,
            paymentModeType,
            request.toString(),
            Constants.SdkApiName.PG_PAY_V2_SIMPLE,
            null
        )
    }

    override fun prepareIntent(
        activity: Activity,
        objectFactory: ObjectFactory,
        request: TransactionRequest
    ): Intent {
        SdkLogger.i(TAG, "preparing intent")
        // requestJSON is parsed twice here, once for each extracted field, and each parse can fail
        // on its own.
        val b2bPgV2RequestInternal = B2bPgV2RequestInternal(
            request.token,
            extractPaymentModeJsonFromRequest(request.requestJSON),
            extractPaymentModeTypeFromRequest(request.requestJSON),
            request.headers,
        )
        return getIntent(
            activity,
            objectFactory,
            request.targetAppPackageName,
            b2bPgV2RequestInternal
        )
    }

    private fun extractPaymentModeJsonFromRequest(requestJSON: String): String {
        var paymentMode = ""
        try {
            val requestJSONObject = JSONObject(requestJSON)
            // optString returns the JSON text of an object value. For example,
            // {"paymentMode":{"type":"X"}} gives {"type":"X"}, and a missing key gives the empty
            // default.
            paymentMode = requestJSONObject.optString(B2BPGV2Request.PAYMENT_MODE, "")
        } catch (e: Exception) {
            SdkLogger.e(TAG, "error while extracting payment mode from json req : ${e.message}")
        }
        return paymentMode
    }

    private fun extractPaymentModeTypeFromRequest(requestJSON: String): String {
        var paymentModeType = ""
        try {
            val requestJSONObject = JSONObject(requestJSON)
            // If paymentMode is missing or is not an object, optJSONObject returns null and the
            // chained call throws a NullPointerException. The catch below turns that into an empty
            // type.
            paymentModeType = requestJSONObject
                .optJSONObject(B2BPGV2Request.PAYMENT_MODE)
                .optString(PaymentMode.TYPE, "")
        } catch (e: Exception) {
            SdkLogger.e(
                TAG,
                "error while extracting payment mode type from json req : ${e.message}"
            )
        }
        // This is logged even when extraction failed and the type is empty.
        SdkLogger.i(TAG, "extracted paymentModeType = $paymentModeType")

        return paymentModeType
    }
}

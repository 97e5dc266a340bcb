/*
 * Implements the PG V2 pay flow for the typed TransactionRequest. initAnalyticsData works out an
 * event detail and a target package from the request's payment mode, then hands them to the
 * interface's default initAnalyticsData. prepareIntent wraps the token, the payment mode JSON, the
 * type name and the headers into a B2bPgV2RequestInternal and passes it to the interface's
 * getIntent. Both methods use getPackageName, so a UPI intent request targets its chosen app and a
 * PhonePe intent request targets the PhonePe package resolved through Utils.
 */
package com.valdano.intent.sdk.methods.pgV2

import android.app.Activity
import android.content.Intent
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.ui.b2bPg.models.enums.B2bPgV2RequestInternal
import com.valdano.intent.sdk.utils.Constants
import com.valdano.intent.sdk.utils.Utils

internal class B2bPgV2Impl : IB2bPgV2<TransactionRequest> {
    companion object {
        private const val TAG = "B2bPgV2Impl"
    }

    override fun initAnalyticsData(
        objectFactory: ObjectFactory,
        request: TransactionRequest
    ) {
        // A UPI intent maps to the fixed UPI_DIRECT detail, and a PhonePe intent asks the mode for
        // its selected instrument. Any other mode gives null, which the interface logs as an empty
        // string.
        val paymentModeDetails = request.paymentMode.let {
            when (it) {
                is UpiIntentPaymentMode -> Constants.PaymentModeDetails.UPI_DIRECT
                is PpeIntentPaymentMode -> it.getSelectedInstrumentForEvents()
                else -> null
            }
        }
        initAnalyticsData(
            objectFactory,
            request.orderId,
            getPackageName(request, objectFactory),
            request.paymentMode.type.name,
            request.toString(),
            Constants.SdkApiName.PG_PAY_V2,
            paymentModeDetails
        )
    }

    override fun prepareIntent(
        activity: Activity,
        objectFactory: ObjectFactory,
        request: TransactionRequest
    ): Intent {
        SdkLogger.i(TAG, "preparing intent")
        val b2bPgV2RequestInternal = B2bPgV2RequestInternal(
            request.token,
            request.paymentMode.getJsonRepresentation().toString(),
            request.paymentMode.type.name,
            request.headers,
        )
        return getIntent(
            activity,
            objectFactory,
            getPackageName(request, objectFactory),
            b2bPgV2RequestInternal
        )
    }

    /**
     * Returns null for modes other than the two intent types; getIntent then puts a null package
     * into the bundle.
     */
    private fun getPackageName(
        transactionRequest: TransactionRequest,
        objectFactory: ObjectFactory
    ): String? {
        return transactionRequest.paymentMode.let {
            when (it) {
                is UpiIntentPaymentMode -> it.targetApp
                is PpeIntentPaymentMode -> Utils.getPhonePePackageName(objectFactory)
                else -> null
            }
        }
    }
}

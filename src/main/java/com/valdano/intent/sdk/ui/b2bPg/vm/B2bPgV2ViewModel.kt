/*
 * Runs a V2 B2B payment-gateway request for a payment screen, starting from the request stored in
 * the Bundle. It runs the network call on an IO coroutine, and for pay-page requests it also
 * queries the app for a user mapping id at the same time. It then maps the server JSON to one of
 * the B2bPgApiResponse cases. payPageContext is filled with the app result and flow id before
 * handleB2BAPISuccess runs, and that same object is what a WebUrlResponse receives. Every
 * coroutine lives in a scope tied to viewModelJob, which onCleared cancels.
 */
package com.valdano.intent.sdk.ui.b2bPg.vm

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.valdano.intent.sdk.api.models.transaction.paymentMode.B2bPgPaymentModeType
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.PhonePeInternal
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.models.AbstractJson
import com.valdano.intent.sdk.models.SDKContext
import com.valdano.intent.sdk.network.NetworkResponseV2
import com.valdano.intent.sdk.network.apiHelpers.APIHelperV2
import com.valdano.intent.sdk.network.models.b2bPgV2.B2BPGV2Response
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationMethod
import com.valdano.intent.sdk.ui.B2bPgApiResponse
import com.valdano.intent.sdk.ui.b2bPg.models.PayPageContext
import com.valdano.intent.sdk.ui.b2bPg.models.enums.B2bPgV2RequestInternal
import com.valdano.intent.sdk.utils.Constants
import com.valdano.intent.sdk.utils.enums.PaymentInstrumentType
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal class B2bPgV2ViewModel(objectFactory: ObjectFactory, bundle: Bundle?) :
    B2bPgBaseViewModel(objectFactory, bundle) {

    /**
     * The request is required: a null bundle or a missing key throws NullPointerException while
     * the view model is being built.
     */
    private val b2bPgV2Request =
        bundle?.getParcelable<B2bPgV2RequestInternal>(Constants.BundleConstants.KEY_REQUEST)!!

    private val viewModelJob = Job()
    /**
     * Main is only the scope's default; makeB2BPGCall switches its work to IO.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main + viewModelJob)

    private val payPageContext = PayPageContext()

    override fun onCleared() {
        super.onCleared()
        // Cancelling the job stops any API call or app query still running in viewModelScope.
        viewModelJob.cancel()
    }

    override fun makeB2BPGCall() {
        super.makeB2BPGCall()
        viewModelScope.launch(Dispatchers.IO) {
            // Both tasks are started before either is awaited, so the network call and the app
            // query overlap.
            val apiCallResponse = startApiCallAsync(this)
            val resultFromApp = getUserMappingIdAsync(this)

            val b2bApiCallResponse = apiCallResponse.await()
            if (b2bApiCallResponse.isSuccess) {
                SdkLogger.i(TAG, "api call success")
                // resultFromApp is null for non-pay-page requests, and a null app result leaves
                // payPageContext untouched.
                resultFromApp?.let {
                    val appResult = it.await()
                    appResult?.let {
                        SdkLogger.i(TAG, "updating pay page context")
                        payPageContext.appResult = it
                        payPageContext.setFlowID(PhonePeInternal.getFlowId(objectFactory))
                    }
                }
                handleB2BAPISuccess(b2bApiCallResponse.responseBody)
            } else {
                SdkLogger.i(TAG, "api call failure")
                // On failure the app query is never awaited, and its result is dropped.
                handleB2BAPIFailure(b2bApiCallResponse.responseCode, b2bApiCallResponse.responseBody)
            }
        }
    }

    /**
     * The order of checks decides the case: unparseable JSON gives a parse error, then type
     * UPI_COLLECT (case-insensitive) wins even if URLs are present, then an intent URL wins over a
     * redirect URL. A response with both URLs non-blank gives an IntentResponse, and one with
     * neither gives a parse error.
     */
    override fun extractDataFromApiResponse(response: String?): B2bPgApiResponse {
        val apiResponse = AbstractJson.fromJsonString(
            response,
            objectFactory,
            B2BPGV2Response::class.java
        )
        return if (apiResponse == null) {
            B2bPgApiResponse.RequestParseErrorResponse(response)
        } else if (apiResponse.type.equals(PaymentInstrumentType.UPI_COLLECT.name, true)) {
            B2bPgApiResponse.UpiCollectResponse
        }
        else if (!apiResponse.intentUrl.isNullOrBlank()) {
            // A null targetAppPackageName is passed on as an empty string.
            B2bPgApiResponse.IntentResponse(apiResponse.intentUrl ?: "", targetAppPackageName ?: "")
        }
        else if (!apiResponse.redirectUrl.isNullOrBlank()) {
            B2bPgApiResponse.WebUrlResponse(apiResponse.redirectUrl ?: "", payPageContext)
        }
        else {
            B2bPgApiResponse.RequestParseErrorResponse(response)
        }
    }

    private fun startApiCallAsync(scope: CoroutineScope): Deferred<NetworkResponseV2> {
        return scope.async {
            val sdkContext =
                objectFactory[SDKContext::class.java]
            APIHelperV2.startB2bPgApiCall(
                objectFactory,
                b2bPgV2Request,
                sdkContext
            )
        }
    }

    /**
     * Returns null unless paymentModeType is PAY_PAGE, which tells makeB2BPGCall to skip the app
     * result.
     */
    private fun getUserMappingIdAsync(scope: CoroutineScope): Deferred<String?>? {
        if (b2bPgV2Request.paymentModeType == B2bPgPaymentModeType.PAY_PAGE.name) {
            return scope.async {
                // suspendCoroutine turns the callback into a suspension: the callback must fire
                // exactly once, and its value, possibly null, becomes the Deferred's result.
                suspendCoroutine { continuation ->
                    PhonePeInternal.startAppCommunication(
                        objectFactory,
                        AppCommunicationMethod.GetUserMappingId(
                            objectFactory
                        )
                    ) {
                        continuation.resume(
                            it
                        )
                    }
                }
            }
        }
        return null
    }

    class B2bPgV2ViewModelFactory(
        private val objectFactory: ObjectFactory,
        private val bundle: Bundle?
    ) : ViewModelProvider.Factory {
        /**
         * Returns a B2bPgV2ViewModel whatever modelClass is asked for; the cast to T is unchecked.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return B2bPgV2ViewModel(objectFactory, bundle) as T
        }
    }

    companion object {
        /**
         * This is the log tag for every SdkLogger call in this class.
         */
        private const val TAG = "PgV2Vm"
    }
}

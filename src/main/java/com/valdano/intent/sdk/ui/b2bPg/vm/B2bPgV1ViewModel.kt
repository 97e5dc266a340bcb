package com.valdano.intent.sdk.ui.b2bPg.vm

import android.os.Bundle
import android.os.Parcelable

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.valdano.intent.sdk.api.B2BPGRequest
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.models.AbstractJson
import com.valdano.intent.sdk.network.INetworkResponseListener
import com.valdano.intent.sdk.network.models.B2BPGResponse
import com.valdano.intent.sdk.ui.B2bPgApiResponse
import com.valdano.intent.sdk.ui.b2bPg.models.PayPageContext
import com.valdano.intent.sdk.utils.Constants
import com.valdano.intent.sdk.utils.enums.PaymentInstrumentType

/**
 * ViewModel for B2BPG Version 1 flow.
 * This ViewModel handles the initialization of payment requests, interacts with the APIHelper to make
 * network calls, and processes the responses from the backend.
 * It provides methods to handle different types of payment instruments (UPI, Intent, WebURL)
 * and updates the UI state accordingly.
 *
 * @param objectFactory Factory for creating objects used in the ViewModel.
 * @param bundle Bundle containing the request data passed to the ViewModel.
 */
internal class B2bPgV1ViewModel(
    objectFactory: ObjectFactory, bundle: Bundle?
) : B2bPgBaseViewModel(objectFactory, bundle), INetworkResponseListener  {

    private var b2BPGRequest: B2BPGRequest?

    init {
        // This is null when the bundle lacks a B2BPGRequest, and it is passed to the API call
        // unchanged.
        b2BPGRequest = bundle?.getParcelable<Parcelable>(Constants.BundleConstants.KEY_REQUEST) as? B2BPGRequest
    }

    override fun makeB2BPGCall() {
        super.makeB2BPGCall()
        // This instance is the listener, so the result comes back through onSuccess or onFailure
        // and clears loading there.
        apiHelper.makeB2BPGCall(b2BPGRequest, sdkContext, null, this)
    }

    override fun onSuccess(response: String?) {
        handleB2BAPISuccess(response)
    }

    override fun onFailure(responseCode: Int, error: String?) {
        handleB2BAPIFailure(responseCode, error)
    }

    /**
     * Parses the B2B PG API response and constructs the appropriate B2bPgResponse instance.
     * Handles different response types based on the success status and instrument type.
     */
    override fun extractDataFromApiResponse(response: String?): B2bPgApiResponse {
        // Unparsable JSON, an explicit failure, or no usable instrument all map to
        // RequestParseErrorResponse carrying the raw response.
        val apiResponse =
            AbstractJson.fromJsonString(response, objectFactory, B2BPGResponse::class.java)
                ?: return B2bPgApiResponse.RequestParseErrorResponse(response)
        return if (apiResponse.isSuccess == false) {
            B2bPgApiResponse.RequestParseErrorResponse(response)
        } else if (apiResponse.type().equals(PaymentInstrumentType.UPI_COLLECT.name, true)) {
            B2bPgApiResponse.UpiCollectResponse
        } else if (!apiResponse.getIntentUrl().isNullOrBlank()) {
            // When no target app was given, an empty package name is passed.
            B2bPgApiResponse.IntentResponse(apiResponse.getIntentUrl() ?: "",
                targetAppPackageName ?: "")
        } else if (!apiResponse.redirectUrl().isNullOrBlank()) {
            // Each web response gets a fresh PayPageContext with an empty flowId and no sdkContext
            // or appResult.
            B2bPgApiResponse.WebUrlResponse(apiResponse.redirectUrl() ?: "", PayPageContext())
        } else {
            B2bPgApiResponse.RequestParseErrorResponse(response)
        }
    }

    /**
     * Factory class for creating instances of B2bPgV1ViewModel.
     * This factory is used to instantiate the ViewModel with necessary dependencies.
     *
     * @param objectFactory Factory for creating objects used in the ViewModel.
     * @param bundle Bundle containing the request data passed to the ViewModel.
     */
    internal class B2bPgV1ViewModelFactory(
        private val objectFactory: ObjectFactory,
        private val bundle: Bundle?
    ) :
        ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // This always builds B2bPgV1ViewModel whatever modelClass is asked for, and the cast
            // is unchecked.
            @Suppress("UNCHECKED_CAST") return B2bPgV1ViewModel(
                objectFactory,
                bundle
            ) as T
        }
    }
}

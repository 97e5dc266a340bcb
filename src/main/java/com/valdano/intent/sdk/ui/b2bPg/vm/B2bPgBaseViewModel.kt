package com.valdano.intent.sdk.ui.b2bPg.vm

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable

import androidx.annotation.CallSuper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.models.AbstractJson
import com.valdano.intent.sdk.models.IntentResponse
import com.valdano.intent.sdk.models.Response
import com.valdano.intent.sdk.models.SDKContext
import com.valdano.intent.sdk.network.apiHelpers.APIHelper
import com.valdano.intent.sdk.ui.B2BScreenState
import com.valdano.intent.sdk.ui.B2bPgApiResponse
import com.valdano.intent.sdk.utils.B2BAnalyticsHelper
import com.valdano.intent.sdk.utils.Constants

internal abstract class B2bPgBaseViewModel(
    val objectFactory: ObjectFactory,
    val bundle: Bundle?,
) : ViewModel() {

    companion object {
        private const val TAG = "PgBaseVm"
        private const val B2B_PG_RESULT_OK = "OK"
    }

    /**
     * The APIHelper instance used to make network requests to the backend.
     */
    val apiHelper: APIHelper = objectFactory.get(APIHelper::class.java)

    /**
     * LiveData representing the current state of the B2B PG screen.
     * Observers can listen to this LiveData to receive updates about the payment process.
     */
    val b2BScreenState: MutableLiveData<B2BScreenState> = MutableLiveData<B2BScreenState>()
    val isLoading = MutableLiveData(false)

    // Stores the package name of the target app for UPI intent payments
    var targetAppPackageName: String? = null
    // Stores the SDK context passed in the bundle
    var sdkContext: SDKContext? = null
    // Stores the API response from the backend
    var b2bApiResponse: String? = null

    init {
        // Extract the app package name from the bundle (if available)
        targetAppPackageName = bundle?.getString(Constants.BundleConstants.KEY_OPEN_INTENT_WITH_APP)
        // The safe cast gives null instead of throwing when the entry is missing or holds another
        // Parcelable type.
        sdkContext = bundle?.getParcelable<Parcelable>(Constants.BundleConstants.KEY_SDK_CONTEXT) as? SDKContext
    }

    /**
     * To be overridden by subclasses for make call to PG.
     * This method should implement the logic to initiate payment processing.
     * It should call super.makeB2BPGCall() before adding its own logic.
     */
    @CallSuper
    open fun makeB2BPGCall() {
        B2BAnalyticsHelper.sendApiCalledEvent()
    }

    /**
     * To be overridden by subclasses to parse the B2B PG API response and return the appropriate B2BPgApiResponse.
     *
     * @param response The raw response string received from the backend API.
     * @return An instance of B2bPgApiResponse representing the result of the API call.
     */
    abstract fun extractDataFromApiResponse(response: String?): B2bPgApiResponse

    /**
     * Handles the response from the PAY API call.
     * If a response is present, sets the b2bApiResponse and proceeds to handle the response.
     * If the response is null or blank, triggers the B2B PG API call.
     * @param payAPIResponse The response from the PAY API call.
     */
    fun handlePayApiResponse(payAPIResponse: String?) {
        // Loading is set before branching; only handleB2BAPISuccess or handleB2BAPIFailure clears
        // it, so every path must end in one of them.
        isLoading.postValue(true)
        b2bApiResponse = payAPIResponse
        // A blank string counts as absent, so an empty or whitespace-only PAY response starts a
        // fresh PG call instead of being parsed.
        if (b2bApiResponse.isNullOrBlank()) {
            SdkLogger.i(TAG, "starting PG API call")
            makeB2BPGCall()
        } else {
            SdkLogger.i(TAG, "PAY API response detected, not making API call")
            handleB2BAPISuccess(payAPIResponse)
        }
    }


    /**
     * Handles successful API response
     * @param response: The response received from API call
     */
    fun handleB2BAPISuccess(response: String?) {
        // The raw response is stored before parsing, so it is kept even when extraction yields an
        // error result.
        b2bApiResponse = response
        B2BAnalyticsHelper.sendApiSuccessEvent()
        // postValue lets this run from a network callback thread; if several posts happen before
        // dispatch, observers only see the last one.
        b2BScreenState.postValue(
            B2BScreenState.B2BApiResult(
                extractDataFromApiResponse(response)
            )
        )
        isLoading.postValue(false)
    }

    /**
     * Handles failed API response
     * @param responseCode: The response code received from API call
     * @param error: The error message received from API call
     */
    fun handleB2BAPIFailure(responseCode: Int, error: String?) {
        // Connectivity is checked first, so when offline the server message is ignored. If error
        // is null and the code is 500, the message becomes "Something went wrong: 500".
        val finalErrorMessage = when {
            !apiHelper.isNetworkAvailable() -> "Network unavailable."
            error != null -> error
            else -> "Something went wrong: $responseCode"
        }
        B2BAnalyticsHelper.sendApiFailureEvent(responseCode.toString(), finalErrorMessage)
        b2BScreenState.postValue(
            B2BScreenState.B2BApiResult(
                B2bPgApiResponse.ApiFailureResponse(
                    responseCode,
                    finalErrorMessage
                )
            )
        )
        isLoading.postValue(false)
    }

    fun handleUPIIntentResult(resultCode: Int, data: Intent?) {
        // Cancellation is judged only by the result code. On cancel with no readable result, the
        // factory's FAILED response is reported instead.
        val isCancelled = resultCode == Activity.RESULT_CANCELED
        val intentResponse = IntentResponse.getResult(data)
        val intentResponseString = when {
            isCancelled -> intentResponse?.toString()
                ?: objectFactory.getResponse(Constants.GenericConstants.FAILURE)?.toJsonString()

            else -> intentResponse?.toString()
        }

        // Track UPI app response and result status
        B2BAnalyticsHelper.sendUPIAppReturnedResultEvent(
            targetAppPackageName,
            intentResponseString,
            isCancelled,
        )

        // Assigning value rather than posting requires the main thread, as an activity result
        // callback provides.
        b2BScreenState.value = B2BScreenState.B2BScreenResult(
            intentResponseString,
            isCancelled
        )
    }

    fun handleUPICollectResult() {
        B2BAnalyticsHelper.sendHandleCollectEvent()
        // A collect payment has no payload here, so a fixed OK is reported as not cancelled.
        b2BScreenState.value = B2BScreenState.B2BScreenResult(B2B_PG_RESULT_OK, false)
    }

    fun handleWebViewResult(result: String?) {
        val response = AbstractJson.fromJsonString(result, objectFactory, Response::class.java)
        // The status code is compared against the user cancel code
        if (Constants.GenericConstants.USER_CANCEL == response?.get<String>(Response.KEY_STATUS_CODE).orEmpty()) {
            // On user cancel, the page result is replaced by the factory's USER_CANCEL response
            // and flagged as cancelled.
            b2BScreenState.postValue(
                B2BScreenState.B2BScreenResult(
                    objectFactory.getResponse(Constants.GenericConstants.USER_CANCEL)?.toJsonString(),
                    true
                )
            )
        } else {
            b2BScreenState.postValue(B2BScreenState.B2BScreenResult(result, false))
        }
    }

    fun sendOpenAppForIntentFailedEvent(
        uri: String?,
        targetAppPackageName: String?,
        failureReason: String
    ) {
        B2BAnalyticsHelper.sendOpenAppForIntentFailedEvent(
            uri,
            targetAppPackageName,
            failureReason
        )
    }
}

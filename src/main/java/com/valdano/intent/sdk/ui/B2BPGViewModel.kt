/*
 * Drives a payment screen: it reads the request, SDK context and target app package from the
 * launching bundle, starts the network call through the API helper, and turns API replies, UPI app
 * results and web view results into B2BScreenState values on one LiveData the screen observes.
 * Every dependency comes from the object factory, which must be set before any lazy member is
 * first read. Analytics events are forwarded to the helper, most of them with the stored target
 * package attached.
 */
package com.valdano.intent.sdk.ui

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valdano.intent.sdk.api.B2BPGRequest
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.models.AbstractJson
import com.valdano.intent.sdk.models.IntentResponse
import com.valdano.intent.sdk.models.Params
import com.valdano.intent.sdk.models.Response
import com.valdano.intent.sdk.models.SDKContext
import com.valdano.intent.sdk.network.APIHelper
import com.valdano.intent.sdk.network.INetworkResponseListener
import com.valdano.intent.sdk.network.models.B2BPGError
import com.valdano.intent.sdk.network.models.B2BPGResponse
import com.valdano.intent.sdk.network.models.B2BPGResponseWrapper
import com.valdano.intent.sdk.network.models.B2BPGScreenData
import com.valdano.intent.sdk.utils.B2BAnalyticsHelper

class B2BPGViewModel : ViewModel(), INetworkResponseListener {

    companion object {
        private const val B2B_PG_RESULT_OK = "OK"
    }

    /**
     * Stays null until setObjectInitializationFactory supplies one; every lookup below goes
     * through it.
     */
    private var objectFactory: ObjectFactory? = null

    /**
     * Resolved on first access and then cached, so if it is read before the factory is set it
     * stays null and makeB2BPGCall does nothing.
     */
    private val apiHelper by lazy {
        objectFactory?.get(APIHelper::class.java)
    }

    private var sdkContext: SDKContext? = null
    private var targetAppPackageName: String? = null

    /**
     * Merchant, transaction and user ids are each looked up by key once and cached; they only feed
     * the analytics helper.
     */
    private val merchantId by lazy {
        objectFactory?.get("com.valdano.android.sdk.MerchantId") as String?
    }

    private val merchantTxnId by lazy {
        objectFactory?.get("transactionId") as String?
    }
    private val merchantUserId by lazy {
        objectFactory?.get("merchantUserId") as String?
    }

    /**
     * Built on the first event, capturing whatever ids the factory held at that moment.
     */
    private val b2BAnalyticsHelper by lazy {
        B2BAnalyticsHelper(merchantId, merchantTxnId, merchantUserId)
    }

    private var b2BPGRequest: B2BPGRequest? = null

    /**
     * This is the single channel to the screen; each handler below replaces the current value
     * rather than adding to it.
     */
    val b2BScreenState: MutableLiveData<B2BScreenState> = MutableLiveData()


    /**
     * A null argument is ignored, which keeps any factory set earlier.
     */
    fun setObjectInitializationFactory(objectFactory: ObjectFactory?) {
        objectFactory?.also { this.objectFactory = it }
    }

    /**
     * Each field becomes null when the bundle is missing, and the two parcelables also become null
     * when the safe cast fails.
     */
    fun handleIntentExtras(bundle: Bundle?) {
        this.targetAppPackageName = bundle?.getString("openIntentWithApp")
        this.b2BPGRequest = bundle?.getParcelable<Parcelable>("request") as? B2BPGRequest
        this.sdkContext = bundle?.getParcelable<Parcelable>("sdk_context") as? SDKContext
    }

    /**
     * Sends the analytics event first, then passes this view model as the listener so the reply
     * comes back through onSuccess or onFailure.
     */
    fun makeB2BPGCall() {
        b2BAnalyticsHelper.sendApiCalledEvent(targetAppPackageName)
        apiHelper?.makeB2BPGCall(b2BPGRequest, sdkContext, null, this)
    }

    override fun onSuccess(response: String?) {
        handleB2BAPISuccessResult(response)
    }

    /**
     * The error text is dropped and the message carries only the code, so 503 gives "Something
     * went wrong:503"; setting value directly means this callback must arrive on the main thread.
     */
    override fun onFailure(responseCode: Int, error: String?) {
        b2BScreenState.value = B2BScreenState.B2BApiResult(
            B2BPGResponseWrapper(
                error = B2BPGError(
                    responseCode,
                    "Something went wrong:$responseCode"
                )
            )
        )
    }

    /**
     * Parses the raw body into B2BPGResponse and pairs it with the target package, so the screen
     * knows which app to open.
     */
    fun handleB2BAPISuccessResult(response: String?) {
        b2BScreenState.value = B2BScreenState.B2BApiResult(
            B2BPGResponseWrapper(
                Params.fromJsonString(response, objectFactory, B2BPGResponse::class.java),
                B2BPGScreenData(targetAppPackageName)
            )
        )
    }

    /**
     * Only request code 725 is handled; results for any other code are ignored.
     */
    fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            725 -> handleUPIIntentResult(resultCode, data)
        }
    }

    private fun handleUPIIntentResult(
        resultCode: Int,
        data: Intent?
    ) {
        // Any result code other than RESULT_OK or RESULT_CANCELED is treated as not cancelled.
        var userCancel = false
        if (resultCode == RESULT_OK) {
            userCancel = false
        } else if (resultCode == RESULT_CANCELED) {
            userCancel = true
        }

        val intentResponse: IntentResponse? = IntentResponse.getResult(data)
        val failureResponse = objectFactory?.getResponse("FAILED")
        // Prefers the result parsed from the returned intent; when there is none, it falls back to
        // the factory's FAILED response as JSON, and to null if neither exists.
        val response: String? = intentResponse?.toString() ?: failureResponse?.toJsonString()
        b2BScreenState.value = B2BScreenState.B2BScreenResult(response, userCancel)

        b2BAnalyticsHelper.sendUPIAppReturnedResultEvent(targetAppPackageName, response, userCancel)
    }

    /**
     * The collect flow has no returned data, so it reports the fixed OK string as a result that
     * was not cancelled.
     */
    fun handleUPICollectResult() {
        b2BScreenState.value = B2BScreenState.B2BScreenResult(B2B_PG_RESULT_OK,false)
    }

    /**
     * Uses postValue, so it may be called off the main thread, and the update is delivered later.
     */
    fun handleWebViewResult(result: String?) {
        val response : Response? = AbstractJson.fromJsonString(result,objectFactory,Response::class.java)
        b2BScreenState.postValue(
            // the status code is used as the pattern, matched against "USER_CANCEL"
            if (response?.get<String>("statusCode")?.toRegex()?.matches("USER_CANCEL") == true) {
                // On a cancel, the raw result is replaced by the factory's USER_CANCEL response;
                // otherwise the web view's string is passed on unchanged.
                B2BScreenState.B2BScreenResult(
                    objectFactory?.getResponse("USER_CANCEL")?.toJsonString(),
                    true
                )
            } else {
                B2BScreenState.B2BScreenResult(result, false)
            }
        )
    }

    /**
     * These are analytics pass-throughs: the open-app events take the package as an argument,
     * while the API events attach the package read from the bundle.
     */
    fun sendOpenAppForIntentStartedEvent(uri: String?, targetAppPackageName: String?) {
        b2BAnalyticsHelper.sendOpenAppForIntentStartedEvent(uri, targetAppPackageName)
    }

    fun sendOpenAppForIntentSuccessEvent(uri: String?, targetAppPackageName: String?) {
        b2BAnalyticsHelper.sendOpenAppForIntentSuccessEvent(uri, targetAppPackageName)
    }

    fun sendOpenAppForIntentFailedEvent(uri: String?, targetAppPackageName: String?, failureReason: String) {
        b2BAnalyticsHelper.sendOpenAppForIntentFailedEvent(uri, targetAppPackageName, failureReason)
    }

    fun sendApiSuccessWithUPICollectEvent() {
        b2BAnalyticsHelper.sendApiSuccessWithUPICollectEvent(targetAppPackageName)
    }

    fun sendWebViewResultReceivedEvent(result: String?) {
        b2BAnalyticsHelper.sendWebviewResultReceivedEvent(result)
    }

    fun sendApiSuccessWithIntentUrlEvent(intentUrl: String?) {
        b2BAnalyticsHelper.sendApiSuccessWithIntentUrlEvent(intentUrl, targetAppPackageName)
    }

    fun sendApiSuccessWithRedirectUrlEvent(redirectUrl: String?) {
        b2BAnalyticsHelper.sendApiSuccessWithRedirectUrlEvent(redirectUrl, targetAppPackageName)
    }

    fun sendApiFailureEvent(result: String?) {
        b2BAnalyticsHelper.sendApiFailureEvent(result, targetAppPackageName)
    }
}

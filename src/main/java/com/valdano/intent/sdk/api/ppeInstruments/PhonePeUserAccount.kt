/*
 * Runs a merchant's saved-instrument flow against the PhonePe app. getUserInstruments runs
 * pre-checks, gets a user mapping id, calls the get-instruments API under a timeout and turns the
 * reply into PhonePeUserAccountProvider callbacks. A consent-intent reply stores its redirect URL
 * and asks the merchant to show a link button. linkPhonePe launches that URL through the result
 * launcher registered at construction, and a successful consent result runs getUserInstruments
 * again with the stored token. Network work runs on Dispatchers.IO in the activity's
 * lifecycleScope, merchant callbacks go through runOnUiThread, and the save/restore methods carry
 * the URL, token, launch flag and object factory across activity recreation.
 */
package com.valdano.intent.sdk.api.ppeInstruments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.valdano.intent.sdk.api.MerchantAPI
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.helpers.PhonePeInstrumentHelper
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.PhonePeInternal
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.models.AbstractJson
import com.valdano.intent.sdk.models.IntentSDKConfig
import com.valdano.intent.sdk.models.MappingModel
import com.valdano.intent.sdk.models.SDKContext
import com.valdano.intent.sdk.network.NetworkResponseV2
import com.valdano.intent.sdk.network.NetworkUtils
import com.valdano.intent.sdk.network.apiHelpers.APIHelperV2
import com.valdano.intent.sdk.network.models.getInstruments.GetInstrumentsRequest
import com.valdano.intent.sdk.network.models.getInstruments.GetInstrumentsResponseNetwork
import com.valdano.intent.sdk.network.models.getInstruments.NetworkInstrument
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationMethod
import com.valdano.intent.sdk.utils.CommonAnalyticsHelper
import com.valdano.intent.sdk.utils.Constants
import com.valdano.intent.sdk.utils.SavedInstrumentsAnalyticsHelper
import com.valdano.intent.sdk.utils.Utils
import com.valdano.intent.sdk.utils.UtilsKt.orFalse
import com.valdano.intent.sdk.utils.UtilsKt.orZero
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds the activity only weakly. Every callback is posted with activity.get()?.runOnUiThread, so
 * callbacks are silently dropped once the activity has been collected.
 */
class PhonePeUserAccount(
    private val callback: PhonePeUserAccountProvider,
    private val activity: WeakReference<AppCompatActivity>
) {
    companion object {
        private const val TAG = "PhonePeUserAccount"

        /**
         * Bundle keys used by onSaveInstanceState and onRestoreInstanceState. A value saved under
         * one key must be read back under the same key.
         */
        private const val BUNDLE_KEY_INTENT_URL = "com.valdano.intent.sdk.intentUrl"
        private const val BUNDLE_KEY_TOKEN = "com.valdano.intent.sdk.token"
        private const val BUNDLE_KEY_IS_INTENT_LAUNCHED = "com.valdano.intent.sdk.isIntentLaunched"
        private const val BUNDLE_KEY_OBJECT_FACTORY = "com.valdano.intent.sdk.objectFactory"
    }

    // START: variable which should persist on configuration changes
    private val isIntentLaunched = AtomicBoolean(false)
    /**
     * Set by getUserInstruments or by onRestoreInstanceState. Any read before either of them
     * throws UninitializedPropertyAccessException, which is why onSaveInstanceState checks
     * isInitialized first.
     */
    private lateinit var objectFactory: ObjectFactory
    /**
     * Kept so that the consent result callback can call getUserInstruments again without the
     * merchant passing the token a second time.
     */
    private var token = ""
    /**
     * Filled from the API's redirectUrl in handleResponseConsentRequired and read by linkPhonePe.
     * It stays empty until a consent-intent response arrives.
     */
    private var intentUrl = ""
    // END: variable which should persist on configuration changes

    private var resultLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * AndroidX only allows registerForActivityResult before the activity is STARTED, so this
     * object has to be built early in the activity's lifecycle. If the weak reference is already
     * cleared, resultLauncher stays null and linkPhonePe's launch does nothing.
     */
    init {
        resultLauncher = activity.get()?.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            // unset the flag as we got a result from PPe app
            isIntentLaunched.set(false)
            SdkLogger.i(TAG, "got result from ppe app")
            CommonAnalyticsHelper.sendPhonePeAppReturnedResultEvent(
                result.resultCode,
                result?.data?.extras?.getString("Status")
            )
            if (result.resultCode == Activity.RESULT_OK) {
                // A missing Status extra, or any value other than SUCCESS, falls to the else
                // branch. For example, RESULT_OK with no extras hides the link button with
                // CONSENT_LIMIT_BREACHED.
                when (result.data
                    ?.extras?.getString("Status")) {
                    Constants.GenericConstants.SUCCESS -> {
                        CommonAnalyticsHelper.sendMerchantCallbackSentEvent(
                            Constants.MerchantCallbackName.ON_CONSENT_GIVEN
                        )
                        activity.get()?.runOnUiThread {
                            callback.onConsentGiven()
                        }
                        // Repeats the full fetch, pre-checks included, with the token kept from
                        // the first call or restored from the Bundle.
                        getUserInstruments(token)
                    }
                    else -> {
                        sendHideLinkButtonCallback(LinkButtonHideReason.CONSENT_LIMIT_BREACHED)
                    }
                }
            } else {
                // Any result code other than RESULT_OK, such as RESULT_CANCELED when the user
                // backs out, is reported as consent not given. The analytics event is inside the
                // UI-thread block, so it is skipped if the activity is gone.
                activity.get()?.runOnUiThread {
                    CommonAnalyticsHelper.sendMerchantCallbackSentEvent(
                        Constants.MerchantCallbackName.ON_CONSENT_NOT_GIVEN
                    )
                    callback.onConsentNotGiven()
                }
            }
        }
        CommonAnalyticsHelper.sendSdkApiCalledEvent(Constants.SdkApiName.SDK_PHONEPE_USER_ACCOUNT_INIT)
    }

    @MerchantAPI
    @Throws(PhonePeInitException::class)
    fun getUserInstruments(token: String) {
        // Without SDK initialisation there is no object factory to read, so the merchant gets
        // SDK_INIT_NOT_CALLED before any state is touched.
        if (!ObjectFactory.isInitialized()) {
            sendInstrumentsReadyCallback(InstrumentsResultCode.SDK_INIT_NOT_CALLED)
            return
        }
        // objectFactory and token must be assigned before doPreChecks, which reads both.
        objectFactory = PhonePeInternal.getObjectFactory()
        this.token = token

        PhonePeInternal.onReceivePrimerToken(token)
        SdkLogger.i(TAG, "getUserInstruments called")
        CommonAnalyticsHelper.sendSdkApiCalledEvent(Constants.SdkApiName.SDK_GET_SAVED_INSTRUMENTS)

        val preCheckFailedResultCode = doPreChecks()
        if (preCheckFailedResultCode != null) {
            SdkLogger.i(TAG, "pre-checks failed with $preCheckFailedResultCode")
            sendInstrumentsReadyCallback(preCheckFailedResultCode)
            return
        }

        SdkLogger.i(TAG, "pre-checks passed")

        // doPreChecks has already confirmed the activity is present. Because the coroutine lives
        // in that activity's lifecycleScope, destroying the activity cancels the in-flight work.
        activity.get()?.lifecycleScope?.launch(Dispatchers.IO) {
            val mappingId = getUserMappingId()
            // A null or blank id, for example when the app-communication reply carries no
            // mappingId, ends the flow with APP_COMM_FAILED before any API call is made.
            if (mappingId.isNullOrBlank()) {
                sendInstrumentsReadyCallback(InstrumentsResultCode.APP_COMM_FAILED)
                return@launch
            }

            SavedInstrumentsAnalyticsHelper.sendSavedInstrumentsApiCallStartedEvent()

            val apiResponse = startGetInstrumentsApiCall(mappingId)
            // A null result means startGetInstrumentsApiCall did not produce a response within the
            // configured timeout.
            if (apiResponse == null) {
                SdkLogger.i(TAG, "api timeout")
                sendInstrumentsReadyCallback(InstrumentsResultCode.API_TIME_OUT)
                SavedInstrumentsAnalyticsHelper.sendSavedInstrumentsApiCallResultEvent(
                    Constants.GenericConstants.FAILURE
                )
                return@launch
            }

            SdkLogger.i(TAG, "reading response")
            val response = AbstractJson.fromJsonString(
                apiResponse.responseBody,
                PhonePeInternal.getObjectFactory(),
                GetInstrumentsResponseNetwork::class.java
            )

            // The returned SUCCESS or FAILURE string only feeds the analytics event below.
            // Merchant callbacks have already been sent inside handleApiResponse.
            val apiResponseResult = handleApiResponse(response, apiResponse)

            SavedInstrumentsAnalyticsHelper.sendSavedInstrumentsApiCallResultEvent(apiResponseResult)
        }
    }

    @MerchantAPI
    @Throws(PhonePeInitException::class)
    fun linkPhonePe() {
        // Depends on intentUrl having been set by a consent-intent response or restored from the
        // Bundle. Otherwise it is empty, and isConsentUrlInValid rejects it before objectFactory
        // is read.
        SdkLogger.i(TAG, "link ppe account called with $intentUrl uri")
        val props = mapOf(
            Constants.EventConstants.URI to intentUrl
        )
        CommonAnalyticsHelper.sendSdkApiCalledEvent(
            Constants.SdkApiName.LINK_SAVED_INSTRUMENTS_STARTED,
            props
        )

        // Consent url validation
        if (isConsentUrlInValid(intentUrl)) {
            sendHideLinkButtonCallback(hideReason = LinkButtonHideReason.INVALID_CONSENT_URL)
            return
        }

        // Intent validation
        val intent = getLinkInstrumentIntent(intentUrl)
        // The intent is pinned to the PhonePe package. If nothing in that package resolves the
        // URI, the link button is hidden instead of launching.
        val resolveInfo = Utils.getResolveInfo(objectFactory, intent)
        if (resolveInfo.isNullOrEmpty()) {
            sendHideLinkButtonCallback(LinkButtonHideReason.PPE_APP_NOT_FOUND_TO_HANDLE_INTENT)
            return
        }

        // The flag stays set from launch until the result callback clears it. A second tap in
        // between gets DUPLICATE_INTENT_LAUNCH, carrying the URL in additionalInfo, instead of a
        // second launch.
        SdkLogger.i(TAG, "all good in link method")
        // check intent launched flag
        if (isIntentLaunched.get()) {
            sendInstrumentsReadyCallback(
                InstrumentsResultCode.DUPLICATE_INTENT_LAUNCH,
                additionalInfo = intentUrl
            )
            return
        }
        // Set before launching, so a re-entrant call while the intent is starting is also
        // rejected.
        isIntentLaunched.set(true)

        SdkLogger.i(TAG, "launching intent to take consent")
        CommonAnalyticsHelper.sendPhonePeAppLaunchedEvent(
            intentUrl = intentUrl,
            intentHost = intent.data?.host,
            intentSchema = intent.data?.scheme,
            extraData =
            mapOf(
                Constants.EventConstants.IS_RESULT_LAUNCHER_NULL to (resultLauncher == null).toString()
            )
        )

        // launch intent for taking consent
        resultLauncher?.launch(intent)
    }

    @MerchantAPI
    fun onSaveInstanceState(outState: Bundle) {
        // Saves every field that must survive recreation. objectFactory is skipped when
        // getUserInstruments never ran, because reading it would throw.
        outState.run {
            putString(BUNDLE_KEY_INTENT_URL, intentUrl)
            putString(BUNDLE_KEY_TOKEN, token)
            putBoolean(BUNDLE_KEY_IS_INTENT_LAUNCHED, isIntentLaunched.get())
            if (::objectFactory.isInitialized) {
                putParcelable(BUNDLE_KEY_OBJECT_FACTORY, objectFactory)
            }
        }
    }

    @MerchantAPI
    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Missing string keys fall back to empty strings, and a missing boolean restores as false.
        savedInstanceState.run {
            this@PhonePeUserAccount.intentUrl = getString(BUNDLE_KEY_INTENT_URL) ?: ""
            this@PhonePeUserAccount.token = getString(BUNDLE_KEY_TOKEN) ?: ""
            this@PhonePeUserAccount.isIntentLaunched.set(getBoolean(BUNDLE_KEY_IS_INTENT_LAUNCHED))
            // the object factory is only saved once getUserInstruments has set it
            getParcelable<ObjectFactory>(BUNDLE_KEY_OBJECT_FACTORY)?.let {
                this@PhonePeUserAccount.objectFactory = it
            }
        }
    }

    private fun doPreChecks(): InstrumentsResultCode? {
        // The probe URI follows the simulator mode: PPESIM_LINK_INSTR under the simulator,
        // PPE_LINK_INSTR otherwise. It is used only by the last check below.
        val probeUri = if (!PhonePeInternal.isSimulator(objectFactory)) Constants.Uris.PPE_LINK_INSTR else Constants.Uris.PPESIM_LINK_INSTR
        // The first failing condition wins, so the order sets which code the merchant sees. For
        // example, an empty token with no network returns INVALID_TOKEN, not NETWORK_UNAVAILABLE.
        // A blank but non-empty token passes this check.
        return when {
            token.isEmpty() -> InstrumentsResultCode.INVALID_TOKEN
            !Utils.isPhonePeAppInstalled(objectFactory) -> InstrumentsResultCode.APP_NOT_INSTALLED
            !(objectFactory.get(IntentSDKConfig::class.java)).isPaymentInstrumentsEnabled ->
                InstrumentsResultCode.FEATURE_NOT_ENABLED
            !NetworkUtils.isNetworkAvailable(objectFactory) -> InstrumentsResultCode.NETWORK_UNAVAILABLE
            activity.get() == null -> InstrumentsResultCode.ACTIVITY_WEAK_REF_DESTROYED
            // The app is installed, but nothing in its package resolves the link URI, so the
            // result is reported as OLD_APP.
            Utils.getResolveInfo(objectFactory, getLinkInstrumentIntent(probeUri)).isNullOrEmpty() ->
                InstrumentsResultCode.OLD_APP
            else -> null
        }
    }

    /**
     * Builds an explicit intent: the URI as data, restricted to the package that
     * Utils.getPhonePePackageName returns for this factory.
     */
    private fun getLinkInstrumentIntent(uri: String): Intent {
        val packageName = Utils.getPhonePePackageName(objectFactory)
        return Intent().setData(Uri.parse(uri)).setPackage(packageName)
    }

    private fun isConsentUrlInValid(
        intentUrl: String
    ): Boolean {
        // Invalid when the URL is empty, or when it does not start with the link prefix for the
        // current mode. The empty check comes first, so objectFactory is only read for non-empty
        // URLs.
        return intentUrl.isEmpty() ||
            (PhonePeInternal.isSimulator(objectFactory) && !intentUrl.startsWith(Constants.Uris.PPESIM_LINK_INSTR)) ||
            (!PhonePeInternal.isSimulator(objectFactory) && !intentUrl.startsWith(Constants.Uris.PPE_LINK_INSTR))
    }

    /**
     * Sends one analytics event and one onInstrumentsReady callback. The event is recorded even
     * when the activity is gone and the callback is dropped.
     */
    private fun sendInstrumentsReadyCallback(
        resultCode: InstrumentsResultCode,
        instruments: List<Instrument>? = null,
        additionalInfo: String? = null,
        appCommRequiredForOCP: Boolean? = null
    ) {
        SdkLogger.i(
            TAG,
            "sending instruments ready callback with code = $resultCode," +
                " instrumentsSize = ${instruments?.size}, additionalInfo = $additionalInfo"
        )

        // Example: instruments [A available, ONE_CLICK_PAY unavailable, B available] give size 3,
        // enabled 2 and OCP false. If several ONE_CLICK_PAY entries exist, the last one decides
        // isOCPEnabled.
        var enabledInstrumentsSize = 0
        var isOCPEnabled = false
        instruments?.forEach {
            if (it.isAvailable) {
                enabledInstrumentsSize++
            }
            if (it.type == Constants.GenericConstants.ONE_CLICK_PAY) {
                isOCPEnabled = it.isAvailable
            }
        }

        CommonAnalyticsHelper.sendMerchantCallbackSentEvent(
            Constants.MerchantCallbackName.ON_INSTRUMENTS_READY,
            mapOf(
                Constants.EventConstants.RESULT_CODE_STR to resultCode.name,
                Constants.EventConstants.INSTRUMENTS_SIZE_STR to (instruments?.size.orZero()).toString(),
                Constants.EventConstants.ENABLED_INSTRUMENTS_SIZE_STR to enabledInstrumentsSize.toString(),
                Constants.EventConstants.ADDITIONAL_INFO to (additionalInfo ?: ""),
                Constants.EventConstants.OCP_ENABLED_STR to isOCPEnabled.toString(),
                Constants.EventConstants.APP_COMM_REQUIRED_FOR_OCP to appCommRequiredForOCP.orFalse().toString()
            )
        )
        activity.get()?.runOnUiThread {
            callback.onInstrumentsReady(resultCode, instruments, additionalInfo)
        }
    }

    private fun sendHideLinkButtonCallback(hideReason: LinkButtonHideReason) {
        SdkLogger.i(TAG, "sending hide link button callback with hide reason = ${hideReason.name}")
        CommonAnalyticsHelper.sendMerchantCallbackSentEvent(
            Constants.MerchantCallbackName.HIDE_LINK_BUTTON,
            mapOf(Constants.EventConstants.HIDE_REASON to hideReason.name)
        )
        activity.get()?.runOnUiThread {
            callback.hideLinkButton(hideReason)
        }
    }

    /**
     * Always false under the simulator. Otherwise it is true only when amountToCheck is positive,
     * the sub-entity id is non-blank and a one-click instrument is present. For example,
     * amountToCheck 0 gives false whatever the instruments are.
     */
    private fun isAppCommRequiredForOCP(
        apiResponse: GetInstrumentsResponseNetwork,
        merchantInstruments: List<Instrument>
    ): Boolean {
        var isAppCommRequired = false
        if (!PhonePeInternal.isSimulator(objectFactory)) {
            isAppCommRequired =
                apiResponse.getDataForSdk().amountToCheck > 0L &&
                !apiResponse.getDataForSdk().getSubEntityId().isNullOrBlank() &&
                PhonePeInstrumentHelper.isOneClickInstrumentPresent(merchantInstruments)
        }
        return isAppCommRequired
    }

    /**
     * Copies each network instrument field by field into the merchant-facing Instrument model,
     * keeping the list order.
     */
    private fun convertToMerchantInstruments(
        networkInstruments: List<NetworkInstrument>
    ): List<Instrument> {
        return networkInstruments.map {
            Instrument(
                it.getType(),
                it.getTitle(),
                it.getSubTitle(),
                it.getLogoUrl(),
                it.getAccountId(),
                it.getAvailable(),
                it.getPriority()
            )
        }.toMutableList()
    }

    /**
     * When the app confirms one-click pay is possible, each ONE_CLICK_PAY entry is replaced by
     * what updateAvailability(true) returns, and all other entries pass through unchanged. When it
     * is not possible, the list is returned as given.
     */
    private fun getUpdatedInstruments(
        isOcpPossible: Boolean,
        instruments: List<Instrument>
    ): List<Instrument> {
        return if (!isOcpPossible) {
            instruments
        } else {
            instruments.map {
                if (it.type == Constants.GenericConstants.ONE_CLICK_PAY) {
                    SdkLogger.i(TAG, "update OCP instrument")
                    it.updateAvailability(true)
                } else {
                    it
                }
            }
        }
    }

    /**
     * withTimeoutOrNull cancels the request block and returns null once
     * paymentInstrumentsApiCallTimeout elapses. The request object comes from the factory and is
     * filled with the mapping id, flow id and SDK context before being sent with the token.
     */
    private suspend fun startGetInstrumentsApiCall(
        mappingId: String
    ): NetworkResponseV2? {
        return withTimeoutOrNull(objectFactory.get(IntentSDKConfig::class.java).paymentInstrumentsApiCallTimeout) {
            val getInstrumentsRequest = objectFactory.get(GetInstrumentsRequest::class.java).apply {
                this.mappingId = mappingId
                this.flowId = PhonePeInternal.getFlowId(objectFactory)
                this.sdkContext =
                    objectFactory.get(SDKContext::class.java)
            }

            APIHelperV2.getPaymentInstruments(
                objectFactory,
                token,
                getInstrumentsRequest
            )
        }
    }

    /**
     * Under the simulator the session id stands in as the mapping id. Otherwise the id is
     * requested from the PhonePe app over app communication and parsed from its JSON reply as a
     * MappingModel.
     */
    private suspend fun getUserMappingId(): String? {
        return if (PhonePeInternal.isSimulator(objectFactory)) {
            objectFactory.getSessionId()
        } else {
            val appComMethod = AppCommunicationMethod.GetUserMappingId(objectFactory)
            val mappingObjectString =
                PhonePeInternal.startAppCommunication(objectFactory, appComMethod)
            val mappingModel = AbstractJson.fromJsonString(
                mappingObjectString,
                objectFactory,
                MappingModel::class.java
            )
            mappingModel.mappingId
        }
    }

    /**
     * The value starts as FAILURE and becomes SUCCESS for either recognised type. CONSENT_INTENT
     * still counts as SUCCESS even when its URL is then rejected inside
     * handleResponseConsentRequired.
     */
    private suspend fun handleApiResponse(response: GetInstrumentsResponseNetwork, apiResponse: NetworkResponseV2): String {
        var apiResponseResult = Constants.GenericConstants.FAILURE
        when (response.type) {
            GetInstrumentsResponseNetwork.Type.CONSENT_INTENT -> {
                handleResponseConsentRequired(response, apiResponse)
                apiResponseResult = Constants.GenericConstants.SUCCESS
            }

            GetInstrumentsResponseNetwork.Type.SAVED_INSTRUMENTS -> {
                handleResponsePaymentInstruments(response)
                apiResponseResult = Constants.GenericConstants.SUCCESS
            }

            // The response code and raw body go to the merchant in additionalInfo, so an
            // unrecognised reply can be inspected.
            GetInstrumentsResponseNetwork.Type.UNKNOWN -> {
                SdkLogger.i(TAG, "unexpected type in response")
                sendInstrumentsReadyCallback(
                    InstrumentsResultCode.INVALID_API_RESPONSE,
                    additionalInfo = "${apiResponse.responseCode}, ${apiResponse.responseBody}"
                )
            }
        }
        return apiResponseResult
    }

    /**
     * The link button is hidden with CONSENT_GRANTED after the instruments callback on both
     * branches, because a saved-instruments reply means consent already exists.
     */
    private suspend fun handleResponsePaymentInstruments(response: GetInstrumentsResponseNetwork) {
        SdkLogger.i(TAG, "saved instr type")
        val merchantPaymentInstruments = convertToMerchantInstruments(response.instruments)
        if (isAppCommRequiredForOCP(response, merchantPaymentInstruments)) {
            checkWithAppAndUpdateInstruments(response, merchantPaymentInstruments)
        } else {
            SdkLogger.i(TAG, "app comm not required")
            sendInstrumentsReadyCallback(
                InstrumentsResultCode.SUCCESS,
                merchantPaymentInstruments,
                appCommRequiredForOCP = false
            )
        }
        sendHideLinkButtonCallback(LinkButtonHideReason.CONSENT_GRANTED)
    }

    /**
     * Asks the PhonePe app whether one-click pay can cover amountToCheck for the sub-entity.
     * isAppCommRequiredForOCP has already required a non-blank sub-entity id, so the empty-string
     * fallback is only there for the nullable type.
     */
    private suspend fun checkWithAppAndUpdateInstruments(
        response: GetInstrumentsResponseNetwork,
        merchantInstruments: List<Instrument>
    ) {
        SdkLogger.i(TAG, "app comm required")
        val appComMethod = AppCommunicationMethod.OneClickPaymentCheck(
            objectFactory,
            response.getDataForSdk().getSubEntityId() ?: "",
            response.getDataForSdk().amountToCheck
        )
        val appResponseString = PhonePeInternal.startAppCommunication(objectFactory, appComMethod)
        val isOcpPossible = appComMethod.isOcpPossible(appResponseString)
        SdkLogger.i(TAG, "isOcpPayPossible = $isOcpPossible")
        sendInstrumentsReadyCallback(
            InstrumentsResultCode.SUCCESS,
            getUpdatedInstruments(isOcpPossible, merchantInstruments),
            appCommRequiredForOCP = true
        )
    }

    /**
     * Stores the redirect URL in intentUrl first, so that linkPhonePe and onSaveInstanceState see
     * it. An invalid URL ends with INVALID_API_RESPONSE carrying the body, and showLinkButton is
     * not called.
     */
    private fun handleResponseConsentRequired(
        response: GetInstrumentsResponseNetwork,
        apiResponse: NetworkResponseV2
    ) {
        SdkLogger.i(TAG, "consent not granted type")

        intentUrl = response.redirectUrl
        if (isConsentUrlInValid(intentUrl)) {
            SdkLogger.i(TAG, "invalid consent url")
            sendInstrumentsReadyCallback(
                InstrumentsResultCode.INVALID_API_RESPONSE,
                additionalInfo = apiResponse.responseBody
            )
            return
        }

        SdkLogger.i(TAG, "all good in getUserInstruments(consent not given), giving callback to show link button")
        CommonAnalyticsHelper.sendMerchantCallbackSentEvent(Constants.MerchantCallbackName.SHOW_LINK_BUTTON)
        activity.get()?.runOnUiThread {
            callback.showLinkButton()
        }
    }
}

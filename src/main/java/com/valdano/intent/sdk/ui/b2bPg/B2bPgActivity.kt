/*
 * Runs one payment step for a caller. The flow extra picks a V1 or V2 view model, the pay API
 * response string is handed to it, and the activity then acts on each screen state it emits: it
 * launches a UPI app, opens a web view, or finishes with a result. Results from the launched app
 * and from the web view bridge both go back into the view model, which emits the next state. The
 * response string and the app-launched flag survive recreation through saved instance state. Every
 * finish goes through exitFlow, which sends an analytics event before setResult and finish.
 */
package com.valdano.intent.sdk.ui.b2bPg

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.contracts.BridgeCallback
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.ui.B2BScreenState
import com.valdano.intent.sdk.ui.B2bPgApiResponse
import com.valdano.intent.sdk.ui.b2bPg.models.PayPageContext
import com.valdano.intent.sdk.ui.b2bPg.models.enums.B2bPgFlow
import com.valdano.intent.sdk.ui.b2bPg.vm.B2bPgBaseViewModel
import com.valdano.intent.sdk.ui.b2bPg.vm.B2bPgV1ViewModel
import com.valdano.intent.sdk.ui.b2bPg.vm.B2bPgV2ViewModel
import com.valdano.intent.sdk.ui.base.activity.WebPaymentActivity
import com.valdano.intent.sdk.utils.B2BAnalyticsHelper
import com.valdano.intent.sdk.utils.Constants
import com.valdano.intent.sdk.utils.UtilsKt.visibleOrGone
import com.valdano.intent.sdk.utils.WebViewUtil

internal class B2bPgActivity : WebPaymentActivity(), BridgeCallback {

    /**
     * Set once the UPI app has been started. openActivityForResult checks it so the app is not
     * launched twice, and it is saved and restored with instance state.
     */
    private var isAppIntentLaunched: Boolean = false
    private lateinit var b2BPgBaseViewModel: B2bPgBaseViewModel

    /**
     * Registered in a field initializer because registerForActivityResult must run before the
     * activity reaches STARTED. The launched app's result code and data go straight to the view
     * model.
     */
    private val activityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            b2BPgBaseViewModel.handleUPIIntentResult(it.resultCode, it.data)
        }

    companion object {
        private const val TAG = "PgActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra must be the exact name of a B2bPgFlow constant, such as "V1"; valueOf throws
        // for any other string.
        intent?.getStringExtra(Constants.BundleConstants.KEY_B2B_PG_FLOW)?.let {
            SdkLogger.i(TAG, "init pg vm of flow $it")
            initB2bPgBaseVM(B2bPgFlow.valueOf(it), intent.extras)
        } ?: run {
            SdkLogger.e(TAG, "KEY_B2B_PG_FLOW key not found in intent extras")
            sendErrorResultBack(
                Constants.ErrorCodes.ERROR_SDK_INTERNAL_ERROR_NO_PG_VM
            )
            return
        }

        var b2bApiResponse = intent.getStringExtra(Constants.BundleConstants.KEY_B2B_PG_RESPONSE)
        // On recreation the saved flag replaces false. The saved response replaces the intent's
        // value only when that key was saved; otherwise the intent value stays as the default.
        savedInstanceState?.let {
            isAppIntentLaunched = it.getBoolean(Constants.BundleConstants.KEY_APP_INTENT_LAUNCHED, false)
            b2bApiResponse = it.getString(Constants.BundleConstants.KEY_B2B_PG_RESPONSE, b2bApiResponse)
        }
        b2BPgBaseViewModel.handlePayApiResponse(b2bApiResponse)
        // B2BApiResult drives the next action through handleApiResponse, while B2BScreenResult
        // ends the flow through handleScreenResult.
        b2BPgBaseViewModel.b2BScreenState.observe(this) {
            when (it) {
                is B2BScreenState.B2BApiResult -> {
                    handleApiResponse(it.response)
                }
                is B2BScreenState.B2BScreenResult -> {
                    handleScreenResult(it.response, it.isCanceled, it.intentExtraBundle)
                }
            }
        }
        b2BPgBaseViewModel.isLoading.observe(this) {
            // Null loading values are skipped; true or false is passed to visibleOrGone for the
            // progress bar.
            if (it != null) {
                findViewById<View>(R.id.progressBar)?.visibleOrGone(it)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(Constants.BundleConstants.KEY_APP_INTENT_LAUNCHED, isAppIntentLaunched)
        // Blank responses are not saved, so a later onCreate falls back to the intent extra.
        b2BPgBaseViewModel.b2bApiResponse?.let {
            if (it.isNotBlank()) {
                outState.putString(Constants.BundleConstants.KEY_B2B_PG_RESPONSE, it)
            }
        }
    }

    /**
     * Called by the web view bridge with the page's result, which the view model turns into the
     * next screen state; the analytics event is sent afterwards.
     */
    override fun onComplete(result: String?) {
        b2BPgBaseViewModel.handleWebViewResult(
            result
        )
        B2BAnalyticsHelper.sendWebViewResultReceivedEvent(
            result
        )
    }

    private fun initB2bPgBaseVM(b2bPgFlow: B2bPgFlow, extras: Bundle?) {
        // The guard keeps a view model that is already assigned. ViewModelProvider also returns
        // the existing instance of that class for this activity, so the factory and extras are
        // used only on first creation.
        if (::b2BPgBaseViewModel.isInitialized.not()) {
            b2BPgBaseViewModel = when (b2bPgFlow) {
                B2bPgFlow.V1 ->
                    ViewModelProvider(
                        this, B2bPgV1ViewModel.B2bPgV1ViewModelFactory(
                            objectFactory,
                            extras
                        )
                    ).get(B2bPgV1ViewModel::class.java)
                B2bPgFlow.V2 ->
                    ViewModelProvider(
                        this, B2bPgV2ViewModel.B2bPgV2ViewModelFactory(
                            objectFactory,
                            extras,
                        )
                    ).get(B2bPgV2ViewModel::class.java)
            }
        }
    }

    private fun handleApiResponse(apiResponse: B2bPgApiResponse) {
        SdkLogger.i(TAG, "handling api response: $apiResponse")
        // Both failure types end the flow with RESULT_CANCELED and an error code. Intent and web
        // URL responses start the next step here, the collect response is passed back to the view
        // model, and any other type is ignored.
        when (apiResponse) {
            is B2bPgApiResponse.ApiFailureResponse ->
                sendErrorResultBack(Constants.ErrorCodes.ERROR_B2B_API_RETURNED_ERROR,
                    apiResponse.errorMessage)
            is B2bPgApiResponse.RequestParseErrorResponse ->
                sendErrorResultBack(Constants.ErrorCodes.ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE,
                    apiResponse.apiResponse)
            is B2bPgApiResponse.IntentResponse ->
                openActivityForResult(Uri.parse(apiResponse.intentUrl), apiResponse.targetAppPackageName)
            // UpiCollectResponse is matched by equality rather than by type check, so it is a
            // single instance.
            B2bPgApiResponse.UpiCollectResponse ->
                b2BPgBaseViewModel.handleUPICollectResult()
            is B2bPgApiResponse.WebUrlResponse ->
                openInWebView(apiResponse.webUrl, apiResponse.payPageContext)
            else -> {
                // no-op
            }
        }
    }

    private fun openActivityForResult(uri: Uri?, targetAppPackageName: String?) {
        // A null or blank package only reports the failure and sends an error result.
        // sendErrorResultBack has already called finish, so isFinishing is true below and the
        // launch is skipped with a log line.
        if (targetAppPackageName.isNullOrBlank()) {
            b2BPgBaseViewModel.sendOpenAppForIntentFailedEvent(
                uri?.toString(),
                targetAppPackageName,
                "TARGET_APP_PACKAGE_NAME_NULL"
            )
            SdkLogger.i(TAG, "Target app package name is null")
            sendErrorResultBack(Constants.ErrorCodes.ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL)
        } else {
            // A true flag, including one restored from saved state, stops a second launch of the
            // app.
            if (isAppIntentLaunched) {
                SdkLogger.i(TAG, "app intent was already launched")
                return
            }
        }

        val intent = Intent(Intent.ACTION_VIEW, uri)
        // setPackage limits resolution to the target app, so resolveActivity returns null when
        // that package has no activity for ACTION_VIEW on this URI.
        intent.setPackage(targetAppPackageName)

        if (!isFinishing) {
            if (intent.resolveActivity(packageManager) != null) {
                B2BAnalyticsHelper.sendOpenAppForIntentSuccessEvent(
                    uri?.toString(),
                    targetAppPackageName,
                    objectFactory.applicationContext?.packageName
                )
                SdkLogger.i(TAG, "starting app $targetAppPackageName")
                activityResultLauncher.launch(intent)
                // Set only after launch is called, so an unresolved intent leaves the flag false.
                isAppIntentLaunched = true
            } else {
                SdkLogger.i(TAG, "$targetAppPackageName cannot resolve intent")
                b2BPgBaseViewModel.sendOpenAppForIntentFailedEvent(
                    uri?.toString(),
                    targetAppPackageName,
                    "INTENT_RESOLVE_ACTIVITY_NULL"
                )
                sendErrorResultBack(Constants.ErrorCodes.ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME)
            }
        } else {
            SdkLogger.i(TAG, "activity is finishing, cannot launch intent")
        }
    }

    private fun handleScreenResult(
        result: String?,
        isCanceled: Boolean?,
        intentExtraBundle: Bundle?
    ) {
        val intent = Intent()
        // The transaction result goes under KEY_TRANSACTION_RESULT. Entries from the extra bundle
        // are merged in afterwards and overwrite keys with the same name.
        intent.putExtra(Constants.GenericConstants.KEY_TRANSACTION_RESULT, result)
        intentExtraBundle?.let {
            intent.putExtras(intentExtraBundle)
        }
        SdkLogger.i(
            TAG,
            "exiting, was cancelled = $isCanceled, key_txn_result = $result"
        )
        // Only an explicit true cancels; false or null returns RESULT_OK.
        if (isCanceled == true) {
            exitFlow(RESULT_CANCELED, intent)
        } else {
            exitFlow(RESULT_OK, intent)
        }
    }

    /**
     * Errors always end with RESULT_CANCELED; the message is added under KEY_ERROR_RESULT only
     * when it is not null.
     */
    private fun sendErrorResultBack(errorCode: String, errorMessage: String? = null) {
        val intent = Intent()
        intent.putExtra(Constants.GenericConstants.KEY_ERROR_CODE, errorCode)
        errorMessage?.let { intent.putExtra(Constants.GenericConstants.KEY_ERROR_RESULT, it) }
        exitFlow(RESULT_CANCELED, intent)
    }

    private fun exitFlow(resultCode: Int, intent: Intent) {
        // The analytics event sees the same code and intent the caller receives, and finish
        // follows setResult so that result is delivered.
        B2BAnalyticsHelper.sendMerchantResultSentEvent(
            resultCode,
            intent
        )
        setResult(resultCode, intent)
        finish()
    }

    private fun openInWebView(
        redirectUrl: String,
        payPageContext: PayPageContext
    ) {
        // The opening event is sent before validation, so URLs rejected below are still recorded.
        B2BAnalyticsHelper.sendWebViewOpeningStartedEvent(
            redirectUrl,
            objectFactory.applicationContext?.packageName
        )
        // A blank URL, or one WebViewUtil.validateUrl rejects, ends the flow with an error that
        // carries the URL as its message.
        if (redirectUrl.isBlank() || !WebViewUtil.validateUrl(redirectUrl)) {
            sendErrorResultBack(
                Constants.ErrorCodes.ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR,
                redirectUrl
            )
            return
        }
        SdkLogger.i(TAG, "opening in wv")
        openUrlInWebView(
            redirectUrl,
            payPageContext
        )
    }
}

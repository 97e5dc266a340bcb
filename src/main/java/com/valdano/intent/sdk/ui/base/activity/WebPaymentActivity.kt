/*
 * An abstract activity that hosts a web payment page in a WebFragment and bridges that page to
 * native Android code. The page's requests arrive through the BridgeCallback methods, and every
 * answer goes back through onBridgeCallBack. That method builds a JavaScript call from the
 * configured URL format and posts it as an EvaluateJS state on the activity's WebViewModel.
 * onCreate must run first, because it sets objectFactory and webViewModel, which the other methods
 * use. invokeAppIntent records the pending web callback in webIntentData, and the activity-result
 * launcher consumes and clears it when the launched app returns.
 */
package com.valdano.intent.sdk.ui.base.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.ViewModelProvider
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.bridges.WebBridgeUtils
import com.valdano.intent.sdk.bridges.models.SDKTOWebResponse
import com.valdano.intent.sdk.bridges.models.WebIntentData
import com.valdano.intent.sdk.contracts.BridgeCallback
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.PhonePeInternal
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.enums.PaymentUIState
import com.valdano.intent.sdk.models.IntentResponse
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationMethod
import com.valdano.intent.sdk.ui.b2bPg.models.PayPageContext
import com.valdano.intent.sdk.ui.base.fragment.WebFragment
import com.valdano.intent.sdk.ui.base.vm.WebViewModel
import com.valdano.intent.sdk.utils.BaseWebAnalyticsHelper
import com.valdano.intent.sdk.utils.Config
import com.valdano.intent.sdk.utils.Constants
import com.valdano.intent.sdk.utils.EventUtils
import com.valdano.intent.sdk.utils.Utils
import com.valdano.intent.sdk.utils.backpressutility.BackPressListener
import com.valdano.intent.sdk.utils.backpressutility.BackPressUtility
import com.valdano.intent.sdk.utils.backpressutility.RegisterBackPressListener

abstract class WebPaymentActivity : AppCompatActivity(), BridgeCallback, RegisterBackPressListener {

    /**
     * Holds the back-press listeners that are registered through RegisterBackPressListener;
     * onBackPressed notifies them before it shows the confirmation dialog.
     */
    private val backPressUtility = BackPressUtility()
    /**
     * Read from the launching intent in onCreate; touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var objectFactory: ObjectFactory
    private lateinit var webViewModel: WebViewModel

    /**
     * Context and callback name of the one pending app-intent request. A second invokeAppIntent
     * before the first result returns overwrites it, so only the latest callback receives the
     * result.
     */
    private var webIntentData: WebIntentData? = null

    // Reports the result of the launched app back to the web page that requested it
    private val invokeAppResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            SdkLogger.d(TAG, "result code from app: ${result.resultCode}")
            // With no pending request, only an analytics event is sent and nothing is reported to
            // the page.
            webIntentData?.also { data ->
                val intentResponse = IntentResponse.getResult(result.data)
                val failureResponse = objectFactory.getResponse(Constants.GenericConstants.FAILURE)
                // If the returned intent cannot be parsed into an IntentResponse, a generic
                // FAILURE response serialized to JSON is used instead.
                val responseData = intentResponse?.toString() ?: failureResponse.toJsonString()
                // Only RESULT_CANCELED carries responseData. Any other code reports RESULT_OK with
                // a null payload: resultCode 0 gives a cancelled response with data, while -1 or
                // any custom code gives RESULT_OK.
                val callbackData = result.resultCode.let { code ->
                    if(code == RESULT_CANCELED) {
                        WebBridgeUtils.createSDKToWebResponse(SDKTOWebResponse.RESULT_CANCELLED, responseData)
                    } else {
                        WebBridgeUtils.createSDKToWebResponse(SDKTOWebResponse.RESULT_OK, null)
                    }
                }
                onBridgeCallBack(
                    data.callback,
                    null,
                    null,
                    data.context,
                    callbackData
                )
                BaseWebAnalyticsHelper.sendCallbackReturnedToWebFromActivityResult(
                    data = callbackData,
                    context = data.context,
                    callback = webIntentData?.callback,
                    )
                // Cleared so that the same web callback is not answered twice.
                webIntentData = null
            } ?: BaseWebAnalyticsHelper.sendWebIntentDataEmpty()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activty_web_payment)
        // The !! makes a missing DATA_FACTORY extra crash the activity at start with a
        // NullPointerException.
        objectFactory = intent.getParcelableExtra(Constants.BundleConstants.DATA_FACTORY)!!
        // Scoped to this activity, so the same WebViewModel instance is returned across
        // configuration changes.
        webViewModel = ViewModelProvider(this)[WebViewModel::class.java]
        ObjectFactory.applicationContext = applicationContext
        // Registers the factory inside its own InitializationBundle under the key "ObjectFactory".
        objectFactory.get(ObjectFactory.InitializationBundle::class.java)["ObjectFactory"] = objectFactory
        Utils.setUpResponseCache(objectFactory)
    }

    override fun onBridgeCallBack(
        callback: String?,
        error: String?,
        response: String?,
        context: String?,
        body: String?
    ) {

        // The format receives five positional arguments, in this order: callback, error, response,
        // context, body.
        val format = objectFactory.get(Config::class.java).webUrlFormat
        val javaScript = java.lang.String.format(format, callback, error, response, context, body)
        SdkLogger.d(TAG, "onBridgeCallBack: $javaScript")
        // postValue lets bridge calls arrive off the main thread. While the activity is finishing,
        // the script is dropped.
        if (!this@WebPaymentActivity.isFinishing)
            webViewModel.uiState.postValue(PaymentUIState.EvaluateJS(javaScript))
    }

    fun openUrlInWebView(url: String, payPageContext: PayPageContext) {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        // The safe call tolerates a layout without the progress bar.
        progressBar?.setVisibility(View.GONE)

        // Cached before the fragment is created, so the pay page context can be looked up by this
        // key.
        objectFactory.cache(WebFragment.ARG_KEY_PAY_PAGE_CONTEXT, payPageContext)

        // replace keeps a single fragment in the container. commit is asynchronous, so the
        // fragment is attached later.
        supportFragmentManager.beginTransaction()
            .replace(
                findViewById<FragmentContainerView>(R.id.fragment_container_core_view)!!.id,
                WebFragment.getInstance(url, objectFactory),
            ).commit()
    }

    override fun registerBackPressListener(backPressListener: BackPressListener) {
        backPressUtility.registerBackPressListener(backPressListener)
    }

    override fun unRegisterBackPressListener(backPressListener: BackPressListener) {
        backPressUtility.unRegisterBackPressListener(backPressListener)
    }

    override fun isOneClickPayPossible(
        context: String?,
        subEntityId: String,
        amount: Long,
        callback: String?
    ) {
        // The string produced by the one-click check is passed to the page's callback as the body
        // argument.
        PhonePeInternal.startAppCommunication(
            objectFactory,
            AppCommunicationMethod.OneClickPaymentCheck(
                objectFactory,
                subEntityId,
                amount
            )
        ) {
            onBridgeCallBack(
                callback,
                null,
                null,
                context,
                it
            )
        }
    }

    override fun invokeAppIntent(context: String?, intentUrl: String, targetAppPackageName: String?, callback: String?) {
        SdkLogger.i(TAG, "invoking app intent, url=$intentUrl")
        try {
            // Stored before the launch so the result launcher can route the launched app's result
            // back to this callback.
            webIntentData = WebIntentData(context, callback)
            val uri = Uri.parse(intentUrl)
            SdkLogger.d(TAG, "request activity start for result for uri = {%s}.".format(uri))
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // A package name restricts the intent to that app; a blank or null one lets any app
            // that handles the URI open it.
            if (!targetAppPackageName.isNullOrBlank()) {
                intent.setPackage(targetAppPackageName)
            }
            // While finishing, nothing is launched and no callback is sent.
            if (!this@WebPaymentActivity.isFinishing) {
                SdkLogger.d(TAG, "starting activity for intent = {%s}.".format(intent))
                // resolveActivity returns null when no installed activity can handle the intent.
                if (intent.resolveActivity(this.packageManager) != null) {
                    val response = WebBridgeUtils.createSDKToWebResponse(SDKTOWebResponse.APP_INTENT_LAUNCH_SUCCESS, null)
                    BaseWebAnalyticsHelper.sendInvokeAppIntentResponseReturned(status = Constants.GenericConstants.SUCCESS, response = response)
                    // The page first hears that the launch succeeded; the final outcome arrives
                    // later through invokeAppResultLauncher, on the same callback name.
                    onBridgeCallBack(
                        callback = callback,
                        error = null,
                        response = null,
                        context = context,
                        body = response
                    )
                    invokeAppResultLauncher.launch(intent)
                } else {
                    SdkLogger.i(TAG, "no pkg found to launch intent")
                    val reason = "INTENT_RESOLVE_ACTIVITY_NULL"
                    BaseWebAnalyticsHelper.sendInvokeAppIntentResponseReturned(status = Constants.GenericConstants.FAILURE, response = reason)
                    // Failure goes in the error argument with a null body, unlike the success
                    // path, which uses body.
                    onBridgeCallBack(
                        callback = callback,
                        error = WebBridgeUtils.createSDKToWebResponse(SDKTOWebResponse.APP_INTENT_LAUNCH_FAILED, reason),
                        response = null,
                        context = context,
                        body = null,
                    )
                }
            }
        } catch (ex: Exception) {
            SdkLogger.i(TAG, "error in invokeAppIntent", ex)
            BaseWebAnalyticsHelper.sendInvokeAppIntentResponseReturned(status = Constants.GenericConstants.FAILURE, response = ex.localizedMessage)
            // Any exception, for example from parsing the URL or from launching, is reported as
            // GENERIC_EXCEPTION with the exception's message.
            onBridgeCallBack(
                callback = callback,
                error = WebBridgeUtils.createSDKToWebResponse(SDKTOWebResponse.GENERIC_EXCEPTION, ex.localizedMessage),
                response = null,
                context = context,
                body = null,
            )
        }
    }

    override fun onBackPressed() {
        // Listeners are notified first, and the confirmation dialog is then shown in every case.
        backPressUtility.onBackPressed()
        val builder = AlertDialog.Builder(this)
        builder
            .setOnCancelListener {
                // Cancelling the dialog through the back key or an outside touch has the same
                // effect as choosing No.
                webViewModel.uiState.postValue(PaymentUIState.BackPressedDeclined)
            }.apply {
                setCancelable(true)
                setMessage(getString(R.string.payment_cancel_confirmation))
                setPositiveButton(
                    getString(R.string.yes)
                ) { _, _ ->
                    SdkLogger.d(TAG, "BACK_PRESSED: YES")
                    webViewModel.uiState.postValue(PaymentUIState.BackPressedConfirmed)
                    EventUtils.sendEvent(
                        Constants.Events.WEB_ACTIVITY_BACK_PRESSED,
                        null,
                    )
                    // The activity finishes only after Yes is chosen.
                    finish()
                }
                setNegativeButton(
                    getString(R.string.no)
                ) { dialog, _ ->
                    SdkLogger.d(TAG, "BACK_PRESSED: NO")

                    webViewModel.uiState.postValue(PaymentUIState.BackPressedDeclined)
                    dialog.dismiss()
                }
            }.show()
    }

    companion object {
        private const val TAG = "WebPaymentActivity"
    }
}

/*
 * Hosts a web view that loads a payment page URL from the fragment arguments and exposes several
 * JavaScript bridge objects taken from an ObjectFactory. onViewCreated sets things up in order: it
 * finds the view, reads the factory and gets an activity-scoped view model. It then builds the
 * initialization bundle, installs the bridges and clients, and either restores saved state or
 * loads the URL. Scripts reach the page through the view model's uiState. onDestroy detaches the
 * bridges, destroys the view and then flushes the HTTP response cache through the factory.
 */
package com.valdano.intent.sdk.ui.base.fragment

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.bridges.BridgeHandler
import com.valdano.intent.sdk.bridges.DataStore
import com.valdano.intent.sdk.bridges.FakeWebBridgeHandler
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.enums.PaymentUIState
import com.valdano.intent.sdk.models.SDKContext
import com.valdano.intent.sdk.ui.b2bPg.BaseWebChromeClient
import com.valdano.intent.sdk.ui.b2bPg.models.PayPageContext
import com.valdano.intent.sdk.ui.base.activity.WebPaymentActivity
import com.valdano.intent.sdk.ui.base.vm.WebViewModel
import com.valdano.intent.sdk.utils.Constants
import com.valdano.intent.sdk.utils.Utils
import com.valdano.intent.sdk.utils.UtilsKt
import com.valdano.intent.sdk.utils.web.PaymentWebviewClient
import com.valdano.intent.sdk.utils.web.PaymentWebviewClientCallback
import com.valdano.intent.sdk.widgets.PhWebView

class WebFragment : Fragment(), PaymentWebviewClientCallback {

    /**
     * A single instance is registered under two JavaScript names, so both page-side objects share
     * its state.
     */
    private val fakeWebBridgeHandler = FakeWebBridgeHandler()
    private lateinit var dataStore: DataStore
    private lateinit var bridgeHandler: BridgeHandler
    private lateinit var webView: PhWebView
    private lateinit var objectFactory: ObjectFactory
    private lateinit var webViewModel: WebViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_web, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The non-null assertion makes the fragment fail fast if fragment_web has no webView view.
        webView = requireView().findViewById<PhWebView>(R.id.webView)!!
        // Obtain the object factory
        objectFactory = arguments?.getParcelable<ObjectFactory>(Constants.BundleConstants.DATA_FACTORY) as ObjectFactory
        // Scoped to the activity, so any component sharing that activity can push scripts to this
        // page through uiState.
        webViewModel = ViewModelProvider(requireActivity()).get(WebViewModel::class.java)
        // get the bundle
        val initializationBundle =
            objectFactory.get(ObjectFactory.InitializationBundle::class.java)

        // The callback must be in the bundle before initializeWebView, because the bridge handler
        // and data store are built from that bundle.
        if (activity is WebPaymentActivity) {
            initializationBundle[Constants.GenericConstants.BRIDGE_CALLBACK] = (activity as WebPaymentActivity)
        }
        // Bridges and clients are installed before restoreState or loadUrl, so the page's first
        // scripts can already see them.
        initializeWebView(initializationBundle)
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        }
        // Only EvaluateJS states are acted on; every other PaymentUIState is ignored here.
        webViewModel.uiState.observe(viewLifecycleOwner) { state ->
            if (state is PaymentUIState.EvaluateJS) {
                evaluateJavascript(javaScript = state.javaScript)
            }
        }
        // A restored page keeps its place and history; only a new fragment loads the initial URL.
        if (savedInstanceState == null) openUrlInWebView(arguments?.getString(URL))
    }

    companion object {
        private const val URL = "URL"
        private const val TAG = "WebFragment"
        const val ARG_KEY_PAY_PAGE_CONTEXT = "payPageContext"

        /**
         * Packs the URL and factory into the arguments that onViewCreated reads back.
         */
        fun getInstance(url: String, objectFactory: ObjectFactory): Fragment =
            WebFragment().apply {
                arguments = Bundle().apply {
                    putString(URL, url)
                    putParcelable(Constants.BundleConstants.DATA_FACTORY, objectFactory)
                }
            }
    }

    private fun initializeWebView(initializationBundle: ObjectFactory.InitializationBundle) {
        bridgeHandler =
            objectFactory.get(BridgeHandler::class.java, initializationBundle)
        dataStore = objectFactory.get(DataStore::class.java, initializationBundle)
        if (UtilsKt.isAppSDKVersionGreaterThan(Build.VERSION_CODES.LOLLIPOP)) {
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        webView.webChromeClient = BaseWebChromeClient(objectFactory)
        // Get PayPageContext object stored in factory
        val payPageContext = (objectFactory.get<PayPageContext>(ARG_KEY_PAY_PAGE_CONTEXT)
            ?: PayPageContext()).apply { sdkContext = objectFactory.get(SDKContext::class.java).toJsonString() }
        with(webView) {
            addJavascriptInterface(payPageContext, PayPageContext.BRIDGE_NAME)
            addJavascriptInterface(dataStore, DataStore.TAG)
            addJavascriptInterface(bridgeHandler, BridgeHandler.TAG)
            addJavascriptInterface(fakeWebBridgeHandler, FakeWebBridgeHandler.SMS_MANAGER_TAG)
            addJavascriptInterface(
                fakeWebBridgeHandler,
                FakeWebBridgeHandler.PERMISSION_MANAGER_TAG
            )
            webViewClient = PaymentWebviewClient(this@WebFragment)
        }
        // Passing true clears the disk cache as well as the memory cache.
        webView.clearCache(true)
    }

    override fun onStop() {
        webView.removeAllViews()
        super.onStop()
    }

    /**
     * These interface names must match the ones registered in initializeWebView, or a bridge would
     * stay reachable until destroy.
     */
    private fun stopWebView() {
        webView.stopLoading()
        webView.webChromeClient = null
        webView.removeJavascriptInterface(BridgeHandler.TAG)
        webView.removeJavascriptInterface(DataStore.TAG)
        webView.removeJavascriptInterface(FakeWebBridgeHandler.SMS_MANAGER_TAG)
        webView.removeJavascriptInterface(FakeWebBridgeHandler.PERMISSION_MANAGER_TAG)
        webView.removeJavascriptInterface(PayPageContext.BRIDGE_NAME)
        webView.clearHistory()
        webView.destroy()
    }

    /**
     * The saved back/forward state is what onViewCreated passes to restoreState when the fragment
     * is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    private fun openUrlInWebView(url: String?) {
        webView.settings?.cacheMode = WebSettings.LOAD_DEFAULT
        // A null URL returns before loading, but the cache mode has already been set.
        webView.loadUrl(url ?: return)
    }

    override fun onReceivedError(url: String, error: String, title: String) {
        SdkLogger.d(TAG, "onReceivedError")
    }

    override fun onPageFinished(url: String) {
    }

    /**
     * Child views are removed and the web view destroyed before the factory's HTTP response cache
     * is flushed.
     */
    override fun onDestroy() {
        webView.removeAllViews()
        stopWebView()
        Utils.flushHttpResponseCache(objectFactory)
        super.onDestroy()
    }

    /**
     * runOnUiThread runs the block at once when called on the UI thread and otherwise posts it
     * there; the script's result callback is left empty.
     */
    private fun evaluateJavascript(javaScript: String) {
        requireActivity().runOnUiThread {
            webView.evaluateJavascript(javaScript) {
            }
        }
    }
}

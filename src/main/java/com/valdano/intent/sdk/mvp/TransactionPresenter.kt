/*
 * Internal presenter contract that receives events as calls returning Unit: the starting Intent
 * with any saved Bundle, back presses with confirm or cancel, retry, activity results, page load
 * start and finish, and script-side messages.
 */
package com.valdano.intent.sdk.mvp

import android.content.Intent
import android.os.Bundle
import com.valdano.intent.sdk.models.IntentResponse
import com.valdano.intent.sdk.models.UrlConfig

internal interface TransactionPresenter {
    fun onRequestReceived(startIntent: Intent?, savedInstanceState: Bundle?)
    fun onBackPressed()
    fun saveInstanceState(bundle: Bundle?)
    fun onDestroy()
    fun onBackPressConfirmed()
    fun onBackPressCancelled()
    fun onRetryPressed()
    fun onActivityResult(wasCanceled: Boolean, intentResponse: IntentResponse?)
    /**
     * The context, the load flag and the callback all arrive as nullable strings rather than typed
     * values.
     */
    fun onJSLoadStateChanged(context: String?, isJSLoaded: String?, callback: String?)
    fun onShowLoader(context: String?, showLoader: String?, callback: String?)
    fun onJusPayTransactionCompleted(transactionId: String?, status: String?, isSuccess: Boolean)
    fun onComplete(result: String?)
    fun keepUrl(urlConfig: UrlConfig?)
    fun onPageLoadStart(url: String?)
    fun onPageFinished(presentUrl: String?)
}

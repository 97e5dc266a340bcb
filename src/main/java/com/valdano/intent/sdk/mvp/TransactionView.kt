/*
 * Internal view contract that exposes a nullable Context and commands returning Unit for loading
 * state, errors, web or activity navigation, ending with a result or a cancel, and alerts.
 */
package com.valdano.intent.sdk.mvp

import android.content.Context
import android.net.Uri

internal interface TransactionView {
    val context: Context?
    fun setLoadingStatus(status: Boolean)
    fun showError(error: String?, showRetry: Boolean)
    fun openUrlInWebView(url: String?)
    fun openActivityForResult(url: Uri?)
    fun endWithResult(result: String?)
    fun endWithCancel(result: String?)
    fun onBridgeCallBack(
        callback: String?,
        error: String?,
        response: String?,
        context: String?,
        body: String?
    )

    fun showAlert()
}

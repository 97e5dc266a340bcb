/*
 * Declares four host-side operations: delivering a callback with error, response, context and
 * body, completing with a result, launching an app intent, and a one-click pay check for an
 * amount.
 */
package com.valdano.intent.sdk.contracts

interface BridgeCallback {
    fun onBridgeCallBack(
        callback: String?,
        error: String?,
        response: String?,
        context: String?,
        body: String?
    )

    fun onComplete(result: String?)

    fun invokeAppIntent(
        context: String?,
        intentUrl: String,
        targetAppPackageName: String?,
        callback: String?
    )

    fun isOneClickPayPossible(
        context: String?,
        subEntityId: String,
        amount: Long,
        callback: String?
    )
}

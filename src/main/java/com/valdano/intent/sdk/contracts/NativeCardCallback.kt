/*
 * Public single-method callback that passes a nullable URL string to its implementer.
 */
package com.valdano.intent.sdk.contracts

interface NativeCardCallback {
    fun openUrlInWebView(url: String?)
}

/*
 * Models two screen states: a result with optional cancel flag and extras bundle, or a wrapped
 * B2bPgApiResponse.
 */
package com.valdano.intent.sdk.ui

import android.os.Bundle

internal sealed class B2BScreenState {
    data class B2BScreenResult(val response: String?, val isCanceled: Boolean?, val intentExtraBundle: Bundle? = null): B2BScreenState()
    data class B2BApiResult(val response: B2bPgApiResponse): B2BScreenState()
}

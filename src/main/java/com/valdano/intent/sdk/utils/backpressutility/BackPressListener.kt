package com.valdano.intent.sdk.utils.backpressutility

/**
 * Returns true when the back press was handled here.
 */
interface BackPressListener {
    fun onBackPressed(): Boolean
}

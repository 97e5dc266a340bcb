package com.valdano.intent.sdk.bridges

import android.webkit.JavascriptInterface

/**
 * A fake implementation of Web Bridge handler
 * which will be used for exposing [JavascriptInterface] methods
 * like [BridgeHandler].
 *
 */
class FakeWebBridgeHandler {
    /**
     * Does nothing; it gives the object a method reachable from JavaScript.
     */
    @JavascriptInterface
    fun fakeMethod() {
        /* Nothing to do here */
    }

    companion object {
        const val SMS_MANAGER_TAG = "SMSManager"
        const val PERMISSION_MANAGER_TAG = "PermissionManager"
    }
}

/*
 * Guards which URLs may be opened, logging each verdict through SdkLogger.
 */
package com.valdano.intent.sdk.utils

import com.valdano.intent.sdk.core.logger.SdkLogger
import java.net.URL
import java.util.Locale

object WebViewUtil {

    private val TAG = "WebViewUtil"

    // Only https urls on the trusted host suffix without javascript are allowed
    @JvmStatic
    fun validateUrl(openUrl: String?): Boolean {
        // Checks short-circuit in order, so the host is parsed only for non-empty https strings;
        // the javascript test ignores case.
        return (!openUrl.isNullOrEmpty() &&
            openUrl.lowercase(Locale.ROOT).startsWith("https://") &&
            URL(openUrl).host.endsWith(".paygateway.example") &&
            !openUrl.lowercase(Locale.ROOT).contains("javascript"))
            .also { SdkLogger.d(TAG, "$openUrl url validity result : $it") }
    }
}

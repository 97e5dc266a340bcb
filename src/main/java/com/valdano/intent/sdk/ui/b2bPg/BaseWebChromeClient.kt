/*
 * Logs a web view's JavaScript console entries through SdkLogger under the tag "WV_CONSOLE",
 * passing on the message, line number and source id. Its body matches B2BPGWebChromeClient line
 * for line. The WebView invokes onConsoleMessage for each console entry, and the entry's level
 * selects the logger method.
 */
package com.valdano.intent.sdk.ui.b2bPg

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.logger.SdkLogger

internal class BaseWebChromeClient(val objectFactory: ObjectFactory?) : WebChromeClient() {

    companion object {
        const val WEB_VIEW_CONSOLE = "WV_CONSOLE"
    }

    /**
     * LOG, ERROR, DEBUG, WARNING and TIP each go to a separate SdkLogger web call. Any other level
     * falls into the else branch and is dropped.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        when (consoleMessage.messageLevel()) {
            ConsoleMessage.MessageLevel.LOG -> {
                SdkLogger.webL(
                    WEB_VIEW_CONSOLE,
                    consoleMessage.message(),
                    consoleMessage.lineNumber(),
                    consoleMessage.sourceId()
                )
            }
            ConsoleMessage.MessageLevel.ERROR -> {
                SdkLogger.webE(
                    WEB_VIEW_CONSOLE,
                    consoleMessage.message(),
                    consoleMessage.lineNumber(),
                    consoleMessage.sourceId()
                )
            }
            ConsoleMessage.MessageLevel.DEBUG -> {
                SdkLogger.webD(
                    WEB_VIEW_CONSOLE,
                    consoleMessage.message(),
                    consoleMessage.lineNumber(),
                    consoleMessage.sourceId()
                )
            }
            ConsoleMessage.MessageLevel.WARNING -> {
                SdkLogger.webW(
                    WEB_VIEW_CONSOLE,
                    consoleMessage.message(),
                    consoleMessage.lineNumber(),
                    consoleMessage.sourceId()
                )
            }
            ConsoleMessage.MessageLevel.TIP -> {
                SdkLogger.webT(
                    WEB_VIEW_CONSOLE,
                    consoleMessage.message(),
                    consoleMessage.lineNumber(),
                    consoleMessage.sourceId()
                )
            }
            else -> {
                // no-op
            }
        }
        // False tells the WebView the entry was not consumed, so its built-in console handling
        // still runs.
        return false
    }
}

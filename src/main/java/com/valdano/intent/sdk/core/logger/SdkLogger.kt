/*
 * Routes every SDK log call through one swappable ILoggerStrategy held in a singleton, so callers
 * never choose a backend themselves. Until init runs, the strategy is a ReleaseLoggerStrategy with
 * logging off, so calls made that early print nothing. init swaps in a new strategy, and each
 * later call reads whichever one is current.
 */
package com.valdano.intent.sdk.core.logger

import com.valdano.intent.sdk.core.logger.strategy.ILoggerStrategy
import com.valdano.intent.sdk.core.logger.strategy.ReleaseLoggerStrategy
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

internal object SdkLogger {
    private var loggerStrategy: ILoggerStrategy = ReleaseLoggerStrategy(false)

    /**
     * Each call builds a fresh strategy and replaces the previous one. init(true) turns on i and
     * the web methods, while d, e, v and w stay silent under this strategy.
     */
    fun init(enableLogging: Boolean) {
        loggerStrategy = ReleaseLoggerStrategy(enableLogging)
    }

    @JvmStatic
    @JvmOverloads
    fun d(tag: String, message: String, exception: Exception? = null) {
        loggerStrategy.d(tag, message, exception)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, message: String, exception: Exception? = null) {
        loggerStrategy.e(tag, message, exception)
    }

    @JvmStatic
    @JvmOverloads
    fun v(tag: String, message: String, exception: Exception? = null) {
        loggerStrategy.v(tag, message, exception)
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, message: String, exception: Exception? = null) {
        loggerStrategy.w(tag, message, exception)
    }

    @JvmStatic
    @JvmOverloads
    fun i(tag: String, message: String, exception: Exception? = null) {
        loggerStrategy.i(tag, message, exception)
    }

    @JvmStatic
    fun webD(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        loggerStrategy.webD(tag, message, lineNumber, sourceId)
    }

    @JvmStatic
    fun webL(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        loggerStrategy.webL(tag, message, lineNumber, sourceId)
    }

    @JvmStatic
    fun webE(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        loggerStrategy.webE(tag, message, lineNumber, sourceId)
    }

    @JvmStatic
    fun webT(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        loggerStrategy.webT(tag, message, lineNumber, sourceId)
    }

    @JvmStatic
    fun webW(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        loggerStrategy.webW(tag, message, lineNumber, sourceId)
    }
}

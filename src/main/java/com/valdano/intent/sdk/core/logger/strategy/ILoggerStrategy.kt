/*
 * Defines the logging contract and its shared formatting: each default that prints first adds a
 * suffix to the caller's tag and, for web calls, folds message, line number and source id into one
 * string. Subclasses gate output by overriding these methods and calling super, which @CallSuper
 * asks lint to enforce.
 */
package com.valdano.intent.sdk.core.logger.strategy

import android.util.Log
import androidx.annotation.CallSuper

internal interface ILoggerStrategy {
    companion object {
        private const val PPE = "PPE"
        private const val WEB_VIEW = "WV"
    }

    // d, e, v and w log nothing unless a strategy overrides them
    fun d(tag: String, message: String, e: Exception?) {
    }

    fun e(tag: String, message: String, e: Exception?) {
    }

    fun v(tag: String, message: String, e: Exception?) {
    }

    fun w(tag: String, message: String, e: Exception?) {
    }

    @CallSuper
    fun i(tag: String, message: String, e: Exception?) {
        e?.run {
            Log.i(getPpeTag(tag), message, e)
        } ?: Log.i(getPpeTag(tag), message)
    }

    @CallSuper
    fun webD(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        Log.d(getPpeTag(tag), getMessageToLogForWeb(message, lineNumber, sourceId))
    }

    @CallSuper
    fun webW(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        Log.w(getPpeTag(tag), getMessageToLogForWeb(message, lineNumber, sourceId))
    }

    /**
     * webL and webT both write at info level, so the two can be told apart only by the tag passed
     * in.
     */
    @CallSuper
    fun webL(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        Log.i(getPpeTag(tag), getMessageToLogForWeb(message, lineNumber, sourceId))
    }

    @CallSuper
    fun webE(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        Log.e(getPpeTag(tag), getMessageToLogForWeb(message, lineNumber, sourceId))
    }

    @CallSuper
    fun webT(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        Log.i(getPpeTag(tag), getMessageToLogForWeb(message, lineNumber, sourceId))
    }

    private fun getMessageToLogForWeb(message: String?, lineNumber: Int?, sourceId: String?): String {
        return "$WEB_VIEW: Message : $message, LineNumber : $lineNumber, SourceId : $sourceId"
    }

    /**
     * For tag Auth this returns Auth_PPE.
     */
    fun getPpeTag(tag: String): String {
        return "${tag}_$PPE"
    }
}

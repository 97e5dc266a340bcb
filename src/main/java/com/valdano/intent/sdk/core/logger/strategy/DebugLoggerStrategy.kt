package com.valdano.intent.sdk.core.logger.strategy

import android.util.Log
import androidx.annotation.CallSuper

/**
 * Unlike ReleaseLoggerStrategy, this has no on/off flag, so every level, including i and the web
 * methods, always reaches Logcat.
 */
object DebugLoggerStrategy : ILoggerStrategy {

    override fun d(tag: String, message: String, e: Exception?) {
        // Log.d returns an Int, so the run block is never null and the elvis branch runs only when
        // e is null.
        e?.run {
            Log.d(getPpeTag(tag), message, e)
        } ?: Log.d(getPpeTag(tag), message)
    }

    override fun e(tag: String, message: String, e: Exception?) {
        e?.run {
            Log.e(getPpeTag(tag), message, e)
        } ?: Log.e(getPpeTag(tag), message)
    }

    override fun v(tag: String, message: String, e: Exception?) {
        e?.run {
            Log.v(getPpeTag(tag), message, e)
        } ?: Log.v(getPpeTag(tag), message)
    }

    override fun w(tag: String, message: String, e: Exception?) {
        e?.run {
            Log.w(getPpeTag(tag), message, e)
        } ?: Log.w(getPpeTag(tag), message)
    }

    /**
     * Only calls the interface default, which logs at info level with no gate.
     */
    @CallSuper
    override fun i(tag: String, message: String, e: Exception?) {
        super.i(tag, message, e)
    }

    @CallSuper
    override fun webD(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        super.webD(tag, message, lineNumber, sourceId)
    }

    @CallSuper
    override fun webW(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        super.webW(tag, message, lineNumber, sourceId)
    }

    @CallSuper
    override fun webL(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        super.webL(tag, message, lineNumber, sourceId)
    }

    @CallSuper
    override fun webE(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        super.webE(tag, message, lineNumber, sourceId)
    }

    @CallSuper
    override fun webT(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        super.webT(tag, message, lineNumber, sourceId)
    }

    override fun getPpeTag(tag: String): String {
        return super.getPpeTag(tag)
    }
}

/*
 * Sends d, e, v and w straight to Android Log under the suffixed tag, with no enable flag; i and
 * the web methods keep the interface defaults.
 */
package com.valdano.intent.sdk.core.logger.strategy

import android.util.Log

object DebugLoggerStrategy : ILoggerStrategy {

    override fun d(tag: String, message: String, e: Exception?) {
        // run returns the Int from Log, which is never null, so the elvis branch runs only when e
        // is null and logs without a throwable.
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
}

/*
 * Gates the otherwise ungated interface defaults behind one flag fixed at construction: each
 * override forwards to super only when enableLogs is true and otherwise drops the call.
 */
package com.valdano.intent.sdk.core.logger.strategy

/**
 * enableLogs gates only i and the web methods. d, e, v and w keep the empty interface defaults
 * and never print, whatever the flag.
 */
class ReleaseLoggerStrategy(private val enableLogs: Boolean) : ILoggerStrategy {

    /**
     * Forwarding through super keeps the tag suffix and the info level from the interface, so with
     * the flag on this prints exactly what the default would.
     */
    override fun i(tag: String, message: String, e: Exception?) {
        if (enableLogs) {
            super.i(tag, message, e)
        }
    }

    /**
     * Each web method uses the same gate; with the flag off, the web message string is never
     * built.
     */
    override fun webD(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        if (enableLogs) {
            super.webD(tag, message, lineNumber, sourceId)
        }
    }

    override fun webW(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        if (enableLogs) {
            super.webW(tag, message, lineNumber, sourceId)
        }
    }

    override fun webL(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        if (enableLogs) {
            super.webL(tag, message, lineNumber, sourceId)
        }
    }

    override fun webE(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        if (enableLogs) {
            super.webE(tag, message, lineNumber, sourceId)
        }
    }

    override fun webT(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        if (enableLogs) {
            super.webT(tag, message, lineNumber, sourceId)
        }
    }
}

/*
 * Reads one instrument entry of an instruments response from its JSON fields. Type, title and logo
 * URL are cast as non-null strings, and priority is cast as a Number, so those keys must be
 * present. Subtitle and account id may be absent, and availability falls back to false.
 */
package com.valdano.intent.sdk.network.models.getInstruments

import com.valdano.intent.sdk.models.DefaultJsonImpl
import com.valdano.intent.sdk.utils.UtilsKt.orFalse

internal class NetworkInstrument : DefaultJsonImpl() {

    fun getType(): String {
        return this[TYPE] as String
    }

    fun getTitle(): String {
        return this[TITLE] as String
    }

    fun getSubTitle(): String? {
        return this[SUB_TITLE] as String?
    }

    fun getLogoUrl(): String {
        return this[LOGO_URL] as String
    }

    fun getAccountId(): String? {
        return this[ACCOUNT_ID] as String?
    }

    fun getAvailable(): Boolean {
        return (this[AVAILABLE] as Boolean?).orFalse()
    }

    fun getPriority(): Int {
        // Any numeric JSON value is accepted; for example, 2.9 is truncated to 2.
        return (this[PRIORITY] as Number).toInt()
    }

    private companion object {
        private const val TYPE = "type"
        private const val TITLE = "title"
        private const val SUB_TITLE = "subTitle"
        private const val LOGO_URL = "logoUrl"
        private const val ACCOUNT_ID = "accountId"
        private const val AVAILABLE = "available"
        private const val PRIORITY = "priority"
    }
}

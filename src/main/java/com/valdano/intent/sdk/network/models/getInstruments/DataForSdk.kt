/*
 * Wraps the nested SDK data object of an instruments response, exposing an amount and a sub-entity
 * id.
 */
package com.valdano.intent.sdk.network.models.getInstruments

import com.valdano.intent.sdk.models.DefaultJsonImpl

internal class DataForSdk : DefaultJsonImpl() {
    /**
     * The stored value must be an Int, which is widened to Long; a missing key gives 0L.
     */
    val amountToCheck: Long
        get() = (this[AMOUNT_TO_CHECK] as Int?)?.toLong() ?: 0L

    fun getSubEntityId(): String? {
        return this[SUB_ENTITY_ID] as String?
    }

    companion object {
        const val AMOUNT_TO_CHECK = "amountToCheck"
        const val SUB_ENTITY_ID = "subEntityId"
    }
}

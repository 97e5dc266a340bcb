/*
 * Sealed base for payment modes: each carries a fixed type and builds JSON starting from that
 * type's name.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcelable
import androidx.annotation.CallSuper
import com.valdano.intent.sdk.contracts.JsonRepresentor
import org.json.JSONObject

sealed class PaymentMode(val type: B2bPgPaymentModeType) : Parcelable, JsonRepresentor {

    /**
     * Subclasses must call super so the returned object already holds the type key before they add
     * their own fields.
     */
    @CallSuper
    override fun getJsonRepresentation(): JSONObject {
        return JSONObject().apply {
            put(TYPE, type.name)
        }
    }

    companion object {
        const val TYPE = "type"
    }
}

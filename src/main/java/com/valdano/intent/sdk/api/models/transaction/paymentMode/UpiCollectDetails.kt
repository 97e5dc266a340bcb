/*
 * Serializes a UPI collect target, either a VPA or a phone number, to JSON and also makes it
 * parcelable. Each subclass's getJsonRepresentation first calls the base version, which writes the
 * enum name under "type", and then adds its own single field.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcelable

import androidx.annotation.CallSuper

import com.valdano.intent.sdk.contracts.JsonRepresentor

import kotlinx.parcelize.Parcelize

import org.json.JSONObject

/**
 * The type is passed to this sealed base by each subclass instead of being a constructor property,
 * so Parcelize does not store it and the subclass sets it again when it is rebuilt.
 */
sealed class UpiCollectDetails(val type: UpiCollectDetailsType) : JsonRepresentor, Parcelable {

    @Parcelize
    data class VPA(val vpa: String) : UpiCollectDetails(UpiCollectDetailsType.VPA), Parcelable {
        override fun getJsonRepresentation(): JSONObject {
            // For example, VPA("a@b") gives {"type":"VPA","vpa":"a@b"}.
            return super.getJsonRepresentation().apply { put(VPA, vpa) }
        }

        companion object {
            private const val VPA = "vpa"
        }
    }

    @Parcelize
    data class Phone(val phoneNumber: String) :
        UpiCollectDetails(UpiCollectDetailsType.PHONE_NUMBER), Parcelable {
        override fun getJsonRepresentation(): JSONObject {
            return super.getJsonRepresentation().apply { put(PHONE_NUMBER, phoneNumber) }
        }

        companion object {
            private const val PHONE_NUMBER = "phoneNumber"
        }
    }

    @CallSuper
    override fun getJsonRepresentation(): JSONObject {
        return JSONObject().apply { put(TYPE, type.name) }
    }

    companion object {
        private const val TYPE = "type"
    }
}

package com.valdano.intent.sdk.api.models

import android.os.Parcelable
import com.valdano.intent.sdk.contracts.JsonRepresentor
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
/**
 * Represents an expiry date.
 * @param month The month of expiry.
 * @param year The year of expiry.
 */
data class Expiry(val month: Int, val year: Int) : Parcelable, JsonRepresentor {

    /**
     * Emits {"month": m, "year": y} as plain integers, with no range check, so values pass through
     * exactly as constructed.
     */
    override fun getJsonRepresentation(): JSONObject {
        return JSONObject().apply {
            put(MONTH, month)
            put(YEAR, year)
        }
    }

    companion object {
        private const val MONTH = "month"
        private const val YEAR = "year"
    }
}

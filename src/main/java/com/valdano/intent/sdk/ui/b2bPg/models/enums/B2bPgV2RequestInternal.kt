package com.valdano.intent.sdk.ui.b2bPg.models.enums

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * Data class representing the internal request for B2BPG V2 flow.
 * @param token Token of the request.
 * @param paymentModeJsonString JSON string representing the payment mode.
 * @param paymentModeType The type of payment mode.
 * @param headers Headers to be sent with the request.
 */
@Parcelize
internal data class B2bPgV2RequestInternal(
    val token: String,
    val paymentModeJsonString: String,
    val paymentModeType: String,
    val headers: Map<String, String>
) : Parcelable

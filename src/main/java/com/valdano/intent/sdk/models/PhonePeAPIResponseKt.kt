@file:JvmName("PhonePeAPIResponseKt")

package com.valdano.intent.sdk.models

/**
 * Top-level keys read by PhonePeAPIResponse.
 */
const val KEY_CODE = "code"

const val KEY_MESSAGE = "message"

const val KEY_DATA = "data"

const val KEY_CODE_SUCCESS = "SUCCESS"

/*
 * Base type for API responses that reads the code, message and data fields by key. A response
 * counts as successful only when its code equals SUCCESS exactly.
 */
package com.valdano.intent.sdk.models

import org.json.JSONObject

const val KEY_CODE = "code"

const val KEY_MESSAGE = "message"

const val KEY_DATA = "data"

const val KEY_CODE_SUCCESS = "SUCCESS"

open class PhonePeAPIResponse : DefaultJsonImpl() {

    fun getCode(): String? {
        return get(KEY_CODE) as String?
    }


    fun getMessage(): String? {
        return get(KEY_MESSAGE) as String?
    }


    fun getData(): JSONObject? {
        return get(KEY_DATA) as JSONObject?
    }


    fun isSuccess(): Boolean {
        // A null or differently cased code yields false.
        return getCode() == KEY_CODE_SUCCESS
    }
}

package com.valdano.intent.sdk.models

import org.json.JSONObject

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


    /**
     * Exact, case-sensitive match against "SUCCESS"; a null code counts as failure.
     */
    fun isSuccess(): Boolean {
        return getCode() == KEY_CODE_SUCCESS
    }
}

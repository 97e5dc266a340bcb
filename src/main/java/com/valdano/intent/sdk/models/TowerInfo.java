/*
 * Builds a tower-info result by writing a success flag, a JSON array of values and an error code
 * under fixed keys through the inherited put.
 */
package com.valdano.intent.sdk.models;

import org.json.JSONArray;

public class TowerInfo extends DefaultJsonImpl {
    public static final String TAG = "TowerInfo";

    private static final String KEY_SUCCESS = "success";
    private static final String KEY_VALUES = "values";
    private static final String KEY_ERROR_CODE = "errorCode";

    public void setSuccess(boolean success) {
        put(KEY_SUCCESS, success);
    }

    public void setValues(JSONArray values) {
        put(KEY_VALUES, values);
    }

    public void setErrorCode(String errorCode) {
        put(KEY_ERROR_CODE, errorCode);
    }
}

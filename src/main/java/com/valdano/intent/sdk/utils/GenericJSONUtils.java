package com.valdano.intent.sdk.utils;

import com.valdano.intent.sdk.core.logger.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed reads of a JSON key. A missing or null key, or a value of another type, gives null, unless
 * the caller asks for the JSONException to be thrown; it is logged when asked.
 */
public class GenericJSONUtils {

    private static final String TAG = "GenericJSONUtils";

    public static String readString(JSONObject jsonObject, String key, boolean shouldThrow, boolean shouldLog)
            throws JSONException {
        try {
            return jsonObject.isNull(key) ? null : jsonObject.getString(key);
        } catch (JSONException e) {
            return onException(e, key, shouldThrow, shouldLog);
        }
    }

    public static JSONObject readJSONObject(JSONObject jsonObject, String key, boolean shouldThrow, boolean shouldLog)
            throws JSONException {
        try {
            return jsonObject.isNull(key) ? null : jsonObject.getJSONObject(key);
        } catch (JSONException e) {
            return onException(e, key, shouldThrow, shouldLog);
        }
    }

    private static <T> T onException(JSONException e, String key, boolean shouldThrow, boolean shouldLog)
            throws JSONException {
        if (shouldLog) {
            SdkLogger.e(TAG, String.format(Constants.LogFormats.JSON_EXCEPTION, e.getMessage(), key), e);
        }
        if (shouldThrow) {
            throw e;
        }
        return null;
    }
}

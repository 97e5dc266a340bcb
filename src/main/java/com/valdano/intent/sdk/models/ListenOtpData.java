/*
 * Wraps a regex string, stored under the "regex" key of the inherited JSON object.
 */
package com.valdano.intent.sdk.models;

public class ListenOtpData extends DefaultJsonImpl {

    public static final String TAG = "ListenOtpData";
    public static final String KEY_REGEX = "regex";

    public void setRegex(String regex) {
        put(KEY_REGEX, regex);
    }
}

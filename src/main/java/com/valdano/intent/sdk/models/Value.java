/*
 * Holds one pair, storing the key under "key" and the typed value under "value" through the
 * inherited put.
 */
package com.valdano.intent.sdk.models;

public class Value<T> extends DefaultJsonImpl{
    public static final String TAG = "Value";

    public static final String KEY = "key";
    public static final String VAL = "value";



    public void setKey(String key) {
        put(KEY, key);
    }

    public void setValue(T value) {
        put(VAL, value);
    }
}

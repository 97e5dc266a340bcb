/*
 * Reads the boolean flag stored under the "showLoader" key.
 */
package com.valdano.intent.sdk.models;

public class ShowLoaderState extends DefaultJsonImpl {

    public static final String TAG = "ShowLoaderState";
    private static final String KEY_SHOW_LOADER = "showLoader";

    public boolean showLoader() {
        // A null value fails unboxing with NullPointerException, and a non-Boolean value throws
        // ClassCastException.
        return (Boolean) get(KEY_SHOW_LOADER);
    }
}

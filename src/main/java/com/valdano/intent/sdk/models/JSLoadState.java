/*
 * Reads a JS-loaded flag under the isJSLoaded key, through the inherited get, cast to boolean.
 */
package com.valdano.intent.sdk.models;

public class JSLoadState extends DefaultJsonImpl {

    public static final String TAG = "JSLoadState";

    private static final String KEY_IS_JS_LOADED = "isJSLoaded";

    public boolean isJSLoaded() {
        return (boolean) get(KEY_IS_JS_LOADED);
    }

}

/*
 * Adds only the statusCode key name to the inherited DefaultJsonImpl.
 */
package com.valdano.intent.sdk.models;

public class Response extends DefaultJsonImpl {

    public static final String KEY_STATUS_CODE = "statusCode";

}

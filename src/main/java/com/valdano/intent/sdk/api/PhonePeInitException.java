package com.valdano.intent.sdk.api;

/**
 * Thrown by the public calls that need the SDK when PhonePe.init has not run.
 */
public class PhonePeInitException extends Exception {

    public PhonePeInitException() {
        super("PhonePe SDK is not initialized, call PhonePe.init first");
    }
}

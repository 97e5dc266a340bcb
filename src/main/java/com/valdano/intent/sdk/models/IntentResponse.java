package com.valdano.intent.sdk.models;

import android.content.Intent;

/**
 * The result a UPI app returns for an intent payment, read from its "response" extra, e.g.
 * "txnId=T1&responseCode=00&Status=SUCCESS&txnRef=R1".
 */
public class IntentResponse {

    private static final String KEY_RESPONSE = "response";

    private final String response;

    private IntentResponse(String response) {
        this.response = response;
    }

    /**
     * Returns null when there is no result intent or it carries no response.
     */
    public static IntentResponse getResult(Intent data) {
        if (data == null) {
            return null;
        }
        String response = data.getStringExtra(KEY_RESPONSE);
        return response == null ? null : new IntentResponse(response);
    }

    @Override
    public String toString() {
        return response;
    }
}

package com.valdano.intent.sdk.api;

import androidx.annotation.NonNull;

import java.util.HashMap;

/**
 * Public chaining wrapper around TransactionRequest.TransactionRequestBuilder. Every setter passes
 * its value through unchanged and returns this.
 */
public class TransactionRequestBuilder {
    private TransactionRequest.TransactionRequestBuilder builder;

    public TransactionRequestBuilder() {
        // One inner builder per wrapper, so all setters and build() on this instance act on the
        // same state.
        builder = new TransactionRequest.TransactionRequestBuilder();
    }

    /**
     * @param url {@link String} Transaction API URL
     * @return {@link TransactionRequestBuilder} builder instance of {@link TransactionRequestBuilder}
     */
    public TransactionRequestBuilder setUrl(@NonNull String url) {
        builder.setUrl(url);
        return this;
    }

    /**
     * @param data {@link String} payload for the API call
     * @return {@link TransactionRequestBuilder} builder instance of {@link TransactionRequestBuilder}
     */
    public TransactionRequestBuilder setData(@NonNull String data) {
        builder.setData(data);
        return this;
    }

    /**
     * @param checksum {@link String} encoded checksum for the API
     * @return {@link TransactionRequestBuilder} builder instance of {@link TransactionRequestBuilder}
     */
    public TransactionRequestBuilder setChecksum(@NonNull String checksum) {
        builder.setChecksum(checksum);
        return this;
    }

    /**
     * @param redirectUrl {@link String} redirect URL of the transaction
     * @return {@link TransactionRequestBuilder} builder instance of {@link TransactionRequestBuilder}
     */
    public TransactionRequestBuilder setRedirectUrl(@NonNull String redirectUrl) {
        builder.setRedirectUrl(redirectUrl);
        return this;
    }

    /**
     * @param headers {@link HashMap} headers for the API call
     * @return {@link TransactionRequestBuilder} builder instance of {@link TransactionRequestBuilder}
     */
    public TransactionRequestBuilder setHeaders(@NonNull HashMap<String, String> headers) {
        builder.setHeaders(headers);
        return this;
    }

    /**
     * Builds the final {@link TransactionRequest} instance.
     *
     * @return {@link TransactionRequest}
     */
    public TransactionRequest build() {
        // No fields are checked here; the call goes straight to the inner builder.
        return builder.build();
    }
}

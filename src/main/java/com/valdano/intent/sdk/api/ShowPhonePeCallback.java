/*
 * Merchant-facing callback receiving a single show flag through onResponse.
 */
package com.valdano.intent.sdk.api;

@MerchantAPI
public interface ShowPhonePeCallback {
    void onResponse(boolean show);
}

/*
 * Merchant-facing callback receiving an availability flag and a response code.
 */
package com.valdano.intent.sdk.api;

@MerchantAPI
public interface CheckPhonePeAvailabilityCallback {
    void onResponse(boolean isAvailable, String responseCode);
}

/*
 * Merchant-facing callback handed a single ShouldShowMandateCallbackResult through onResponse.
 */
package com.valdano.intent.sdk.api;

@MerchantAPI
public interface ShouldShowMandateCallback {
    void onResponse(ShouldShowMandateCallbackResult result);
}

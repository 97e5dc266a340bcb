package com.valdano.intent.sdk.api;

@MerchantAPI
public interface UserValidityCallback {
    /**
     * @param userValidityStatus one of the {@link UserValidityStatus} values
     */
    void onResponse(String userValidityStatus);
}

/*
 * Wraps a one-time password string, stored under the "otp" key of the inherited JSON object.
 */
package com.valdano.intent.sdk.models;

public class ListenOtpBody extends DefaultJsonImpl {
    private static final String KEY_OTP = "otp";
    public static final String TAG = "ListenOtpBody";


    public void setOtp(String otp) {
        put(KEY_OTP, otp);
    }

}

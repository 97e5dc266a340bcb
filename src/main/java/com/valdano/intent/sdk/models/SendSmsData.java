/*
 * Mutable holder of SMS inputs: phone number, message, SIM selection and an exit flag.
 */
package com.valdano.intent.sdk.models;

public class SendSmsData {

    public String mPhoneNo;
    public String mMessage;
    public String mUserSimChoice;
    public SimInfo mSimInfo;
    public boolean exitSmsApp;
}

package com.valdano.intent.sdk.network;

/**
 * Receives the result of an asynchronous request on the main thread.
 */
public interface INetworkResponseListener {

    void onSuccess(String response);

    void onFailure(int responseCode, String error);
}

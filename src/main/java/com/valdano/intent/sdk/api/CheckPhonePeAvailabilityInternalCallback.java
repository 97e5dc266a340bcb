/*
 * Internal callback that splits the availability answer into success and failure, each carrying
 * the flag and code.
 */
package com.valdano.intent.sdk.api;

public interface CheckPhonePeAvailabilityInternalCallback {
    void onSuccess(boolean isAvailable, String responseCode);

    void onFailure(boolean isAvailable, String responseCode);
}

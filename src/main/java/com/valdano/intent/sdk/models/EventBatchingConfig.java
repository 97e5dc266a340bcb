/*
 * Holds event batching settings as JSON entries: an enabled flag, a batch size, and a timeout and
 * a delay in milliseconds. Each getter returns null when its entry was never set, so callers must
 * pick their own defaults.
 */
package com.valdano.intent.sdk.models;

import androidx.annotation.NonNull;

public class EventBatchingConfig extends DefaultJsonImpl {

    public static final String TAG = "EventBatchingConfig";

    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_TIMEOUT_MS = "timeoutMs";
    private static final String KEY_BATCH_SIZE = "batchSize";
    private static final String KEY_DELAY_MS = "delayMs";
    
    public Boolean getIsBatchingEnabled() {
        return (Boolean) get(KEY_ENABLED);
    }
    
    public void setBatchingEnabled(@NonNull Boolean enabled) {
        put(KEY_ENABLED, enabled);
    }
    
    /**
     * The stored value is cast to Long, so it has to be held as a Long; an Integer in that entry
     * would fail the cast.
     */
    public Long getTimeoutMs() {
        return (Long) get(KEY_TIMEOUT_MS);
    }

    public void setTimeoutMs(Long timeoutMs) {
        put(KEY_TIMEOUT_MS, timeoutMs);
    }

    public Long getDelayMs() {
        return (Long) get(KEY_DELAY_MS);
    }

    public void setDelayMs(Long delayMs) {
        put(KEY_DELAY_MS, delayMs);
    }

    public Long getBatchSize() {
        return (Long) get(KEY_BATCH_SIZE);
    }

    public void setBatchSize(Long batchSize) {
        put(KEY_BATCH_SIZE, batchSize);
    }
}

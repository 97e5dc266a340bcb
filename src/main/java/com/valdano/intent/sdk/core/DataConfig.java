/*
 * Gives BaseConfig a fixed preference name by overriding getPreferenceName to return DATA_CONFIG.
 */
package com.valdano.intent.sdk.core;

import com.valdano.intent.sdk.sharedPrefConfig.BaseConfig;

public class DataConfig extends BaseConfig {
    /**
     * Public constant, so other code can name the same preference store.
     */
    public static final String DATA_CONFIG = "041f5b3b-3c24-4c58-91f5-e86e66514541";

    @Override
    protected String getPreferenceName() {
        return DATA_CONFIG;
    }
}

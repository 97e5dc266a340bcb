/*
 * Supplies DATA_CONFIG as its preference name and inherits all other behavior from BaseConfig.
 */
package com.valdano.intent.sdk.sharedPrefConfig

internal class DataConfig: BaseConfig() {
    override fun getPreferenceName(): String = DATA_CONFIG

    companion object {
        const val DATA_CONFIG = "041f5b3b-3c24-4c58-91f5-e86e66514541"
    }
}

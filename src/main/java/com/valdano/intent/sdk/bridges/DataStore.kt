package com.valdano.intent.sdk.bridges

import android.webkit.JavascriptInterface

import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.sharedPrefConfig.DataConfig

/**
 * Key/value store exposed to the page as NativeStore, kept in the SDK's DataConfig so values
 * outlive the page. Calls without a key, or made before init, do nothing and read null.
 */
internal class DataStore : ObjectFactoryInitializationStrategy {

    private var dataConfig: DataConfig? = null

    @JavascriptInterface
    fun save(key: String?, value: String?) {
        SdkLogger.d(TAG, "save: key = {$key}")
        dataConfig?.saveString(key ?: return, value)
    }

    @JavascriptInterface
    fun get(key: String?): String? {
        return dataConfig?.getString(key ?: return null, null)
    }

    /**
     * Saving null removes the key from the preferences.
     */
    @JavascriptInterface
    fun remove(key: String?) {
        SdkLogger.d(TAG, "remove: key = {$key}")
        dataConfig?.saveString(key ?: return, null)
    }

    override fun init(
        objectFactory: ObjectFactory,
        initializationBundle: ObjectFactory.InitializationBundle?
    ) {
        dataConfig = objectFactory.get(DataConfig::class.java)
    }

    override fun isCachingAllowed(): Boolean = false

    companion object {
        const val TAG = "NativeStore"
    }
}

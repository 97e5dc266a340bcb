/*
 * Reads the device's Android ID from secure settings through the application context of the
 * factory passed to init, so init must run before the first request; the class reports caching as
 * allowed.
 */
package com.valdano.intent.sdk.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy

internal class AndroidIdProvider : ObjectFactoryInitializationStrategy {
    private var objectFactory: ObjectFactory? = null

    /**
     * Read once, on first use; a read before init keeps null for this instance's lifetime.
     */
    private val context: Context? by lazy {
        objectFactory?.applicationContext
    }

    fun provideAndroidId(): String = getAndroidId()

    override fun init(
        objectFactory: ObjectFactory,
        initializationBundle: ObjectFactory.InitializationBundle?
    ) {
        this.objectFactory = objectFactory
    }

    override fun isCachingAllowed(): Boolean {
        return true
    }

    @SuppressLint("HardwareIds")
    private fun getAndroidId(): String {
        return Settings.Secure.getString(
            context?.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }
}

package com.valdano.intent.sdk.network

import com.valdano.intent.sdk.core.ObjectFactory
import kotlin.jvm.JvmStatic

/**
 * Factory class to get instance of [APIManager] from [ObjectFactory]
 */
internal object APIManagerFactory {

    /**
     * Get the instance of the apiManager using object factory
     *
     * @param objectFactory [ObjectFactory] to get the instance
     * @return [APIManager] instance
     */
    @JvmStatic
    operator fun get(objectFactory: ObjectFactory): APIManagerContract {
        return objectFactory.get(APIManager::class.java)
    }
}

package com.valdano.intent.sdk.core

/**
 * Implementers receive their ObjectFactory through init, so init must run before they use it.
 */
interface ObjectFactoryInitializationStrategy {

    /**
     *
     * Initializes the instance with the object factory
     * and an optional initialization bundle
     *
     */
    fun init(
        objectFactory: ObjectFactory,
        initializationBundle: ObjectFactory.InitializationBundle?
    )


    /**
     *
     * Tells whether the instance may be cached and reused
     *
     */
    fun isCachingAllowed(): Boolean

}

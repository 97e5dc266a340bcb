/*
 * Internal contract with one method that takes no arguments and returns nothing.
 */
package com.valdano.intent.sdk.contracts

internal interface ActivityDestroyedHook {
    fun onActivityDestroyed()
}

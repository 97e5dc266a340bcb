/*
 * Lets a container add and remove the back-press listeners of its children.
 */
package com.valdano.intent.sdk.utils.backpressutility

interface RegisterBackPressListener {
    fun registerBackPressListener(backPressListener: BackPressListener)
    fun unRegisterBackPressListener(backPressListener: BackPressListener)
}

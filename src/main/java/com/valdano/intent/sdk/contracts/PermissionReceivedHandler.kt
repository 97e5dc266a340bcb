/*
 * Callback that takes a nullable array of permission names and a nullable int array.
 */
package com.valdano.intent.sdk.contracts

interface PermissionReceivedHandler {
    fun onPermissionReceived(permission: Array<String?>?, isPermissionReceived: IntArray?)
}

/*
 * Callback that receives a nullable sender string and nullable message text on each call.
 */
package com.valdano.intent.sdk.contracts

interface SmsListener {
    fun onSmsReceived(sender: String?, sms: String?)
}

/*
 * The enum names are written as the JSON "type" value.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

enum class UpiCollectDetailsType {
    VPA,
    PHONE_NUMBER;
}

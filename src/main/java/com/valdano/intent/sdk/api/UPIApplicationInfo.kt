/*
 * Describes an installed UPI app by its package, display name and numeric version.
 */
package com.valdano.intent.sdk.api

@MerchantAPI
class UPIApplicationInfo(
    val packageName: String,
    val applicationName: String,
    val version: Long,
)

/*
 * Contract shared by the PG V2 flow variants, generic over the request type. Each implementation
 * supplies a request-specific initAnalyticsData and prepareIntent, and reuses the two default
 * methods here. One caches the merchant order id and sends the SDK-API-called event. The other
 * packs the internal request, the target package and the V2 flow marker into a bundle and builds
 * an intent for B2bPgActivity.
 */
package com.valdano.intent.sdk.methods.pgV2

import android.app.Activity
import android.content.Intent
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import com.valdano.intent.sdk.ui.b2bPg.models.enums.B2bPgFlow
import com.valdano.intent.sdk.ui.b2bPg.models.enums.B2bPgV2RequestInternal
import com.valdano.intent.sdk.utils.CommonAnalyticsHelper
import com.valdano.intent.sdk.utils.Constants

internal interface IB2bPgV2<T> {
    fun initAnalyticsData(objectFactory: ObjectFactory, request: T)
    fun prepareIntent(activity: Activity, objectFactory: ObjectFactory, request: T): Intent

    fun initAnalyticsData(
        objectFactory: ObjectFactory,
        orderId: String,
        targetAppPackageName: String?,
        paymentModeType: String,
        merchantRequest: String,
        sdkApiName: Constants.SdkApiName,
        paymentModeDetails: Constants.PaymentModeDetails?,
    ) {
        objectFactory.cache(Constants.EventConstants.MERCHANT_ORDER_ID, orderId)
        // A null package or null details becomes an empty string, so every event key is always
        // present.
        val eventData = mapOf(
            Constants.EventConstants.KEY_MERCHANT_REQUEST to merchantRequest,
            Constants.EventConstants.PACKAGE_NAME to (targetAppPackageName ?: ""),
            Constants.EventConstants.PAYMENT_MODE_TYPE to paymentModeType,
            Constants.EventConstants.PAYMENT_MODE_DETAILS to (paymentModeDetails?.name ?: ""),
        )
        CommonAnalyticsHelper.sendSdkApiCalledEvent(
            sdkApiName,
            eventData
        )
    }

    fun getIntent(
        activity: Activity,
        objectFactory: ObjectFactory,
        targetAppPackageName: String?,
        b2bPgV2RequestInternal: B2bPgV2RequestInternal
    ): Intent {
        val bundle = objectFactory.getInitializedBundle()
        bundle.putParcelable(Constants.BundleConstants.KEY_REQUEST, b2bPgV2RequestInternal)
        // A null package is stored as is, so the key is present in the bundle even when no target
        // app was resolved.
        bundle.putString(Constants.BundleConstants.KEY_OPEN_INTENT_WITH_APP, targetAppPackageName)
        bundle.putString(Constants.BundleConstants.KEY_B2B_PG_FLOW, B2bPgFlow.V2.name)
        return objectFactory.createIntent(activity, B2bPgActivity::class.java, bundle).apply {
            // CLEAR_TOP with SINGLE_TOP reuses an existing B2bPgActivity in the task and delivers
            // this intent to it, finishing any activities above it, instead of stacking a new
            // instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
    }
}

/*
 * Initializes the SDK by turning on logging, building an ObjectFactory and registering it with
 * PhonePeInternal, then storing the flow id, merchant id, environment and app id in that factory's
 * cache. After caching, it sends an SDK-API-called analytics event built from the cached values,
 * starts background tasks, and opens the bridge app communication. SDK events are synced only when
 * an app id is given. The cache must be filled before the event is logged, because
 * logSdkApiCalledEvent reads the values back from the factory. A PhonePeInitException thrown by
 * any step makes initSdk log it and return false instead of passing it on.
 */
package com.valdano.intent.sdk.methods.init

import android.content.Context
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.PhonePeInternal
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationMethod
import com.valdano.intent.sdk.utils.CommonAnalyticsHelper
import com.valdano.intent.sdk.utils.Constants
import com.valdano.intent.sdk.utils.UtilsKt.or

internal object InitHandler {
    private const val TAG = "InitHandler"

    @JvmStatic
    fun initSdk(
        context: Context,
        merchantId: String,
        flowId: String,
        phonePeEnvironment: PhonePeEnvironment,
        enableLogging: Boolean,
        appId: String?
    ): Boolean {
        try {
            SdkLogger.init(enableLogging)
            SdkLogger.i(
                TAG,
                ("initializing SDK with mid = " + merchantId + ", env = " + phonePeEnvironment))
            val objectFactory = ObjectFactory(context)

            PhonePeInternal.setObjectFactory(objectFactory)
            // The cache is flushed before the flow id and merchant values are written, so that
            // this call does not wipe out the values stored just after it.
            objectFactory.flushCache()
            PhonePeInternal.setFlowId(objectFactory, flowId)
            cache(objectFactory, merchantId, phonePeEnvironment, appId)

            SdkLogger.i(
                TAG,
                "SDK initialized, flow id = " + PhonePeInternal.getFlowId(objectFactory)
            )

            logSdkApiCalledEvent(objectFactory)
            PhonePeInternal.runBackgroundTasksOnInit()
            // The completion callback is empty, so the result of establishing the bridge is not
            // acted on here.
            PhonePeInternal.startAppCommunication(
                objectFactory,
                AppCommunicationMethod.EstablishBridge,
            ) { }
            // Both a null app id and an empty one take the else branch, so events are synced only
            // for a real app id.
            if (!appId.isNullOrEmpty()) {
                PhonePeInternal.syncSdkEvents()
            } else {
                SdkLogger.i(TAG, "not syncing events in init")
            }

            return true
        } catch (e: PhonePeInitException) {
            SdkLogger.e(TAG, "unable to init sdk : " + e.message)
            return false
        }
    }

    /**
     * Stores the merchant values under MerchantMeta keys; appId is cached even when it is null.
     */
    private fun cache(
        objectFactory: ObjectFactory,
        merchantId: String,
        environment: PhonePeEnvironment,
        appId: String?
    ) {
        objectFactory.cache(Constants.MerchantMeta.MERCHANT_ID, merchantId)
        objectFactory.cache(Constants.MerchantMeta.MERCHANT_SDK_ENV, environment)
        objectFactory.cache(Constants.MerchantMeta.APP_ID, appId)
    }

    private fun logSdkApiCalledEvent(objectFactory: ObjectFactory) {
        // A missing merchant id or app id is sent in the event as an empty string rather than
        // null.
        val mid = objectFactory.get(Constants.MerchantMeta.MERCHANT_ID) as String? ?: ""
        val appId = objectFactory.get(Constants.MerchantMeta.APP_ID) as String? ?: ""
        val eventData = mapOf(
            Constants.MerchantMeta.MERCHANT_ID_LOG_KEY to mid,
            Constants.MerchantMeta.APP_ID_LOG_KEY to appId,
            Constants.MerchantMeta.SDK_ENV_KEY to (objectFactory.get(Constants.MerchantMeta.MERCHANT_SDK_ENV) as PhonePeEnvironment).name.or(
                PhonePeEnvironment.RELEASE.toString()
            )
        )
        CommonAnalyticsHelper.sendSdkApiCalledEvent(Constants.SdkApiName.INIT, eventData)
    }

}

package com.valdano.intent.sdk.api

import android.app.Activity
import android.content.Context
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PayPagePaymentMode
import com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest as PrimitiveTransactionRequest
import com.valdano.intent.sdk.core.PhonePeInternal
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.methods.init.InitHandler
import com.valdano.intent.sdk.methods.pgV2.B2bPgV2Impl
import com.valdano.intent.sdk.methods.pgV2.B2bPgV2PrimitiveImpl

object PhonePeKt {

    private const val TAG = "PhonePeKt"

    /**
     * Used for initialising the SDK
     *
     * @param context
     * @param merchantId
     * @param flowId (An unique identifier for the current user flow. It is advised that the
     * identifier does not contain any sensitive information)
     * @param phonePeEnvironment (RELEASE by default)
     * @param enableLogging (Keep this true for testing or debugging and false for prod environment)
     * @param appId (Unique id that identifies user on a device (optional))
     * @return boolean representing if the initialisation was successful or not
     */
    @MerchantAPI
    @JvmStatic
    @JvmOverloads
    fun init(
        context: Context,
        merchantId: String,
        flowId: String,
        phonePeEnvironment: PhonePeEnvironment = PhonePeEnvironment.RELEASE,
        enableLogging: Boolean = false,
        appId: String? = null,
    ): Boolean {
        // The Boolean result from InitHandler.initSdk is passed straight back to the caller.
        return InitHandler.initSdk(context, merchantId, flowId, phonePeEnvironment, enableLogging, appId)
    }

    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    fun startTransaction(
        activity: Activity,
        request: TransactionRequest,
        requestCode: Int) {
        SdkLogger.i(TAG,"starting transaction with request = $request")
        val objectFactory = PhonePeInternal.getObjectFactory()
        // The token is handed to PhonePeInternal before analytics are set up and the intent is
        // prepared. Both later steps run after it.
        PhonePeInternal.onReceivePrimerToken(request.token)
        val b2bPgV2Impl = B2bPgV2Impl()
        b2bPgV2Impl.initAnalyticsData(objectFactory, request)
        val intent = b2bPgV2Impl.prepareIntent(activity, objectFactory, request)
        SdkLogger.i(TAG,"starting activity with $requestCode request code")
        // The result comes back to this activity's onActivityResult with the same requestCode.
        activity.startActivityForResult(intent, requestCode)
    }

    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    fun startTransaction(
        activity: Activity,
        request: PrimitiveTransactionRequest,
        requestCode: Int
    ) {
        // Only the order id and target package are logged here, not the whole request with its
        // token.
        SdkLogger.i(TAG,"starting transaction with order id = ${request.orderId} and targetAppPackageName = ${request.targetAppPackageName}")
        val objectFactory = PhonePeInternal.getObjectFactory()
        PhonePeInternal.onReceivePrimerToken(request.token)
        val b2bPgV2PrimitiveImpl = B2bPgV2PrimitiveImpl()
        b2bPgV2PrimitiveImpl.initAnalyticsData(objectFactory, request)
        val intent = b2bPgV2PrimitiveImpl.prepareIntent(activity, objectFactory, request)
        SdkLogger.i(TAG,"starting activity with $requestCode request code")
        activity.startActivityForResult(intent, requestCode)
    }

    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    fun startCheckoutPage(
        activity: Activity,
        token: String,
        orderId: String,
        requestCode: Int,
    ) {
        // This runs an ordinary transaction with PayPagePaymentMode. The constructor takes orderId
        // before token.
        startTransaction(activity, TransactionRequest(orderId, token, PayPagePaymentMode), requestCode)
    }
}

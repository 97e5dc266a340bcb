/*
 * Refreshes the stored SDK configuration from the server when IntentSDKConfig reports that a
 * refresh is required. handleSyncSdkConfig builds a merchant-specific URL, issues a GET through
 * the API manager, and routes the response to a success or failure handler. On success it sends an
 * event and, if the body parses and its success flag is set, passes the data to
 * IntentSDKConfig.updateConfig. On failure it updates the validity time and sends an event with
 * timing details.
 */
package com.valdano.intent.sdk.network.apiHelpers.apis

import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.models.AbstractJson
import com.valdano.intent.sdk.models.IntentSDKConfig
import com.valdano.intent.sdk.models.IntentSdkConfigApiResponse
import com.valdano.intent.sdk.network.APIManagerFactory
import com.valdano.intent.sdk.network.NetworkConstants
import com.valdano.intent.sdk.network.NetworkResponseV2
import com.valdano.intent.sdk.utils.Constants
import com.valdano.intent.sdk.utils.EventUtils
import java.util.Date

object ConfigApi {
    private const val TAG : String = "ConfigApi"

    suspend fun handleSyncSdkConfig(objectFactory: ObjectFactory) {

        val intentSDKConfig : IntentSDKConfig =  objectFactory.get(
            IntentSDKConfig::class.java
        )

        // When no refresh is required the method only logs, and no request is made.
        if(intentSDKConfig.isSDKConfigRefreshRequired){

            SdkLogger.i(TAG, "sdk config sync is required")

            val apiMessenger = APIManagerFactory.get(objectFactory)

            val apiUrl = getApiUrl(objectFactory)

            // The cast throws NullPointerException if the messenger returns no response.
            val response: NetworkResponseV2 = apiMessenger.makeGetRequest(apiUrl) as NetworkResponseV2

            if(response.isSuccess){
                handleApiSuccess(response, objectFactory, intentSDKConfig)
            } else {
                handleApiFailure(response = response, intentSDKConfig = intentSDKConfig)
            }
        } else {
            SdkLogger.i(TAG, "Config refresh not required")
        }


    }

    /**
     * Requires the merchant id to be stored in the factory as a String, since the cast fails
     * otherwise. With merchant id M1 the result is the base URL followed by
     * /apis/pg-meta/apis/sdk/v3/merchants/M1/config.
     */
    private fun getApiUrl(objectFactory: ObjectFactory): String {

        val merchantId : String = objectFactory.get(Constants.MerchantMeta.MERCHANT_ID) as String

        return "${NetworkConstants.getApiBaseUrl(objectFactory)}/apis/pg-meta${getApiEndPoint(merchantId)}"
    }


    private fun getApiEndPoint(merchantId: String): String {
        return "/apis/sdk/v3/merchants/{merchantId}/config".replace("{merchantId}", merchantId)
    }

    private fun handleApiFailure(intentSDKConfig: IntentSDKConfig, response: NetworkResponseV2) {
        SdkLogger.i(TAG, "get sdk config failed")

        // The validity time is updated before the event map is built, so EXPIRES_AT reports the
        // value after this update.
        intentSDKConfig.updateSdkConfigValidTillMilliSec(intentSDKConfig.sdkConfigValidForMilliSec)

        val eventData = hashMapOf<String,Any?>(
            Constants.EventConstants.RESPONSE_CODE to response.responseCode,
            Constants.EventConstants.ERROR to response.responseBody,
            Constants.EventConstants.CURRENT_TIME_STR to Date(System.currentTimeMillis()),
            Constants.EventConstants.EXPIRES_AT_STR to Date(intentSDKConfig.sdkConfigValidTillMilliSec),
            Constants.EventConstants.LAST_UPDATE_TIME_STR to Date(intentSDKConfig.lastUpdateTimeOfSDKConfig)
        )

        EventUtils.sendEvent(
            Constants.Events.SDK_SYNC_CONFIG_FAILED,
            eventData)

    }

    private fun handleApiSuccess(response: NetworkResponseV2, objectFactory: ObjectFactory, intentSDKConfig: IntentSDKConfig) {
        SdkLogger.i(TAG, "get sdk config success")

        // The success event is sent before parsing, so it fires even if the body then fails to
        // parse or carries an unset success flag.
        EventUtils.sendEvent(Constants.Events.SDK_SYNC_CONFIG_SUCCESS, null)

        val intentSdkConfigApiResponse: IntentSdkConfigApiResponse? = AbstractJson.fromJsonString(response.responseBody, objectFactory, IntentSdkConfigApiResponse::class.java)

        if(intentSdkConfigApiResponse != null){
            // A parsed response whose success flag is unset leaves the stored config untouched and
            // logs nothing.
            if(intentSdkConfigApiResponse.isSuccess()){
                SdkLogger.i(TAG, "updating config")

                intentSDKConfig.updateConfig(intentSdkConfigApiResponse.getData())
            }

        } else {
            SdkLogger.i(TAG, "not able to parse sdkConfigResponse")
        }
    }

}

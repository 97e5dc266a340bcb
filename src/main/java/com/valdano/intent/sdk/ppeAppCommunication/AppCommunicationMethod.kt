/*
 * Describes each named call in the app communication layer as a method name plus a list of
 * constraints, which constraintsJsonString turns into one JSON object. Every method except
 * EstablishBridge starts from getCommonConstraints, which reads the merchant app id, flow id,
 * merchant id and app version from the ObjectFactory and adds the SDK version. Each method then
 * appends its own constraints. OneClickPaymentCheck also interprets the reply as a bit mask.
 */
package com.valdano.intent.sdk.ppeAppCommunication

import com.valdano.intent.sdk.BuildConfig
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationConstraint.AnyInstrumentAvailable
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationConstraint.AtLeastOneUpiBankAccount
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationConstraint.HashedPhoneNumber
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationConstraint.LoggedIn
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationConstraint.MerchantAppId
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationConstraint.MerchantAppVersion
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationConstraint.MerchantId
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationConstraint.RecurringMandateSupportedAccount
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationConstraint.RequiredAmount
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationConstraint.SdkFlowId
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationConstraint.SdkVersion
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationConstraint.SingleMandateSupportedAccount
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationConstraint.SubEntityIdMatch
import com.valdano.intent.sdk.utils.Constants
import com.valdano.intent.sdk.utils.DeviceInfoProvider
import org.json.JSONObject

/**
 * methodName holds one of the companion constants. getConstraints rebuilds its list on every call,
 * so the JSON reflects whatever the ObjectFactory holds at that moment.
 */
sealed class AppCommunicationMethod(val methodName: String) {
    abstract fun getConstraints(): List<AppCommunicationConstraint>

    /**
     * Returns a new mutable list on each call, so subclasses can append to it with apply without
     * touching any other call's list. A null lookup, or a null DeviceInfoProvider, becomes an
     * empty string rather than an error. A stored value of a non-String type would instead fail
     * the cast and throw.
     */
    fun getCommonConstraints(objectFactory: ObjectFactory): MutableList<AppCommunicationConstraint> {
        val merchantAppId: String = objectFactory.get(Constants.MerchantMeta.APP_ID) as String? ?: ""
        val sdkFlowId: String = objectFactory.get(Constants.EventConstants.FLOW_ID) as String? ?: ""
        val deviceInfoProvider: DeviceInfoProvider? = objectFactory.get(DeviceInfoProvider::class.java)
        val merchantAppVersion: String = deviceInfoProvider?.getAppVersion() ?: ""
        val merchantId: String = objectFactory.get(Constants.MerchantMeta.MERCHANT_ID) as String? ?: ""

        return mutableListOf(
            MerchantAppId(merchantAppId),
            SdkFlowId(sdkFlowId),
            SdkVersion(BuildConfig.SDK_VERSION),
            MerchantAppVersion(merchantAppVersion),
            MerchantId(merchantId)
        )
    }

    /**
     * Has no state and an empty constraint list, so its constraintsJsonString is {}.
     */
    object EstablishBridge: AppCommunicationMethod(ESTABLISH_BRIDGE) {
        override fun getConstraints(): List<AppCommunicationConstraint> = listOf()
    }

    class ShouldShowPhonepe(
        private val objectFactory: ObjectFactory
    ) : AppCommunicationMethod(SHOULD_SHOW_PHONEPE) {
        override fun getConstraints(): List<AppCommunicationConstraint> {
            val commonConstraints = getCommonConstraints(objectFactory)

            // Uses plus, which builds a new list instead of mutating. The result is the five
            // common constraints followed by loggedIn and singlePaymentInstrumentAvailable, both
            // true.
            return commonConstraints + listOf(
                LoggedIn(),
                AnyInstrumentAvailable(),
            )
        }
    }

    class ShouldShowMandate(
        private val objectFactory: ObjectFactory
    ) : AppCommunicationMethod(SHOULD_SHOW_MANDATE) {
        override fun getConstraints(): List<AppCommunicationConstraint> {
            val commonConstraints = getCommonConstraints(objectFactory)

            // apply adds to the list that getCommonConstraints just created and then returns it.
            // That gives nine constraints: the five common ones plus four flags set to true.
            return commonConstraints.apply {
                add(LoggedIn())
                add(AtLeastOneUpiBankAccount())
                add(SingleMandateSupportedAccount())
                add(RecurringMandateSupportedAccount())
            }

        }
    }

    /**
     * phoneNumberSHA256 is passed through unchanged as the hashedPhoneNumber value.
     */
    class ValidatePhoneNumber(
        private val objectFactory: ObjectFactory,
        private val phoneNumberSHA256: String
    ) : AppCommunicationMethod(VALIDATE_PHONE_NUMBER) {
        override fun getConstraints(): List<AppCommunicationConstraint> {
            val commonConstraints = getCommonConstraints(objectFactory)

            return commonConstraints.apply {
                add(HashedPhoneNumber(phoneNumberSHA256))
            }

        }
    }

    class GetUserMappingId(
        private val objectFactory: ObjectFactory
    ) : AppCommunicationMethod(GET_USER_MAPPING_ID) {
        companion object{
            /**
             * Key for reading the mapping id from a reply; nothing in this class reads it.
             */
            const val RESPONSE_KEY_MAPPING_ID = "mappingId"
        }

        /**
         * Sends only the five common constraints.
         */
        override fun getConstraints(): List<AppCommunicationConstraint> {
            return getCommonConstraints(objectFactory)
        }

    }

    class OneClickPaymentCheck(
        private val objectFactory: ObjectFactory,
        private val subEntityId: String,
        private val amount: Long
    ) : AppCommunicationMethod(ONE_CLICK_PAYMENT) {

        companion object {
            private const val TAG = "OneClickPaymentCheckAppCommMethod"
            /**
             * The value 4 is binary 100, the third lowest bit of the response mask.
             */
            private const val IS_OCP_POSSIBLE_BIT = 4
            private const val RESPONSE = "response"
        }

        override fun getConstraints(): List<AppCommunicationConstraint> {
            val commonConstraints = getCommonConstraints(objectFactory)

            return commonConstraints.apply {
                // Adds the sub-entity id and the amount after the five common constraints, giving
                // seven in all.
                add(SubEntityIdMatch(subEntityId))
                add(RequiredAmount(amount))
            }
        }

        /**
         * For a reply of {"response":"12"}, 12 is binary 1100, and 12 and 4 gives 4, so the result
         * is true. For "3", 3 and 4 gives 0, so the result is false. A missing response field
         * defaults to "0", which gives false. A null reply becomes "", which JSONObject rejects,
         * and a non-numeric field fails parseInt. Both of those cases are caught, logged, and
         * return false.
         */
        fun isOcpPossible(appResponse: String?): Boolean {
            return try {
                val jsonResponse = JSONObject(appResponse.orEmpty())
                val responseString = jsonResponse.optString(RESPONSE, "0")
                val responseInt = Integer.parseInt(responseString)
                // the response is a bit mask; one-click payment is possible when this flag is set
                (responseInt and IS_OCP_POSSIBLE_BIT) == IS_OCP_POSSIBLE_BIT
            } catch (ex: Exception) {
                SdkLogger.i(TAG, "not able to read app response", ex)
                false
            }
        }
    }

    /**
     * Computed again on every read. Each constraint's key and value go into one JSONObject, and
     * values keep their JSON types, e.g. {"merchantAppId":"","loggedIn":true}.
     */
    val constraintsJsonString: String get() =
        JSONObject()
            .apply {
                getConstraints().forEach {
                    // put replaces an existing key, so if two constraints shared a key, the later
                    // one in the list would win.
                    put(it.constraintKey, it.constraintValue)
                }
            }
            .toString()

    /**
     * These are the method names as strings, and some differ from their constant names; for
     * example, SHOULD_SHOW_MANDATE is checkUpiMandateSupported.
     */
    companion object {
        const val ESTABLISH_BRIDGE = "establishBridge"
        const val SHOULD_SHOW_PHONEPE = "shouldShowPhonePe"
        const val SHOULD_SHOW_MANDATE = "checkUpiMandateSupported"
        const val VALIDATE_PHONE_NUMBER = "checkPhoneNumberValidity"
        const val GET_USER_MAPPING_ID = "getUserMappingId"
        const val ONE_CLICK_PAYMENT = "oneClickPayment"
    }
}

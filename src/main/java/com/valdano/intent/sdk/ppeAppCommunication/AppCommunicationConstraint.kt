/*
 * Models each key and value that a request can carry. Every subclass fixes its key through the
 * base constructor and holds a typed value, which the base exposes as Any. AppCommunicationMethod
 * builds lists of these, and constraintsJsonString writes each key and value into one JSONObject.
 * That makes the key strings in the companion the field names in that JSON.
 */
package com.valdano.intent.sdk.ppeAppCommunication

/**
 * constraintValue is declared open so each subclass can narrow it to Boolean, String or Long while
 * code holding the base type still reads it as Any.
 */
sealed class AppCommunicationConstraint(
    val constraintKey: String,
    open val constraintValue: Any
) {
    /**
     * Each Boolean flag defaults to true, so calling it with no argument puts true under its key.
     */
    class LoggedIn(override val constraintValue: Boolean = true) :
        AppCommunicationConstraint(KEY_LOGGED_IN, constraintValue)

    class AtLeastOneUpiBankAccount(override val constraintValue: Boolean = true) :
        AppCommunicationConstraint(KEY_LINKED_UPI_BANK_ACCOUNT, constraintValue)

    class SingleMandateSupportedAccount(override val constraintValue: Boolean = true) :
        AppCommunicationConstraint(KEY_SINGLE_MANDATE_SUPPORTED_ACCOUNT, constraintValue)

    class RecurringMandateSupportedAccount(override val constraintValue: Boolean = true) :
        AppCommunicationConstraint(KEY_RECURRING_MANDATE_SUPPORTED_ACCOUNT, constraintValue)

    /**
     * The string is stored as given; no hashing happens here.
     */
    class HashedPhoneNumber(override val constraintValue: String) :
        AppCommunicationConstraint(KEY_HASHED_PHONE_NUMBER, constraintValue)

    class AnyInstrumentAvailable(override val constraintValue: Boolean = true) :
        AppCommunicationConstraint(KEY_ANY_INSTRUMENT_AVAILABLE, constraintValue)

    class SubEntityIdMatch(override val constraintValue: String) :
        AppCommunicationConstraint(KEY_SUB_ENTITY_ID, constraintValue)

    /**
     * The key names paise, so an amount of 150 rupees would be passed as 15000.
     */
    class RequiredAmount(override val constraintValue: Long) :
        AppCommunicationConstraint(KEY_REQUIRED_AMOUNT_IN_PAISE, constraintValue)

    class MerchantAppId(override val constraintValue: String) :
        AppCommunicationConstraint(KEY_MERCHANT_APP_ID, constraintValue)

    class SdkFlowId(override val constraintValue: String) :
        AppCommunicationConstraint(KEY_SDK_FLOW_ID, constraintValue)

    class SdkVersion(override val constraintValue: String) :
        AppCommunicationConstraint(KEY_SDK_VERSION, constraintValue)

    class MerchantAppVersion(override val constraintValue: String) :
        AppCommunicationConstraint(KEY_MERCHANT_APP_VERSION, constraintValue)

    class MerchantId(override val constraintValue: String) :
        AppCommunicationConstraint(KEY_MERCHANT_ID, constraintValue)

    companion object {
        const val KEY_LOGGED_IN = "loggedIn"
        const val KEY_LINKED_UPI_BANK_ACCOUNT = "linkedUpiBankAccount"
        const val KEY_SINGLE_MANDATE_SUPPORTED_ACCOUNT = "singleMandateSupportedAccountAvailable"
        const val KEY_RECURRING_MANDATE_SUPPORTED_ACCOUNT = "recurringMandateSupportedAccountAvailable"
        const val KEY_HASHED_PHONE_NUMBER = "hashedPhoneNumber"
        // The JSON key here is singlePaymentInstrumentAvailable, even though the constant is named
        // after AnyInstrumentAvailable.
        const val KEY_ANY_INSTRUMENT_AVAILABLE = "singlePaymentInstrumentAvailable"
        const val KEY_ENTITY_ID = "entityId"
        const val KEY_SUB_ENTITY_ID = "subEntityId"
        const val KEY_REQUIRED_AMOUNT_IN_PAISE = "requiredAmountInPaise"
        const val KEY_SUPPORTED_URI_SCHEMAS = "supportedUriSchemas"
        // These five keys are private, so only the subclasses above can produce them, while the
        // public keys can also be referenced from outside.
        private const val KEY_MERCHANT_APP_ID = "merchantAppId"
        private const val KEY_SDK_FLOW_ID = "sdkFlowId"
        private const val KEY_SDK_VERSION = "sdkVersion"
        private const val KEY_MERCHANT_APP_VERSION = "merchantAppVersion"
        private const val KEY_MERCHANT_ID = "merchantId"
    }
}

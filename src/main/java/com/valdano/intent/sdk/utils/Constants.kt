/*
 * Holds the string and number constants and the enums that the rest of the SDK shares: URIs,
 * result and error codes, bundle keys, log formats, manifest keys, event names and event-field
 * keys. The groups are nested under Constants as a nested object, interfaces with companion
 * objects, and enums. Every value is a compile-time constant or enum entry, so there is no state,
 * no setup and no required call order. Callers reach a value through its full path, such as
 * Constants.GenericConstants.SUCCESS.
 */
package com.valdano.intent.sdk.utils

/**
 * Nested types in Kotlin are static by default, so no Constants instance is ever needed to reach
 * the groups inside; the class acts only as a namespace.
 */
class Constants {
    object Uris {
        const val UPI_PAY_URI = "upi://pay"
        /**
         * These two link URIs differ only in their scheme; the path part is identical.
         */
        const val PPE_LINK_INSTR = "ppe://linkinstruments"
        const val PPESIM_LINK_INSTR = "ppesim://linkinstruments"
    }

    /**
     * Each grouping interface holds its values in a companion object, so callers use the interface
     * name directly and never implement or instantiate it.
     */
    interface GenericConstants {
        companion object {
            const val SUCCESS = "SUCCESS"
            const val EXPIRED = "EXPIRED"
            /**
             * The name and the value differ: code that compares against FAILURE must expect the
             * text "FAILED", not "FAILURE".
             */
            const val FAILURE = "FAILED"
            const val USER_CANCEL = "USER_CANCEL"
            /**
             * The value is shorter than the name, so anything matching the raw text must use
             * "TRX_FAILED_REPORTED_BY_UPI_APP".
             */
            const val TRANSACTION_FAILED_IN_UPI_APP = "TRX_FAILED_REPORTED_BY_UPI_APP"
            /**
             * The name says server connection, but the emitted code is "NETWORK_ERROR".
             */
            const val FAILED_TO_CONNECT_TO_SERVER = "NETWORK_ERROR"
            /**
             * These three entries are key names under which values are stored, as opposed to the
             * status values above them.
             */
            const val KEY_TRANSACTION_RESULT = "key_txn_result"
            const val KEY_ERROR_CODE = "key_error_code"
            const val KEY_ERROR_RESULT = "key_error_result"
            const val PLEASE_TRY_AGAIN = "Please try again."
            /**
             * The value ends with a space, so appending a name gives readable text, for example
             * "Redirecting back to " + "Shop" yields "Redirecting back to Shop".
             */
            const val REDIRECTING_BACK = "Redirecting back to "
            const val PERMISSION_DENIED = "PERMISSION_DENIED"
            const val RELEASE = "release"
            /**
             * Unlike its neighbours, this value is written in header style, with an X- prefix and
             * hyphens.
             */
            const val SDK_CHECKSUM = "X-SDK-CHECKSUM"

            const val KEY_PRIMER_TOKEN = "KEY_PRIMER_TOKEN"
            const val PHONEPE_APP_NOT_INSTALLED = "PHONEPE_APP_NOT_INSTALLED"
            const val UPI_NOT_REGISTERED = "UPI_NOT_REGISTERED"
            const val RETRY_LIMIT_EXCEEDED = "RETRY_LIMIT_EXCEEDED"

            const val BRIDGE_CALLBACK = "bridgeCallback"
            const val ONE_CLICK_PAY = "ONE_CLICK_PAY"
            const val UPI_ACCOUNT = "UPI_ACCOUNT"
        }
    }

    /**
     * These key strings must match between the side that writes them and the side that reads them,
     * so changing a value breaks the link between the two.
     */
    interface BundleConstants {
        companion object {
            const val KEY_REQUEST = "request"
            const val DATA_FACTORY = "data_factory"
            const val KEY_SDK_CONTEXT = "sdk_context"
            /**
             * The constant name mentions an app intent, but the bundle key is "deeplink_launched".
             */
            const val KEY_APP_INTENT_LAUNCHED = "deeplink_launched"
            const val KEY_OPEN_INTENT_WITH_APP = "openIntentWithApp"

            // B2B PG flow related
            const val KEY_B2B_PG_FLOW = "KEY_B2B_PG_FLOW"
            const val KEY_B2B_PG_RESPONSE = "B2B_PG_Response"
        }
    }

    /**
     * String error codes sit beside messages and one numeric code, so the type of each entry
     * matters to whoever compares it.
     */
    interface ErrorCodes {
        companion object {
            // Errors from SDK
            const val KEY_NOT_FOUND_ERROR = "KEY_NOT_FOUND_ERROR"
            const val KEY_NOT_FOUND_MESSAGE = "Key not found"
            /**
             * This is the only Int in the group; a value of -1 lies outside any positive code, so
             * it can act as a not-found marker.
             */
            const val ERROR_CODE_NOT_FOUND = -1
            const val ERROR_API_CALL_FAILED = "API_CALL_FAILED"

            // Errors from B2B flow
            const val ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL = "ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL"
            const val ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME = "ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME"
            const val ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE = "ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE"
            const val ERROR_B2B_API_RETURNED_ERROR = "ERROR_B2B_API_RETURNED_ERROR"

            // Errors from web view
            const val ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR = "ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR"

            // SDK internal error: no PG view model was set up
            const val ERROR_SDK_INTERNAL_ERROR_NO_PG_VM = "ERROR_SDK_INTERNAL_ERROR_NO_PG_VM"
        }
    }

    interface LogFormats {
        companion object {
            const val CONTEXT = "context"
            const val APPLICATION_CONTEXT = "appContext"
            /**
             * The braces are literal text around a %s slot, so
             * String.format(OBJECT_IS_NULL_OR_EMPTY, "context") gives "{context} is null or
             * empty".
             */
            const val OBJECT_IS_NULL_OR_EMPTY = "{%s} is null or empty"
            const val RUNTIME_EXCEPTION = "This should not happen, there is something wrong with PhonePe SDK"
            /**
             * This format takes two arguments in order, the message first and then the key:
             * String.format(JSON_EXCEPTION, "bad", "amount") gives "JSONException with msg = {bad}
             * for the key {amount}".
             */
            const val JSON_EXCEPTION = "JSONException with msg = {%s} for the key {%s}"
        }
    }

    /**
     * MERCHANT_ID and APP_ID are fully qualified dotted names, while MERCHANT_SDK_ENV is a plain
     * camel-case name.
     */
    interface MerchantMeta {
        companion object {
            const val MERCHANT_ID: String = "com.valdano.android.sdk.MerchantId"
            const val MERCHANT_SDK_ENV: String = "merchantSdkEnv"
            const val APP_ID: String = "com.valdano.android.sdk.AppId"

            /**
             * These log keys pair with the two dotted names above, and their values mark them as
             * manifest-sourced.
             */
            const val MERCHANT_ID_LOG_KEY: String = "manifestMerchantId"
            const val APP_ID_LOG_KEY: String = "manifestAppId"
            const val SDK_ENV_KEY: String = "sdkEnvKey"
        }
    }

    /**
     * Event names are upper snake case, and each value matches its constant name.
     */
    interface Events {
        companion object {
            const val SDK_RUNTIME_ERROR = "RUNTIME_ERROR"

            const val CHECK_AVAILABILITY_API_CALL_STARTED = "CHECK_AVAILABILITY_API_CALL_STARTED"
            const val CHECK_AVAILABILITY_API_CALL_SUCCESS = "CHECK_AVAILABILITY_API_CALL_SUCCESS"
            const val CHECK_AVAILABILITY_API_CALL_FAILURE = "CHECK_AVAILABILITY_API_CALL_FAILURE"
            const val CHECK_AVAILABILITY_API_CALL_TIMED_OUT = "CHECK_AVAILABILITY_API_CALL_TIMED_OUT"
            const val CHECK_AVAILABILITY_SDK_FINAL_RESPONSE_SENT = "CHECK_AVAILABILITY_SDK_FINAL_RESPONSE_SENT"
            const val SDK_SYNC_CONFIG_SUCCESS = "SDK_SYNC_CONFIG_SUCCESS"
            const val SDK_SYNC_CONFIG_STORE_FAILED = "SDK_SYNC_CONFIG_STORE_FAILED"
            const val SDK_SYNC_CONFIG_FAILED = "SDK_SYNC_CONFIG_FAILED"
            const val IS_UPI_ACC_REG_SDK_RESULT_SENT = "IS_UPI_ACC_REG_SDK_RESULT_SENT"
            const val IS_MANDATE_SUPPORTED_SDK_RESULT_SENT = "IS_MANDATE_SUPPORTED_SDK_RESULT_SENT"
            const val VALIDATE_USER_SDK_RESULT_SENT = "VALIDATE_USER_SDK_RESULT_SENT"
            const val WEB_ACTIVITY_BACK_PRESSED = "WEB_ACTIVITY_BACK_PRESSED"
        }
    }

    /**
     * These are camel-case field names, several of which end in Str or Ms to show the form the
     * value takes.
     */
    interface EventConstants {
        companion object {
            const val BRIDGE_NAME = "bridgeName"
            const val KEY_MERCHANT_REQUEST = "merchantRequest"
            const val ERROR_MESSAGE = "errorMessage"
            const val EVENT_BODY_REQUEST = "request"
            const val PACKAGE_NAME = "packageName"
            const val PAYMENT_MODE_TYPE = "paymentModeType"
            const val PAYMENT_MODE_DETAILS = "paymentModeDetails"
            const val MOBILE_NUMBER = "mobileNumber"
            const val IS_SINGLE_MANDATE_SUPPORTED = "isSingleMandateSupported"
            const val IS_RECURRING_MANDATE_SUPPORTED = "isRecurringMandateSupported"
            const val TRANSACTION_ID = "transactionId"
            const val MERCHANT_ORDER_ID = "merchantOrderId"
            const val FLOW_ID = "flowId"
            const val SESSION_ID = "sessionId"
            const val SDK_TYPE = "sdkType"
            const val TIME_TAKEN_MS = "timeTakenMs"
            const val CHECK_AVAILABILITY_TIMEOUT_MS = "checkAvailabilityTimeoutMs"
            const val CHECK_AVAILABILITY_FINAL_RESPONSE = "checkAvailabilityFinalResponse"
            const val CHECK_AVAILABILITY_FINAL_RESPONSE_CODE = "checkAvailabilityFinalResponseCode"
            const val EVENT_TIME = "eventTime"
            const val EVENT_COUNTER = "sdkEventCounter"
            const val KEY_EVENT_NAME = "eventName"
            const val KEY_EVENT_DATA = "eventData"
            const val URI = "intentUri"
            const val HOST = "intentHost"
            const val SCHEMA = "intentSchema"
            const val CURRENT_TIME_STR = "currentTimeStr"
            const val EXPIRES_AT_STR = "expiresAtStr"
            const val LAST_UPDATE_TIME_STR = "lastUpdateTimeStr"
            const val ERROR = "error"
            const val RESPONSE_CODE = "responseCode"
            const val RESULT_CODE_STR = "resultCodeStr"
            const val RESULT_DATA = "resultData"
            const val INSTRUMENTS_SIZE_STR = "instrumentsSizeStr"
            const val ENABLED_INSTRUMENTS_SIZE_STR = "enabledInstrumentsSizeStr"
            const val ADDITIONAL_INFO = "additionalInfo"
            const val OCP_ENABLED_STR = "ocpEnabledStr"
            const val APP_COMM_REQUIRED_FOR_OCP = "appCommRequiredForOCP"
            const val HIDE_REASON = "hideReason"
            const val SHOW = "show"
            const val IS_REGISTERED = "isRegistered"
            const val IS_RESULT_LAUNCHER_NULL = "isResultLauncherNull"
            const val RESULT = "result"
            const val MERCHANT_API_REQUEST_BODY = "merchantApiRequestBody"
            const val STATUS = "status"
        }
    }

    /**
     * Each entry's name() is its identifier text, so renaming an entry changes any string built
     * from it, and reordering entries changes their ordinal values.
     */
    enum class SdkApiName {
        INIT,
        PG_PAY,
        PG_PAY_DIRECT,
        PG_PAY_V2,
        PG_PAY_V2_SIMPLE,
        IS_UPI_ACCOUNT_REGISTERED,
        IS_MANDATE_SUPPORTED,
        CHECK_AVAILABILITY,
        VALIDATE_USER,
        GET_UPI_APPS,
        SDK_PHONEPE_USER_ACCOUNT_INIT,
        SDK_GET_SAVED_INSTRUMENTS,
        LINK_SAVED_INSTRUMENTS_STARTED,
    }

    /**
     * Only one exception type is defined here.
     */
    enum class SdkExceptionType {
        NULL_OBJECT_FACTORY
    }

    /**
     * The callback names come in pairs of opposites: show and hide the link button, and consent
     * given and not given.
     */
    enum class MerchantCallbackName {
        ON_INSTRUMENTS_READY,
        SHOW_LINK_BUTTON,
        HIDE_LINK_BUTTON,
        ON_CONSENT_GIVEN,
        ON_CONSENT_NOT_GIVEN
    }

    /**
     * The trailing comma after the last entry is valid Kotlin, so a new entry can be added without
     * editing the line above it.
     */
    enum class PaymentModeDetails {
        ACCOUNT,
        PPE_DIRECT,
        UPI_DIRECT,
        FLASHPE,
    }
}

/*
 * Holds the shared key strings, failure reason values, merchant service class and action names,
 * and the bind retry limit used by the app communication code.
 */
package com.valdano.intent.sdk.ppeAppCommunication

object AppCommunicationConstants {
    const val IS_PHONE_NUMBER_VALID = "isPhoneNumberValid"
    const val FAILURE_REASON = "failureReason"
    const val FAILURE_EXCEPTION_MESSAGE = "failureExceptionMessage"

    enum class AppCommunicationFailureReason() {
        APP_NOT_RESPONDING, BIND_SERVICE_EXCEPTION, PACKAGE_SIGNATURE_MISMATCHED
    }

    const val REQUEST = "request"
    const val CONSTRAINTS = "constraints"
    const val CALLBACK = "callback"
    const val RESULT = "result"

    const val MERCHANT_SERVICE_CLASS = "com.valdano.app.external.sdksupport.MerchantService"
    const val MERCHANT_SERVICE_ACTION = "com.valdano.app.remote.service.MERCHANTSERVICE"
    /**
     * Upper bound on attempts to bind the service; the counting against it is done by callers of
     * this constant.
     */
    const val MAX_BIND_SERVICE_RETRIES = 20
}

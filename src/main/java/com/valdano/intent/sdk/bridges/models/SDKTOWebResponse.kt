package com.valdano.intent.sdk.bridges.models

/**
 * Outcomes the bridge reports back to the web side, covering intent launches, activity results and
 * errors.
 */
enum class SDKTOWebResponse {

    /**
     * represents a successful intent launch call response
     */
    APP_INTENT_LAUNCH_SUCCESS,

    /**
     * represents result_ok bridge call
     */
    RESULT_OK,

    /**
     * represents generic exception bridge call response
     */
    GENERIC_EXCEPTION,

    /**
     * represents a failed intent launch call response
     */
    APP_INTENT_LAUNCH_FAILED,

    /**
     * represents result_canceled bridge call
     */
    RESULT_CANCELLED,
}

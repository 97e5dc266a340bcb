package com.valdano.intent.sdk.api;

import java.lang.annotation.Documented;

/**
 * Marks the classes and methods merchant apps call.
 */
@Documented
public @interface MerchantAPI {
}

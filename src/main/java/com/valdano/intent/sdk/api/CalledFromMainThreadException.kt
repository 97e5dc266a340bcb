/*
 * A single shared exception whose message says the call must not run on the main thread.
 */
package com.valdano.intent.sdk.api

object CalledFromMainThreadException : RuntimeException("must not be called on the main thread")

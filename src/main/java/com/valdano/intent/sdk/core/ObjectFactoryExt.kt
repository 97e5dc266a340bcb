/*
 * Lets Kotlin callers write get<T>() instead of passing the class object.
 */
package com.valdano.intent.sdk.core

inline fun <reified T> ObjectFactory.get(): T = get(T::class.java)

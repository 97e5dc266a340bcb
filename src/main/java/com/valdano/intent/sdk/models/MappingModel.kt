/*
 * Exposes the value stored under the mappingId key as a nullable string.
 */
package com.valdano.intent.sdk.models

class MappingModel : DefaultJsonImpl() {

    val mappingId: String?
        get() = get(MAPPING_ID) as String?
    companion object {
        private const val MAPPING_ID: String = "mappingId"
    }
}

/*
 * Parses an instruments response. The type text is mapped to an enum, with UNKNOWN as the
 * fallback, and redirectUrl reads the intentUrl key with an empty-string default. Instruments are
 * converted lazily from the instrumentList array into NetworkInstrument objects and cached.
 * getDataForSdk parses the nested dataForSdk object through the object factory on each call; when
 * that object is absent, it parses an empty DataForSdk, whose amount then reads 0.
 */
package com.valdano.intent.sdk.network.models.getInstruments

import com.valdano.intent.sdk.models.AbstractJson
import com.valdano.intent.sdk.models.DefaultJsonImpl
import org.json.JSONArray
import org.json.JSONObject

internal class GetInstrumentsResponseNetwork : DefaultJsonImpl() {
    /**
     * This cache is null until the first read of instruments, and only that getter assigns it.
     */
    private var networkInstrumentsList: List<NetworkInstrument>? = null
    val type: Type
        get() = Type.from(this[KEY_TYPE] as String?)
    val redirectUrl: String
        get() = (this[KEY_INTENT_URL] as String?) ?: ""
    val instruments: List<NetworkInstrument>
        get() {
            if (networkInstrumentsList != null) {
                return networkInstrumentsList!!
            }
            val instruments: MutableList<NetworkInstrument> = ArrayList()
            // An empty array is treated like a missing one; both give an empty list, which is
            // still cached.
            val instrumentList = (this[KEY_INSTRUMENT_LIST] as JSONArray?)?.takeIf { it.length() > 0 }
            instrumentList?.let {
                for (i in 0 until it.length()) {
                    // A null element is skipped. Each other element is turned into text and parsed
                    // back through the object factory as a NetworkInstrument.
                    val jsonObject = AbstractJson.get(it, i) as JSONObject? ?: continue
                    instruments.add(
                        fromJsonString(
                            jsonObject.toString(),
                            objectFactory,
                            NetworkInstrument::class.java
                        ) as NetworkInstrument
                    )
                }
            }
            networkInstrumentsList =
                instruments
            return instruments
        }

    /**
     * Gets data for SDK
     *
     * @return parsed [DataForSdk], or an empty one when the response has none
     */
    fun getDataForSdk(): DataForSdk = fromJsonString(
        (this[KEY_DATA_FOR_SDK] as JSONObject? ?: DataForSdk()).toString(),
        objectFactory,
        DataForSdk::class.java
    ) as DataForSdk

    internal enum class Type {
        CONSENT_INTENT,
        SAVED_INSTRUMENTS,
        UNKNOWN;

        companion object {
            /**
             * valueOf matches names exactly and is case-sensitive. Null becomes "", and any text
             * that does not match, such as "consent_intent", gives UNKNOWN.
             */
            fun from(type: String?): Type {
                return try {
                    Type.valueOf(type ?: "")
                } catch (ex: IllegalArgumentException) {
                    UNKNOWN
                }
            }
        }
    }

    private companion object {
        private const val KEY_TYPE = "type"
        private const val KEY_INSTRUMENT_LIST = "instrumentList"
        private const val KEY_DATA_FOR_SDK = "dataForSdk"
        private const val KEY_INTENT_URL = "intentUrl"
    }
}

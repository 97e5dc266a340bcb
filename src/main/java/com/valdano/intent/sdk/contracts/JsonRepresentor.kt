/*
 * Lets an implementer expose its state as an org.json JSONObject.
 */
package com.valdano.intent.sdk.contracts

import org.json.JSONObject

interface JsonRepresentor {
    fun getJsonRepresentation(): JSONObject
}

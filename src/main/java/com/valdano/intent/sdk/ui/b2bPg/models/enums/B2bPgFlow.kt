/*
 * Enum naming the two B2B PG flow variants, V1 and V2.
 */
package com.valdano.intent.sdk.ui.b2bPg.models.enums

enum class B2bPgFlow {
    V1, V2
}

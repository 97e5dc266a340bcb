package com.valdano.intent.sdk.api.models

/** Enum representing type of available environments. */
enum class PhonePeEnvironment {
    /**
     * Declaration order sets ordinals, so reordering changes ordinal-based values.
     */
    RELEASE,
    SANDBOX,
    STAGE,
    STAGE_SIMULATOR
}

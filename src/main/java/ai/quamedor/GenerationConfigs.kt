package ai.quamedor

/** Convenience presets for [QuamedorGenerationConfig]. */
object GenerationConfigs {
    /** Greedy decoding preset: zero temperature, top-p 1.0. */
    @JvmStatic
    fun greedy(): QuamedorGenerationConfig = QuamedorGenerationConfig(
        null,
        0.0f,
        1.0f,
        null,
        0u,
        null,
        emptyList(),
        null
    )

    /** Creative sampling preset: temperature 0.9, top-p 0.95. */
    @JvmStatic
    fun creative(): QuamedorGenerationConfig = QuamedorGenerationConfig(
        null,
        0.9f,
        0.95f,
        null,
        50u,
        null,
        emptyList(),
        null
    )
}

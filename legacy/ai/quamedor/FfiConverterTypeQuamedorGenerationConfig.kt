/*
 * Converts QuamedorGenerationConfig to and from a ByteBuffer as seven optional fields stored back to
 * back, with no tag or length before the record. The field order maxTokens, temperature, topP,
 * minP, topK, repetitionPenalty, stopSequences is all that ties bytes to fields, so read, write
 * and allocationSize must list the fields identically.
 */
package ai.quamedor

import java.nio.ByteBuffer

public object FfiConverterTypeQuamedorGenerationConfig : FfiConverterRustBuffer<QuamedorGenerationConfig> {
    override fun read(buf: ByteBuffer): QuamedorGenerationConfig {
        // Arguments are positional, so each read fills the constructor parameter at the same
        // index. Swapping two optional-float reads here would still compile but would mix up their
        // values.
        return QuamedorGenerationConfig(
            FfiConverterOptionalUInt.read(buf),
            FfiConverterOptionalFloat.read(buf),
            FfiConverterOptionalFloat.read(buf),
            FfiConverterOptionalFloat.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterOptionalFloat.read(buf),
            FfiConverterOptionalSequenceString.read(buf),
        )
    }

    /**
     * The size is just the sum of the seven field sizes, because nothing else is written.
     */
    override fun allocationSize(value: QuamedorGenerationConfig) = (
            FfiConverterOptionalUInt.allocationSize(value.`maxTokens`) +
            FfiConverterOptionalFloat.allocationSize(value.`temperature`) +
            FfiConverterOptionalFloat.allocationSize(value.`topP`) +
            FfiConverterOptionalFloat.allocationSize(value.`minP`) +
            FfiConverterOptionalUInt.allocationSize(value.`topK`) +
            FfiConverterOptionalFloat.allocationSize(value.`repetitionPenalty`) +
            FfiConverterOptionalSequenceString.allocationSize(value.`stopSequences`)
    )

    override fun write(value: QuamedorGenerationConfig, buf: ByteBuffer) {
        FfiConverterOptionalUInt.write(value.`maxTokens`, buf)
        FfiConverterOptionalFloat.write(value.`temperature`, buf)
        FfiConverterOptionalFloat.write(value.`topP`, buf)
        FfiConverterOptionalFloat.write(value.`minP`, buf)
        FfiConverterOptionalUInt.write(value.`topK`, buf)
        FfiConverterOptionalFloat.write(value.`repetitionPenalty`, buf)
        FfiConverterOptionalSequenceString.write(value.`stopSequences`, buf)
    }
}

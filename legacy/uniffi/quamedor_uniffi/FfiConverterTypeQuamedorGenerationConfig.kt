/*
 * Converts a QuamedorGenerationConfig to and from a byte buffer as seven optional fields laid end to
 * end, with no tag or count in front of them. read, allocationSize and write all walk the fields
 * in the same order, from maxTokens through stopSequences. The reader can find each field only by
 * its position.
 */
package uniffi.quamedor_uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeQuamedorGenerationConfig: FfiConverterRustBuffer<QuamedorGenerationConfig> {
    override fun read(buf: ByteBuffer): QuamedorGenerationConfig {
        // The arguments are positional, so they must line up with QuamedorGenerationConfig's
        // constructor parameters in this same order. Swapping two adjacent Float fields would
        // still compile but would read each value into the wrong setting.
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
     * The total is the sum of each field's own size, so adding a field means adding it here as
     * well as to read and write.
     */
    override fun allocationSize(value: QuamedorGenerationConfig): Int = (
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

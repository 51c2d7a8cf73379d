/*
 * Converts QuamedorResult to and from a ByteBuffer as five fields in a fixed order: success flag,
 * optional text, optional audio bytes, optional float embedding and a required unsigned latency.
 * Nothing marks where one field ends and the next begins, so read, write and allocationSize must
 * keep the same order.
 */
package ai.quamedor

import java.nio.ByteBuffer

public object FfiConverterTypeQuamedorResult : FfiConverterRustBuffer<QuamedorResult> {
    override fun read(buf: ByteBuffer): QuamedorResult {
        // Only success and latencyMs are required. The other three go through optional converters,
        // so any of them may come back null.
        return QuamedorResult(
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalByteArray.read(buf),
            FfiConverterOptionalSequenceFloat.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: QuamedorResult) = (
            FfiConverterBoolean.allocationSize(value.`success`) +
            FfiConverterOptionalString.allocationSize(value.`text`) +
            FfiConverterOptionalByteArray.allocationSize(value.`audioBytes`) +
            FfiConverterOptionalSequenceFloat.allocationSize(value.`embedding`) +
            FfiConverterUInt.allocationSize(value.`latencyMs`)
    )

    override fun write(value: QuamedorResult, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.`success`, buf)
        FfiConverterOptionalString.write(value.`text`, buf)
        FfiConverterOptionalByteArray.write(value.`audioBytes`, buf)
        FfiConverterOptionalSequenceFloat.write(value.`embedding`, buf)
        FfiConverterUInt.write(value.`latencyMs`, buf)
    }
}

/*
 * Converts a QuamedorResult to and from a byte buffer as five fields in a fixed order: the success
 * flag, optional text, optional audio bytes, an optional float embedding and the latencyMs count.
 * There is no tag, so read relies entirely on write's field order.
 */
package uniffi.quamedor_uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeQuamedorResult : FfiConverterRustBuffer<QuamedorResult> {
    override fun read(buf: ByteBuffer): QuamedorResult {
        // The positional arguments follow the write order below, so the constructor's parameter
        // order must match it.
        return QuamedorResult(
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalByteArray.read(buf),
            FfiConverterOptionalSequenceFloat.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    /**
     * Summing each field's size gives the exact number of bytes that write produces; only success
     * and latencyMs use non-optional converters.
     */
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

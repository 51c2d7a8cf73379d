/*
 * Serializes per-turn run options to and from a byte layout. writeTo and fromReader must visit the
 * fields in the same order. toByteArray sizes a pooled buffer from wireSize, writes into it and
 * copies the bytes out. The layout covers an optional generation config, a counted list of abort
 * signals, a flag, a u32 and an optional string.
 */
package ai.quamedor

/**
 * Per-turn run options.
 *
 * @property generationConfig Optional per-call generation config.
 * @property abortOn Signals that abort the run.
 * @property fallbackToCloud Fall back to cloud if the local run fails.
 * @property maxGraceTokens Maximum number of grace tokens.
 * @property correlationId Caller-supplied correlation id.
 */
data class QuamedorRunOptions(
    val generationConfig: QuamedorGenerationConfig?,
    val abortOn: List<QuamedorAbortSignal>,
    val fallbackToCloud: Boolean,
    val maxGraceTokens: UInt,
    val correlationId: String?,
) {
    /**
     * Field order here is the wire format, and fromReader reads in the same order, so reordering
     * or adding a field means changing both methods and wireSize.
     */
    internal fun writeTo(writer: WireWriter) {
        writer.writeOptionalValue(generationConfig) { w, v -> v.writeTo(w) }
        // Each abort signal goes out as its 32-bit value after the element count, and fromValue
        // turns it back into a signal on read.
        writer.writeSequence(abortOn, abortOn.size) { w, v -> w.writeI32(v.value) }
        writer.writeBool(fallbackToCloud)
        writer.writeU32(maxGraceTokens)
        writer.writeOptionalValue(correlationId) { w, v -> w.writeString(v) }
    }

    internal fun toByteArray(): ByteArray {
        // The buffer is requested at the wireSize length. The bytes are taken before close, and
        // close runs even if writing throws.
        val buffer = WireWriterPool.acquire(wireSize())
        try {
            writeTo(buffer.writer)
            return buffer.bytes()
        } finally {
            buffer.close()
        }
    }

    companion object {
        internal fun fromReader(reader: WireReader): QuamedorRunOptions = QuamedorRunOptions(
            generationConfig = reader.readOptionalValue { r -> QuamedorGenerationConfig.fromReader(r) },
            abortOn = reader.readSequence { r -> QuamedorAbortSignal.fromValue(r.readI32()) },
            fallbackToCloud = reader.readBool(),
            maxGraceTokens = reader.readU32(),
            correlationId = reader.readOptionalValue { r -> r.readString() },
        )

        internal fun fromByteArray(bytes: ByteArray): QuamedorRunOptions = fromReader(WireReader(bytes))
    }

    /**
     * Example: no config, two abort signals and no correlation id give 1 + 4 + 8 + 1 + 4 + 1 = 19
     * bytes.
     */
    internal fun wireSize(): Int {
        var size = 0
        // 1 (generationConfig optional marker)
        size += 1
        if (generationConfig != null) {
            size += generationConfig.wireSize()
        }
        // 4 (abortOn seq)
        size += 4
        for (element in abortOn) {
            size += 4
        }
        size += 1 // fallbackToCloud : Bool (1 byte)
        size += 4 // maxGraceTokens : u32
        // 1 (correlationId optional marker)
        size += 1
        if (correlationId != null) {
            // 4 (correlationId len prefix) + maxBytes(correlationId)
            size += 4 + Utf8Codec.maxBytes(correlationId)
        }
        return size
    }
}

/*
 * Holds optional text-generation sampling settings and converts them to and from a binary wire
 * format. Decoding reads each field in declaration order from a WireReader. Encoding first sizes a
 * pooled buffer with wireSize, then writeTo writes the same fields in the same order. fromReader,
 * wireSize and writeTo must keep one field order, or a round trip misaligns every later field.
 */
package ai.quamedor

data class QuamedorGenerationConfig(
    val maxTokens: UInt?,
    val temperature: Float?,
    val topP: Float?,
    val minP: Float?,
    val topK: UInt?,
    val repetitionPenalty: Float?,
    val stopSequences: List<String>,
    val grammar: String?
) {
    companion object {
        /**
         * Each optional value is read only when its tag says it is present; otherwise the field
         * stays null.
         */
        internal fun fromReader(reader: WireReader): QuamedorGenerationConfig = QuamedorGenerationConfig(
            maxTokens = reader.readOptionalValue { it.readU32() },
            temperature = reader.readOptionalValue { it.readF32() },
            topP = reader.readOptionalValue { it.readF32() },
            minP = reader.readOptionalValue { it.readF32() },
            topK = reader.readOptionalValue { it.readU32() },
            repetitionPenalty = reader.readOptionalValue { it.readF32() },
            stopSequences = reader.readSequence { it.readString() },
            grammar = reader.readOptionalValue { it.readString() },
        )
        internal fun fromByteArray(bytes: ByteArray): QuamedorGenerationConfig {
            return fromReader(WireReader(bytes))
        }
    }
    // Each optional costs a one-byte tag plus its payload; strings and sequences carry a 4-byte length.
    internal fun wireSize(): Int {
        var size = 0
        // An absent value costs 1 byte and a present one costs 5: with all six numeric fields set,
        // no stop sequences and no grammar, the total is 6*5 + 4 + 1 = 35.
        size += 1 + (if (maxTokens != null) 4 else 0)
        size += 1 + (if (temperature != null) 4 else 0)
        size += 1 + (if (topP != null) 4 else 0)
        size += 1 + (if (minP != null) 4 else 0)
        size += 1 + (if (topK != null) 4 else 0)
        size += 1 + (if (repetitionPenalty != null) 4 else 0)
        size += 4
        for (item in stopSequences) {
            size += 4 + Utf8Codec.maxBytes(item)
        }
        size += 1 + (if (grammar != null) 4 + Utf8Codec.maxBytes(grammar) else 0)
        return size
    }
    internal fun writeTo(writer: WireWriter) {
        writer.writeOptionalValue(maxTokens) { w, v -> w.writeU32(v) }
        writer.writeOptionalValue(temperature) { w, v -> w.writeF32(v) }
        writer.writeOptionalValue(topP) { w, v -> w.writeF32(v) }
        writer.writeOptionalValue(minP) { w, v -> w.writeF32(v) }
        writer.writeOptionalValue(topK) { w, v -> w.writeU32(v) }
        writer.writeOptionalValue(repetitionPenalty) { w, v -> w.writeF32(v) }
        // The list size is passed as the count prefix, which matches the 4 bytes counted in
        // wireSize.
        writer.writeSequence(stopSequences, stopSequences.size) { w, v -> w.writeString(v) }
        writer.writeOptionalValue(grammar) { w, v -> w.writeString(v) }
    }
    internal fun toByteArray(): ByteArray {
        // The buffer is requested at the size wireSize computes, before any field is written.
        val pooled = WireWriterPool.acquire(wireSize())
        return try {
            writeTo(pooled.writer)
            pooled.bytes()
        } finally {
            // Runs on success and on failure, so the pooled writer is always closed after its
            // bytes are taken.
            pooled.close()
        }
    }
}

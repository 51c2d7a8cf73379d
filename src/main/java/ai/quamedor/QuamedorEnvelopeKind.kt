/*
 * Models each payload kind as a subclass that writes a u32 tag (0 text, 1 audio, 2 embedding, 3
 * image, 4 multipart) followed by its fields. fromReader reads the tag and decodes the fields in
 * the same order writeTo emits them. MultiPart recurses through QuamedorEnvelope, so envelopes can
 * nest. toByteArray sizes a pooled writer from wireSize before writing.
 */
package ai.quamedor

sealed class QuamedorEnvelopeKind {
    data class Text(val text: String) : QuamedorEnvelopeKind() {
        /**
         * 8 is the 4-byte tag plus a 4-byte length, and maxBytes bounds the string's encoded size.
         */
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(text)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(0u)
            writer.writeString(text)
        }
    }

    data class Audio(val bytes: ByteArray) : QuamedorEnvelopeKind() {
        override fun wireSize(): Int = 8 + bytes.size

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(1u)
            writer.writeBytes(bytes)
        }
    }

    data class Embedding(val values: FloatArray) : QuamedorEnvelopeKind() {
        /**
         * Each float takes 4 bytes, so three values give 8 + 12 = 20.
         */
        override fun wireSize(): Int = 8 + values.size * 4

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(2u)
            writer.writeFloatArray(values)
        }
    }

    data class Image(val bytes: ByteArray, val format: String) : QuamedorEnvelopeKind() {
        /**
         * The tag and byte length take 8, then 4 more precede the format string.
         */
        override fun wireSize(): Int = 8 + bytes.size + 4 + Utf8Codec.maxBytes(format)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(3u)
            writer.writeBytes(bytes)
            writer.writeString(format)
        }
    }

    // Ordered collection of child envelopes.
    data class MultiPart(val parts: List<QuamedorEnvelope>) : QuamedorEnvelopeKind() {
        /**
         * 8 is the tag plus the part count, and each part adds its own full envelope size.
         */
        override fun wireSize(): Int = 8 + parts.fold(0) { acc, part -> acc + part.wireSize() }

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(4u)
            writer.writeSequence(parts, parts.size) { w, part -> part.writeTo(w) }
        }
    }

    companion object {
        internal fun fromReader(reader: WireReader): QuamedorEnvelopeKind {
            val tag = reader.readU32()
            return when (tag) {
                0u -> Text(reader.readString())
                1u -> Audio(reader.readBytes())
                2u -> Embedding(reader.readFloatArray())
                // Kotlin evaluates arguments left to right, so the bytes are read before the
                // format, matching writeTo.
                3u -> Image(reader.readBytes(), reader.readString())
                4u -> MultiPart(reader.readSequence { QuamedorEnvelope.fromReader(it) })
                else -> throw IllegalArgumentException("unknown QuamedorEnvelopeKind tag: $tag")
            }
        }

        internal fun fromByteArray(bytes: ByteArray): QuamedorEnvelopeKind {
            return fromReader(WireReader(bytes))
        }
    }

    // Upper bound of the encoded size, used to size the pooled writer.
    internal abstract fun wireSize(): Int

    internal abstract fun writeTo(writer: WireWriter)

    internal fun toByteArray(): ByteArray {
        val buffer = WireWriterPool.acquire(wireSize())
        try {
            writeTo(buffer.writer)
            return buffer.bytes()
        } finally {
            buffer.close()
        }
    }
}

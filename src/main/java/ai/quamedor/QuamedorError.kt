/*
 * Defines the library's error hierarchy as a sealed exception whose variants each encode
 * themselves as a tagged binary record and can be rebuilt from one. Encoding runs through
 * toByteArray: it sizes a pooled buffer with wireSize, lets the variant write its u32 tag and
 * payload, copies the bytes out and releases the buffer. Decoding runs through fromByteArray and
 * fromReader, which read the tag and pick the matching constructor, then read a string or u64
 * payload. A variant's tag must be the same in writeTo and in fromReader, and its wireSize must
 * cover everything writeTo emits.
 */
package ai.quamedor

// Each variant is written as a u32 tag followed by its payload, if any.
sealed class QuamedorError : Exception() {
    data class ModelNotFound(val id: String) : QuamedorError() {
        /**
         * The size is a budget, not an exact length: 4 bytes for the tag, 4 more reserved
         * alongside the string, and Utf8Codec.maxBytes as the bound for the text itself.
         */
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(id)

        override fun writeTo(writer: WireWriter) {
            // Tag 0 must match the 0u branch in fromReader, or a round trip decodes into the wrong
            // variant.
            writer.writeU32(0u)
            writer.writeString(id)
        }
    }

    data class DirectoryNotFound(val path: String) : QuamedorError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(path)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(1u)
            writer.writeString(path)
        }
    }

    data class MetadataNotFound(val path: String) : QuamedorError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(path)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(2u)
            writer.writeString(path)
        }
    }

    /**
     * Overriding message makes the payload the exception's message; variants that carry id, path
     * or reason instead keep Exception's default null message.
     */
    data class MetadataInvalid(override val message: String) : QuamedorError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(message)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(3u)
            writer.writeString(message)
        }
    }

    data class LoadError(override val message: String) : QuamedorError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(message)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(4u)
            writer.writeString(message)
        }
    }

    data class InferenceError(override val message: String) : QuamedorError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(message)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(5u)
            writer.writeString(message)
        }
    }

    /**
     * The reason is only a field here, so catching code must read it directly rather than through
     * message.
     */
    data class AbortedForCloudFallback(val reason: String) : QuamedorError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(reason)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(6u)
            writer.writeString(reason)
        }
    }

    /**
     * Singleton variants carry no payload, so the size is the 4-byte tag alone. Decoding returns
     * the same instance, so identity checks against StreamingNotSupported hold after a round trip.
     */
    object StreamingNotSupported : QuamedorError() {
        override fun wireSize(): Int = 4

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(7u)
        }
    }

    object NotLoaded : QuamedorError() {
        override fun wireSize(): Int = 4

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(8u)
        }
    }

    data class ConfigError(override val message: String) : QuamedorError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(message)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(9u)
            writer.writeString(message)
        }
    }

    data class NetworkError(override val message: String) : QuamedorError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(message)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(10u)
            writer.writeString(message)
        }
    }

    data class Offline(override val message: String) : QuamedorError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(message)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(11u)
            writer.writeString(message)
        }
    }

    data class IoError(override val message: String) : QuamedorError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(message)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(12u)
            writer.writeString(message)
        }
    }

    data class CacheError(override val message: String) : QuamedorError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(message)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(13u)
            writer.writeString(message)
        }
    }

    data class PipelineError(override val message: String) : QuamedorError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(message)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(14u)
            writer.writeString(message)
        }
    }

    data class CircuitOpen(override val message: String) : QuamedorError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(message)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(15u)
            writer.writeString(message)
        }
    }

    /**
     * The size is exact: a 4-byte tag plus an 8-byte u64. The full unsigned range is kept, so the
     * value is not narrowed to Long.
     */
    data class RateLimited(val retryAfterSecs: ULong) : QuamedorError() {
        override fun wireSize(): Int = 12

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(16u)
            writer.writeU64(retryAfterSecs)
        }
    }

    /**
     * The timeout travels as unsigned milliseconds in the same 12-byte layout as RateLimited, with
     * tag 17 in place of 16.
     */
    data class Timeout(val timeoutMs: ULong) : QuamedorError() {
        override fun wireSize(): Int = 12

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(17u)
            writer.writeU64(timeoutMs)
        }
    }

    data class MissingArtifact(override val message: String) : QuamedorError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(message)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(18u)
            writer.writeString(message)
        }
    }

    data class UnsupportedModelCapability(override val message: String) : QuamedorError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(message)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(19u)
            writer.writeString(message)
        }
    }

    data class UnsupportedBackendCapability(override val message: String) : QuamedorError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(message)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(20u)
            writer.writeString(message)
        }
    }

    data class InvalidImage(override val message: String) : QuamedorError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(message)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(21u)
            writer.writeString(message)
        }
    }

    /**
     * Callers rely on this never being smaller than the bytes writeTo produces, because it sizes
     * the pooled buffer before any writing happens.
     */
    internal abstract fun wireSize(): Int

    /**
     * Every implementation writes its tag first, then its payload. fromReader reads the fields
     * back in that order.
     */
    internal abstract fun writeTo(writer: WireWriter)

    /**
     * The result is computed by bytes() before the finally block closes the buffer, so the copy is
     * taken while the pooled storage is still valid. The buffer is returned even when writeTo
     * throws.
     */
    internal fun toByteArray(): ByteArray {
        val outputBuffer = WireWriterPool.acquire(wireSize())
        try {
            writeTo(outputBuffer.writer)
            return outputBuffer.bytes()
        } finally {
            outputBuffer.close()
        }
    }

    companion object {
        /**
         * The tag chooses both the variant and how much payload to read. For example, tag 16 is
         * followed by an 8-byte u64 and yields RateLimited, while tag 7 reads nothing more and
         * yields the StreamingNotSupported singleton. A tag above 21 throws
         * IllegalArgumentException, and no payload is consumed.
         */
        internal fun fromReader(reader: WireReader): QuamedorError {
            val tag = reader.readU32()
            return when (tag) {
                0u -> ModelNotFound(reader.readString())
                1u -> DirectoryNotFound(reader.readString())
                2u -> MetadataNotFound(reader.readString())
                3u -> MetadataInvalid(reader.readString())
                4u -> LoadError(reader.readString())
                5u -> InferenceError(reader.readString())
                6u -> AbortedForCloudFallback(reader.readString())
                7u -> StreamingNotSupported
                8u -> NotLoaded
                9u -> ConfigError(reader.readString())
                10u -> NetworkError(reader.readString())
                11u -> Offline(reader.readString())
                12u -> IoError(reader.readString())
                13u -> CacheError(reader.readString())
                14u -> PipelineError(reader.readString())
                15u -> CircuitOpen(reader.readString())
                16u -> RateLimited(reader.readU64())
                17u -> Timeout(reader.readU64())
                18u -> MissingArtifact(reader.readString())
                19u -> UnsupportedModelCapability(reader.readString())
                20u -> UnsupportedBackendCapability(reader.readString())
                21u -> InvalidImage(reader.readString())
                else -> throw IllegalArgumentException("unknown QuamedorError tag: $tag")
            }
        }

        /**
         * A fresh WireReader starts at the first byte, so the input must begin with the u32 tag.
         */
        internal fun fromByteArray(bytes: ByteArray): QuamedorError = QuamedorError.fromReader(WireReader(bytes))
    }
}

/*
 * Holds one key/value string pair and converts it to and from its binary wire form. toByteArray
 * sizes a pooled buffer with wireSize and fills it through writeTo, which writes the key and then
 * the value; fromReader reads them back in that same order.
 */
package ai.quamedor

data class QuamedorMetadataEntry(
    val key: String,
    val value: String
) {
    /**
     * Budgets 4 bytes plus Utf8Codec.maxBytes for each string, so the size is an upper bound and
     * may exceed the bytes actually written.
     */
    internal fun wireSize(): Int =
        4 + Utf8Codec.maxBytes(key) +
        4 + Utf8Codec.maxBytes(value)

    internal fun writeTo(writer: WireWriter) {
        writer.writeString(key)
        writer.writeString(value)
    }

    internal fun toByteArray(): ByteArray {
        val buffer = WireWriterPool.acquire(wireSize())
        return try {
            writeTo(buffer.writer)
            buffer.bytes()
        } finally {
            // The finally block closes the pooled buffer even when writing throws; the array has
            // already been taken by then.
            buffer.close()
        }
    }

    companion object {
        internal fun fromReader(reader: WireReader): QuamedorMetadataEntry {
            return QuamedorMetadataEntry(
                key = reader.readString(),
                value = reader.readString()
            )
        }

        internal fun fromByteArray(bytes: ByteArray): QuamedorMetadataEntry {
            return fromReader(WireReader(bytes))
        }
    }
}

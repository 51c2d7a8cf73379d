/*
 * Pairs a payload kind with metadata entries and encodes them as the kind followed by a metadata
 * sequence; decoding reads them back in that same order.
 */
package ai.quamedor

// Typed request/response envelope: a payload kind plus typed metadata.

data class QuamedorEnvelope(val kind: QuamedorEnvelopeKind, val metadata: List<QuamedorMetadataEntry>) {
    /**
     * The 4 covers the sequence's element count; the kind's size may be an upper bound rather than
     * an exact length.
     */
    internal fun wireSize(): Int =
        kind.wireSize() + 4 + metadata.fold(0) { acc, pair -> acc + pair.wireSize() }

    internal fun writeTo(writer: WireWriter) {
        kind.writeTo(writer)
        writer.writeSequence(metadata, metadata.size) { w, pair -> pair.writeTo(w) }
    }

    companion object {
        internal fun fromReader(reader: WireReader): QuamedorEnvelope =
            QuamedorEnvelope(
                QuamedorEnvelopeKind.fromReader(reader),
                reader.readSequence { QuamedorMetadataEntry.fromReader(it) },
            )

        internal fun fromByteArray(bytes: ByteArray): QuamedorEnvelope {
            return fromReader(WireReader(bytes))
        }
    }

    /** Encode this envelope into its wire byte form. */
    internal fun toByteArray(): ByteArray {
        val buffer = WireWriterPool.acquire(wireSize())
        try {
            writeTo(buffer.writer)
            return buffer.bytes()
        } finally {
            // Returns the writer to the pool even when encoding throws.
            buffer.close()
        }
    }
}

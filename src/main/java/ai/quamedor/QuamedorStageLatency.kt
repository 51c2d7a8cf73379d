/*
 * Holds one stage's latency and converts it to and from bytes. writeTo and fromReader share the
 * field order, and wireSize gives the length of the pooled buffer that toByteArray writes into.
 */
package ai.quamedor

/**
 * Per-stage latency telemetry.
 *
 * @property stageId Stage identifier.
 * @property latencyMs Latency in milliseconds.
 */
data class QuamedorStageLatency(
    val stageId: String,
    val latencyMs: UInt,
) {
    internal fun writeTo(writer: WireWriter) {
        writer.writeString(stageId)
        writer.writeU32(latencyMs)
    }

    internal fun toByteArray(): ByteArray {
        val buffer = WireWriterPool.acquire(wireSize())
        try {
            writeTo(buffer.writer)
            return buffer.bytes()
        } finally {
            buffer.close()
        }
    }

    companion object {
        /**
         * Reads stageId and then latencyMs, matching writeTo, so changing the order on one side
         * only would leave the two fields out of step.
         */
        internal fun fromReader(reader: WireReader): QuamedorStageLatency = QuamedorStageLatency(
            stageId = reader.readString(),
            latencyMs = reader.readU32(),
        )

        internal fun fromByteArray(bytes: ByteArray): QuamedorStageLatency = fromReader(WireReader(bytes))
    }

    internal fun wireSize(): Int {
        var size = 0
        // 4 (stageId len prefix) + maxBytes(stageId)
        size += 4 + Utf8Codec.maxBytes(stageId)
        size += 4 // latencyMs : u32
        return size
    }
}

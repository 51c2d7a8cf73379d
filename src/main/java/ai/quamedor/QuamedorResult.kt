/*
 * Carries one inference result and serializes it field by field. toByteArray sizes a pooled buffer
 * from wireSize. writeTo emits the envelope, output type, model id, latency, execution target and
 * metrics, and fromReader reads them back in exactly that order, so the two must change together.
 */
package ai.quamedor

data class QuamedorResult(
    val envelope: QuamedorEnvelope,
    val outputType: QuamedorOutputType,
    val modelId: String,
    val latencyMs: UInt,
    val executionTarget: QuamedorExecutionTarget,
    val metrics: QuamedorInferenceMetrics
) {
    /**
     * The three bare 4s cover the output type code, latency and execution target code, and the 4
     * before maxBytes belongs to modelId's string.
     */
    internal fun wireSize(): Int =
        envelope.wireSize() +
        4 +
        4 + Utf8Codec.maxBytes(modelId) +
        4 +
        4 +
        metrics.wireSize()

    internal fun writeTo(writer: WireWriter) {
        envelope.writeTo(writer)
        writer.writeI32(outputType.value)
        writer.writeString(modelId)
        writer.writeU32(latencyMs)
        writer.writeI32(executionTarget.value)
        metrics.writeTo(writer)
    }

    internal fun toByteArray(): ByteArray {
        val buffer = WireWriterPool.acquire(wireSize())
        return try {
            writeTo(buffer.writer)
            buffer.bytes()
        } finally {
            buffer.close()
        }
    }

    companion object {
        /**
         * The arguments are evaluated in the order written, which matches the field order used by
         * writeTo. An unrecognized output type code throws here.
         */
        internal fun fromReader(reader: WireReader): QuamedorResult {
            return QuamedorResult(
                envelope = QuamedorEnvelope.fromReader(reader),
                outputType = QuamedorOutputType.fromValue(reader.readI32()),
                modelId = reader.readString(),
                latencyMs = reader.readU32(),
                executionTarget = QuamedorExecutionTarget.fromValue(reader.readI32()),
                metrics = QuamedorInferenceMetrics.fromReader(reader)
            )
        }

        internal fun fromByteArray(bytes: ByteArray): QuamedorResult {
            return fromReader(WireReader(bytes))
        }
    }
}

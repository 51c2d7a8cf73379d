/*
 * Holds the per-stage latencies of one inference and converts them to and from the wire form, as
 * a u32 count followed by each QuamedorStageLatency.
 */
package ai.quamedor

data class QuamedorInferenceMetrics(
    val stageLatencies: List<QuamedorStageLatency>,
) {
    internal fun wireSize(): Int = 4 + stageLatencies.sumOf { it.wireSize() }

    internal fun writeTo(writer: WireWriter) {
        writer.writeSequence(stageLatencies, stageLatencies.size) { w, v -> v.writeTo(w) }
    }

    companion object {
        internal fun fromReader(reader: WireReader): QuamedorInferenceMetrics = QuamedorInferenceMetrics(
            stageLatencies = reader.readSequence { QuamedorStageLatency.fromReader(it) },
        )
    }
}

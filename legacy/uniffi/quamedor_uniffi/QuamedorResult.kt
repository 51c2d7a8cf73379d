/*
 * Carries one inference outcome: a success flag, unsigned millisecond latency, and nullable text,
 * audio-byte or embedding output.
 */
package uniffi.quamedor_uniffi

data class QuamedorResult (
    var `success`: kotlin.Boolean, 
    var `text`: kotlin.String?, 
    var `audioBytes`: kotlin.ByteArray?, 
    var `embedding`: List<kotlin.Float>?, 
    var `latencyMs`: kotlin.UInt
) {
    companion object
}

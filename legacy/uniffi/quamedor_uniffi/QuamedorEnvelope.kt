/*
 * Models one payload as exactly one of three shapes: raw audio with its sample rate and channel
 * count, text with optional voice and speed, or a float vector.
 */
package uniffi.quamedor_uniffi

public sealed class QuamedorEnvelope {
    public data class Audio(
        val `bytes`: kotlin.ByteArray, 
        val `sampleRate`: kotlin.UInt, 
        val `channels`: kotlin.UInt) : QuamedorEnvelope() {
        companion object
    }
    public data class Text(
        val `text`: kotlin.String, 
        val `voiceId`: kotlin.String?, 
        val `speed`: kotlin.Double?) : QuamedorEnvelope() {
        companion object
    }
    public data class Embedding(
        val `data`: List<kotlin.Float>) : QuamedorEnvelope() {
        companion object
    }
    
    
    /**
     * An empty companion object still lets extension functions be declared on
     * QuamedorEnvelope.Companion.
     */
    companion object
}

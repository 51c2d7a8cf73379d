/*
 * Carries optional length and sampling settings for text generation; every field is a mutable
 * nullable var that stays null when unset.
 */
package uniffi.quamedor_uniffi

/** Generation parameters. */

public data class QuamedorGenerationConfig(
    var `maxTokens`: kotlin.UInt?, 
    var `temperature`: kotlin.Float?, 
    var `topP`: kotlin.Float?, 
    var `minP`: kotlin.Float?, 
    var `topK`: kotlin.UInt?, 
    var `repetitionPenalty`: kotlin.Float?, 
    var `stopSequences`: List<kotlin.String>?) {
    
    companion object
}

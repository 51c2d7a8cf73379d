/*
 * Declares a model's calls: synchronous voice queries and a suspending run that maps an envelope
 * and optional config to a result.
 */
package uniffi.quamedor_uniffi

interface QuamedorModelInterface {
    fun `defaultVoiceId`(): String?
    
    fun `hasVoices`(): Boolean
    
    @Throws(QuamedorException::class)
    suspend fun `run`(`envelope`: QuamedorEnvelope, `config`: QuamedorGenerationConfig?): QuamedorResult
    
    fun `voice`(`voiceId`: kotlin.String): QuamedorVoiceInfo?
    
    fun `voices`(): List<QuamedorVoiceInfo>?
    
    companion object
}

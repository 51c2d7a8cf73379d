/*
 * Describes a loaded model: a suspending run that takes an envelope and an optional generation
 * config, plus voice lookups whose results may be null.
 */
package ai.quamedor

public interface QuamedorModelInterface {
    
    fun `defaultVoiceId`(): kotlin.String?
    
    fun `hasVoices`(): kotlin.Boolean
    
    @Throws(QuamedorException::class)
    suspend fun `run`(`envelope`: QuamedorEnvelope, `config`: QuamedorGenerationConfig?): QuamedorResult
    
    fun `voice`(`voiceId`: kotlin.String): QuamedorVoiceInfo?
    
    fun `voices`(): List<QuamedorVoiceInfo>?
    
    companion object
}

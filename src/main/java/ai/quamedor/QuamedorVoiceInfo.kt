/*
 * Describes one voice by a required id and name, with gender, language and style each possibly
 * null.
 */
package ai.quamedor

/**
 * Voice information
 */
data class QuamedorVoiceInfo (
    var `id`: kotlin.String, 
    var `name`: kotlin.String, 
    var `gender`: kotlin.String?, 
    var `language`: kotlin.String?, 
    var `style`: kotlin.String?
) {
    companion object
}

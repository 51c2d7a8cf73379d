/*
 * Execution targets with integer codes; fromValue throws NoSuchElementException on unknown codes.
 */
package ai.quamedor

enum class QuamedorExecutionTarget(val value: Int) {
    LOCAL(0),
    CLOUD(1),
    ;

    companion object {
        fun fromValue(value: Int): QuamedorExecutionTarget = entries.first { it.value == value }
    }
}

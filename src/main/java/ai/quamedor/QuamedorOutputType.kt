package ai.quamedor

/**
 * Maps each output kind to an integer wire code, and fromValue throws NoSuchElementException for
 * any code outside 0 to 3.
 */
enum class QuamedorOutputType(val value: Int) {
    TEXT(0),
    AUDIO(1),
    EMBEDDING(2),
    UNKNOWN(3);

    companion object {
        fun fromValue(value: Int): QuamedorOutputType {
            return entries.first { it.value == value }
        }
    }
}

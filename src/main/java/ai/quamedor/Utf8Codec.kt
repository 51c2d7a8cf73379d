package ai.quamedor

internal object Utf8Codec {
    /** Upper bound of the UTF-8 size of [value]: no UTF-16 unit takes more than three bytes. */
    fun maxBytes(value: String): Int = value.length * 3
}

/*
 * Defines four resource abort signals, each tied to a fixed integer, and turns an integer back
 * into its signal by scanning the entries in declaration order.
 */
package ai.quamedor

/**
 * Resource abort signals, each carrying a fixed integer [value].
 */
public enum class QuamedorAbortSignal(public val value: Int) {
    /** Memory pressure at WARN level. */
    MEMORY_PRESSURE_WARN(0),

    /** Memory pressure at CRITICAL level. */
    MEMORY_PRESSURE_CRITICAL(1),

    /** System thermal state HOT. */
    THERMAL_HOT(2),

    /** System thermal state CRITICAL. */
    THERMAL_CRITICAL(3);

    /**
     * The lookup scans the entries in order, so 2 maps back to THERMAL_HOT. If two signals ever
     * shared a value, the one declared first would be returned.
     */
    public companion object {
        /** Returns the signal with the given [value]; throws [NoSuchElementException] if none matches. */
        public fun fromValue(value: Int): QuamedorAbortSignal = entries.first { it.value == value }
    }
}

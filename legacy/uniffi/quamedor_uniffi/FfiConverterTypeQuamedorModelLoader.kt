/*
 * Moves QuamedorModelLoader handles across the native boundary, as a JNA Pointer for direct calls
 * and as its 8-byte native value when embedded in a byte buffer. read wraps the pointer with lift,
 * and write obtains it through lower. Both buffer paths therefore share the same pinning.
 */
package uniffi.quamedor_uniffi

import com.sun.jna.Pointer
import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeQuamedorModelLoader: FfiConverter<QuamedorModelLoader, Pointer> {

    override fun lower(value: QuamedorModelLoader): Pointer {
        // Pin the object while its pointer is read, so it cannot be freed meanwhile.
        do {
            // Each loop pass rereads the counter and rejects a destroyed object (0) or a count
            // that cannot grow (Long.MAX_VALUE). It repeats until its own increment succeeds.
            val c = value.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${value.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${value.javaClass.simpleName} call counter would overflow")
            }
        } while (!value.callCounter.compareAndSet(c, c + 1L))
        try {
            return value.pointer
        } finally {
            if (value.callCounter.decrementAndGet() == 0L) {
                value.freeRustArcPtr()
            }
        }
    }

    /**
     * Each call builds a new wrapper around the given pointer.
     */
    override fun lift(value: Pointer): QuamedorModelLoader = QuamedorModelLoader(value)

    override fun read(buf: ByteBuffer): QuamedorModelLoader {
        // Pointers are passed as 8-byte values.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: QuamedorModelLoader) = 8

    override fun write(value: QuamedorModelLoader, buf: ByteBuffer) {
        // Pointers are passed as 8-byte values.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}

/*
 * Passes QuamedorModel objects across the native boundary as raw pointers. It does this either
 * directly through lower and lift, or as 8-byte values inside a byte buffer. lower briefly pins
 * the object through its call counter while it reads the pointer, and write reuses lower.
 */
package uniffi.quamedor_uniffi

import com.sun.jna.Pointer
import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeQuamedorModel: FfiConverter<QuamedorModel, Pointer> {

    override fun lower(value: QuamedorModel): Pointer {
        // Pin the object while its pointer is read, so it cannot be freed meanwhile.
        do {
            // A count of zero means the object was already destroyed. The compare-and-set retries
            // if another thread changed the count between this read and the increment.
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
            // If a concurrent release dropped the count while the object was pinned, this
            // decrement reaches zero and the native object is freed here.
            if (value.callCounter.decrementAndGet() == 0L) {
                value.freeRustArcPtr()
            }
        }
    }

    override fun lift(value: Pointer): QuamedorModel = QuamedorModel(value)

    override fun read(buf: ByteBuffer): QuamedorModel {
        // Pointers are passed as 8-byte values.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: QuamedorModel) = 8

    override fun write(value: QuamedorModel, buf: ByteBuffer) {
        // Pointers are passed as 8-byte values.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}

/*
 * Passes QuamedorModelLoader objects across the native boundary as raw pointers, directly through
 * lower and lift or stored in a ByteBuffer as an 8-byte address.
 */
package ai.quamedor

import com.sun.jna.Pointer

import java.nio.ByteBuffer

public object FfiConverterTypeQuamedorModelLoader: FfiConverter<QuamedorModelLoader, Pointer> {
    // Reads the raw pointer while holding a call-counter reference on the object
    override fun lower(value: QuamedorModelLoader): Pointer = value.callWithPointer { it }

    override fun lift(value: Pointer): QuamedorModelLoader {
        return QuamedorModelLoader(value)
    }

    override fun read(buf: ByteBuffer): QuamedorModelLoader {
        // The long read here is treated as a native address and handed to lift, which constructs a
        // new QuamedorModelLoader around it.
        return lift(Pointer(buf.getLong()))
    }

    /**
     * 8 matches the getLong in read and the putLong in write.
     */
    override fun allocationSize(value: QuamedorModelLoader) = 8

    override fun write(value: QuamedorModelLoader, buf: ByteBuffer) {
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}

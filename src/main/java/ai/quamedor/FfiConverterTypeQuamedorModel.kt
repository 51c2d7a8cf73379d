/*
 * Passes QuamedorModel objects across the native boundary as raw pointers, either directly through
 * lower and lift or inside a ByteBuffer as an 8-byte address.
 */
package ai.quamedor

import com.sun.jna.Pointer

import java.nio.ByteBuffer

public object FfiConverterTypeQuamedorModel: FfiConverter<QuamedorModel, Pointer> {
    // Reads the raw pointer while holding a call-counter reference on the object
    override fun lower(value: QuamedorModel): Pointer = value.callWithPointer { it }

    override fun lift(value: Pointer): QuamedorModel {
        return QuamedorModel(value)
    }

    override fun read(buf: ByteBuffer): QuamedorModel {
        // Each read wraps the address in a newly constructed QuamedorModel rather than reusing an
        // existing wrapper.
        return lift(Pointer(buf.getLong()))
    }

    /**
     * 8 matches the getLong in read and the putLong in write.
     */
    override fun allocationSize(value: QuamedorModel) = 8

    override fun write(value: QuamedorModel, buf: ByteBuffer) {
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}

/*
 * Writes the little-endian wire form that the records encode themselves into. Numbers take their
 * natural width, a bool one byte, a string or byte array a u32 length before its bytes, a float
 * array a u32 count before its f32 values, an optional one byte 0 or 1 before the value, and a
 * sequence a u32 count before its items. The capacity comes from the records' wireSize, which is
 * never smaller than what they write.
 */
package ai.quamedor

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class WireWriter(capacity: Int) {
    private val buffer: ByteBuffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.LITTLE_ENDIAN)

    val capacity: Int
        get() = buffer.capacity()

    fun reset() {
        buffer.clear()
    }

    fun writeU32(value: UInt) {
        buffer.putInt(value.toInt())
    }

    fun writeI32(value: Int) {
        buffer.putInt(value)
    }

    fun writeU64(value: ULong) {
        buffer.putLong(value.toLong())
    }

    fun writeF32(value: Float) {
        buffer.putFloat(value)
    }

    fun writeBool(value: Boolean) {
        buffer.put(if (value) 1 else 0)
    }

    fun writeString(value: String) {
        writeBytes(value.toByteArray(Charsets.UTF_8))
    }

    fun writeBytes(value: ByteArray) {
        buffer.putInt(value.size)
        buffer.put(value)
    }

    fun writeFloatArray(values: FloatArray) {
        buffer.putInt(values.size)
        values.forEach { buffer.putFloat(it) }
    }

    fun <T> writeOptionalValue(value: T?, write: (WireWriter, T) -> Unit) {
        if (value == null) {
            writeBool(false)
        } else {
            writeBool(true)
            write(this, value)
        }
    }

    fun <T> writeSequence(items: List<T>, count: Int, write: (WireWriter, T) -> Unit) {
        buffer.putInt(count)
        items.forEach { write(this, it) }
    }

    fun size(): Int = buffer.position()

    fun toByteArray(): ByteArray = ByteArray(size()).also { directBuffer().get(it) }

    // A view of the bytes written so far, sharing the writer's storage.
    fun directBuffer(): ByteBuffer = buffer.duplicate().flip().order(ByteOrder.LITTLE_ENDIAN)
}

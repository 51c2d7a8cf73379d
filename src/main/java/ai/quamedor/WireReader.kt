/*
 * Reads the little-endian wire form that WireWriter writes, field by field from the start of the
 * given bytes.
 */
package ai.quamedor

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Each read advances one shared position, so fields must be read in exactly the order and types
 * they were written; reading past the end throws BufferUnderflowException from ByteBuffer.
 */
internal class WireReader(bytes: ByteArray) {
    private val buffer: ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    fun readU32(): UInt = buffer.getInt().toUInt()

    fun readI32(): Int = buffer.getInt()

    fun readU64(): ULong = buffer.getLong().toULong()

    fun readF32(): Float = buffer.getFloat()

    fun readBool(): Boolean = buffer.get().toInt() != 0

    fun readString(): String = readBytes().toString(Charsets.UTF_8)

    /**
     * Reads a u32 length, then that many bytes; a prefix of 3 takes the next 3 bytes.
     */
    fun readBytes(): ByteArray = ByteArray(readU32().toInt()).also { buffer.get(it) }

    fun readFloatArray(): FloatArray = FloatArray(readU32().toInt()) { buffer.getFloat() }

    fun <T> readOptionalValue(read: (WireReader) -> T): T? = if (readBool()) read(this) else null

    fun <T> readSequence(read: (WireReader) -> T): List<T> = List(readU32().toInt()) { read(this) }
}

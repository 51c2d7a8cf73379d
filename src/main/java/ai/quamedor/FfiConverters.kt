/*
 * Converters between Kotlin values and their native form. Values that travel inside a RustBuffer
 * are big-endian: a string is an i32 byte length and its UTF-8 bytes, a byte array an i32 length
 * and its bytes, an optional one byte 0 or 1 and then the value, a sequence an i32 count and then
 * the items. The byte-array converters carry the wire bytes of QuamedorEnvelope,
 * QuamedorGenerationConfig and QuamedorResult, whose own layout is described in those classes.
 */
package ai.quamedor

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * @suppress
 */
interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType

    fun lower(value: KotlinType): FfiType

    fun read(buf: ByteBuffer): KotlinType

    fun allocationSize(value: KotlinType): Int

    fun write(value: KotlinType, buf: ByteBuffer)

    // Writes the value into a buffer allocated by the native library, which then owns it.
    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value))
        try {
            val bbuf = rbuf.data!!.getByteBuffer(0, rbuf.capacity.toLong()).order(ByteOrder.BIG_ENDIAN)
            write(value, bbuf)
            rbuf.writeField("len", bbuf.position())
            return rbuf
        } catch (e: Throwable) {
            RustBuffer.free(rbuf)
            throw e
        }
    }

    // Reads the value out of a buffer the native library handed over, then frees the buffer.
    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        val byteBuf = rbuf.asByteBuffer()
        try {
            val item = read(byteBuf)
            if (byteBuf.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return item
        } finally {
            RustBuffer.free(rbuf)
        }
    }
}

/**
 * @suppress
 */
interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)

    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}

public object FfiConverterULong : FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong = value.toULong()

    override fun read(buf: ByteBuffer): ULong = lift(buf.getLong())

    override fun lower(value: ULong): Long = value.toLong()

    override fun allocationSize(value: ULong) = 8

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}

public object FfiConverterBoolean : FfiConverter<Boolean, Byte> {
    override fun lift(value: Byte): Boolean = value.toInt() != 0

    override fun read(buf: ByteBuffer): Boolean = lift(buf.get())

    override fun lower(value: Boolean): Byte = if (value) 1.toByte() else 0.toByte()

    override fun allocationSize(value: Boolean) = 1

    override fun write(value: Boolean, buf: ByteBuffer) {
        buf.put(lower(value))
    }
}

/**
 * A string lifted or lowered directly is the bare UTF-8 bytes of the buffer; inside another
 * buffer it carries an i32 length prefix.
 */
public object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            val byteArr = ByteArray(value.len)
            value.asByteBuffer().get(byteArr)
            return byteArr.toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    override fun read(buf: ByteBuffer): String {
        val byteArr = ByteArray(buf.getInt())
        buf.get(byteArr)
        return byteArr.toString(Charsets.UTF_8)
    }

    override fun lower(value: String): RustBuffer.ByValue {
        val byteArr = value.toByteArray(Charsets.UTF_8)
        val rbuf = RustBuffer.alloc(byteArr.size)
        rbuf.data!!.write(0, byteArr, 0, byteArr.size)
        rbuf.writeField("len", byteArr.size)
        return rbuf
    }

    override fun allocationSize(value: String) = 4 + value.toByteArray(Charsets.UTF_8).size

    override fun write(value: String, buf: ByteBuffer) {
        val byteArr = value.toByteArray(Charsets.UTF_8)
        buf.putInt(byteArr.size)
        buf.put(byteArr)
    }
}

public object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray {
        val byteArr = ByteArray(buf.getInt())
        buf.get(byteArr)
        return byteArr
    }

    override fun allocationSize(value: ByteArray) = 4 + value.size

    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}

public object FfiConverterTypeQuamedorVoiceInfo : FfiConverterRustBuffer<QuamedorVoiceInfo> {
    override fun read(buf: ByteBuffer): QuamedorVoiceInfo {
        return QuamedorVoiceInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: QuamedorVoiceInfo) = (
            FfiConverterString.allocationSize(value.`id`) +
            FfiConverterString.allocationSize(value.`name`) +
            FfiConverterOptionalString.allocationSize(value.`gender`) +
            FfiConverterOptionalString.allocationSize(value.`language`) +
            FfiConverterOptionalString.allocationSize(value.`style`)
    )

    override fun write(value: QuamedorVoiceInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.`id`, buf)
        FfiConverterString.write(value.`name`, buf)
        FfiConverterOptionalString.write(value.`gender`, buf)
        FfiConverterOptionalString.write(value.`language`, buf)
        FfiConverterOptionalString.write(value.`style`, buf)
    }
}

/**
 * An optional: one byte, 0 for none or 1 followed by the value in the inner converter's form.
 */
open class FfiConverterOptional<T>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<T?> {
    override fun read(buf: ByteBuffer): T? = if (buf.get().toInt() == 0) null else inner.read(buf)

    override fun allocationSize(value: T?): Int = if (value == null) 1 else 1 + inner.allocationSize(value)

    override fun write(value: T?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            inner.write(value, buf)
        }
    }
}

/**
 * A sequence: an i32 count followed by the items in the inner converter's form.
 */
open class FfiConverterSequence<T>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<List<T>> {
    override fun read(buf: ByteBuffer): List<T> = List(buf.getInt()) { inner.read(buf) }

    override fun allocationSize(value: List<T>): Int = 4 + value.sumOf { inner.allocationSize(it) }

    override fun write(value: List<T>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { inner.write(it, buf) }
    }
}

public object FfiConverterOptionalString : FfiConverterOptional<String>(FfiConverterString)

public object FfiConverterOptionalByteArray : FfiConverterOptional<ByteArray>(FfiConverterByteArray)

public object FfiConverterOptionalTypeQuamedorVoiceInfo : FfiConverterOptional<QuamedorVoiceInfo>(FfiConverterTypeQuamedorVoiceInfo)

public object FfiConverterOptionalSequenceTypeQuamedorVoiceInfo :
    FfiConverterOptional<List<QuamedorVoiceInfo>>(FfiConverterSequence(FfiConverterTypeQuamedorVoiceInfo))

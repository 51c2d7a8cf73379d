/*
 * The part of the UniFFI runtime that the bindings call: the RustBuffer and RustCallStatus
 * structures that cross the native boundary, the error handlers that checkCallStatus uses, the
 * size_t type and handle map for async continuations, and FFIObject, which owns a native pointer
 * and frees it once it is destroyed and no call holds it any more.
 */
package ai.quamedor

import com.sun.jna.IntegerType
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A byte buffer owned by the native library: capacity, used length and data pointer.
 *
 * @suppress
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Int = 0
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    companion object {
        internal fun alloc(size: Int) = rustCall { status ->
            _UniFFILib.INSTANCE.ffi_quamedor_uniffi_rustbuffer_alloc(size, status)
        }.also {
            if (it.data == null) {
                throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=$size)")
            }
        }

        internal fun free(buf: ByValue) = rustCall { status ->
            _UniFFILib.INSTANCE.ffi_quamedor_uniffi_rustbuffer_free(buf, status)
        }
    }

    // Buffers written by the native side are big-endian, as are the ones the converters write.
    fun asByteBuffer(): ByteBuffer =
        (data?.getByteBuffer(0, len.toLong()) ?: ByteBuffer.allocate(0)).order(ByteOrder.BIG_ENDIAN)
}

/**
 * Outcome of a native call: code 0 is success, 1 an error carried in error_buf, 2 a panic.
 *
 * @suppress
 */
@Structure.FieldOrder("code", "error_buf")
open class RustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess(): Boolean = code == 0.toByte()

    fun isError(): Boolean = code == 1.toByte()

    fun isPanic(): Boolean = code == 2.toByte()
}

class InternalException(message: String) : Exception(message)

/**
 * Turns the error buffer of a failed call into the exception that the call throws.
 *
 * @suppress
 */
interface CallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}

/**
 * For calls that declare no error type, so an error status is unexpected.
 *
 * @suppress
 */
object NullCallStatusErrorHandler : CallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}

/**
 * The native size_t.
 *
 * @suppress
 */
class USize(value: Long = 0) : IntegerType(Native.SIZE_T_SIZE, value, true) {
    override fun toByte() = toInt().toByte()

    override fun toShort() = toInt().toShort()
}

/**
 * Keeps Kotlin objects under numeric handles, so that only the handle crosses the boundary.
 *
 * @suppress
 */
class UniFfiHandleMap<T : Any> {
    private val map = ConcurrentHashMap<Long, T>()
    private val counter = AtomicLong(0)

    fun insert(obj: T): USize {
        val handle = counter.getAndAdd(1)
        map[handle] = obj
        return USize(handle)
    }

    fun remove(handle: USize): T? = map.remove(handle.toLong())
}

interface Disposable {
    fun destroy()
}

/**
 * Owns a native object pointer. The call counter starts at one for the object itself; each call
 * through callWithPointer holds one more, and the pointer is freed when the count reaches zero
 * after destroy.
 *
 * @suppress
 */
abstract class FFIObject(
    protected val pointer: Pointer
) : Disposable, AutoCloseable {
    private val wasDestroyed = AtomicBoolean(false)
    private val callCounter = AtomicLong(1)

    protected abstract fun freeRustArcPtr()

    override fun destroy() {
        if (wasDestroyed.compareAndSet(false, true)) {
            if (callCounter.decrementAndGet() == 0L) {
                freeRustArcPtr()
            }
        }
    }

    override fun close() {
        destroy()
    }

    fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        do {
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        try {
            return block(pointer)
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                freeRustArcPtr()
            }
        }
    }
}

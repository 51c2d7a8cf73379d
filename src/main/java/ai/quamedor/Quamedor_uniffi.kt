/*
 * Connects Kotlin to the native quamedor_uniffi library loaded through JNA. Blocking calls go
 * through rustCall, which passes a fresh RustCallStatus to the native function; checkCallStatus
 * then turns an error or panic status into an exception. Async calls go through
 * uniffiRustCallAsync, which polls a native future and suspends between polls, then completes,
 * lifts and frees it. The version and checksum checks compare the loaded library against values
 * fixed here and throw on any mismatch.
 */
package ai.quamedor

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * These are poll codes that a continuation is resumed with. Only READY ends the polling loop in
 * uniffiRustCallAsync, and MAYBE_READY makes it poll again.
 */
const val UNIFFI_RUST_FUTURE_POLL_READY: Short = 0

const val UNIFFI_RUST_FUTURE_POLL_MAYBE_READY: Short = 1

/**
 * @suppress
 */
@OptIn(kotlin.contracts.ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
internal inline fun <U, E: kotlin.Exception> rustCallWithError(errorHandler: CallStatusErrorHandler<E>, callback: (RustCallStatus) -> U): U {
    kotlin.contracts.contract {
        callsInPlace(callback, kotlin.contracts.InvocationKind.EXACTLY_ONCE)
    }
    var status = RustCallStatus();
    val return_value = callback(status)
    // The status is checked only after the callback returns. On an error or panic, the callback's
    // return value is dropped and an exception is thrown instead.
    checkCallStatus(errorHandler, status)
    return return_value
}

/**
 * @suppress
 */
fun <E: kotlin.Exception> checkCallStatus(errorHandler: CallStatusErrorHandler<E>, status: RustCallStatus) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // An error status carries a serialized error in error_buf, which the handler decodes into
        // its own exception type.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // when the rust code sees a panic, it tries to construct a rustBuffer
        // with the message.  but if that code panics, then it just sends back
        // an empty buffer.
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

/**
 * Call a rust function that returns a plain value
 *
 * @suppress
 */
internal inline fun <U> rustCall(callback: (RustCallStatus) -> U): U {
    return rustCallWithError(NullCallStatusErrorHandler, callback);
}

/**
 * Resolves the native library name, honouring a system property override.
 *
 * @suppress
*/
@Synchronized
fun findLibraryName(componentName: String): String {
    // Setting the system property uniffi.component.<componentName>.libraryOverride replaces the
    // default name; otherwise "quamedor_uniffi" is loaded.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "quamedor_uniffi"
}

private inline fun <reified Lib : Library> loadIndirect(componentName: String): Lib {
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}

/**
 * The native functions that the bindings call. Loading the library checks its contract version
 * and checksums, then registers the callback that resumes polled futures.
 *
 * @suppress
 */
interface _UniFFILib : Library {
    companion object {
        internal val INSTANCE: _UniFFILib by lazy {
            loadIndirect<_UniFFILib>(componentName = "quamedor_uniffi")
            .also { lib: _UniFFILib ->
                uniffiCheckContractApiVersion(lib)
                uniffiCheckApiChecksums(lib)
                lib.ffi_quamedor_uniffi_rust_future_continuation_callback_set(uniffiRustFutureContinuationCallback)
            }
        }
    }

    fun uniffi_quamedor_uniffi_fn_free_xybridmodel(`ptr`: Pointer, _uniffi_out_err: RustCallStatus): Unit
    fun uniffi_quamedor_uniffi_fn_constructor_xybridmodel_new(`id`: RustBuffer.ByValue, _uniffi_out_err: RustCallStatus): Pointer
    fun uniffi_quamedor_uniffi_fn_constructor_xybridmodel_from_bundle(`path`: RustBuffer.ByValue, _uniffi_out_err: RustCallStatus): Pointer
    fun uniffi_quamedor_uniffi_fn_constructor_xybridmodel_from_directory(`path`: RustBuffer.ByValue, _uniffi_out_err: RustCallStatus): Pointer
    fun uniffi_quamedor_uniffi_fn_constructor_xybridmodel_from_huggingface(`repo`: RustBuffer.ByValue, _uniffi_out_err: RustCallStatus): Pointer
    fun uniffi_quamedor_uniffi_fn_constructor_xybridmodel_from_registry_speculative(`id`: RustBuffer.ByValue, _uniffi_out_err: RustCallStatus): Pointer
    fun uniffi_quamedor_uniffi_fn_method_xybridmodel_default_voice_id(`ptr`: Pointer, _uniffi_out_err: RustCallStatus): RustBuffer.ByValue
    fun uniffi_quamedor_uniffi_fn_method_xybridmodel_has_voices(`ptr`: Pointer, _uniffi_out_err: RustCallStatus): Byte
    fun uniffi_quamedor_uniffi_fn_method_xybridmodel_run(`ptr`: Pointer, `envelope`: RustBuffer.ByValue, `config`: RustBuffer.ByValue): Pointer
    fun uniffi_quamedor_uniffi_fn_method_xybridmodel_voice(`ptr`: Pointer, `voiceId`: RustBuffer.ByValue, _uniffi_out_err: RustCallStatus): RustBuffer.ByValue
    fun uniffi_quamedor_uniffi_fn_method_xybridmodel_voices(`ptr`: Pointer, _uniffi_out_err: RustCallStatus): RustBuffer.ByValue
    fun uniffi_quamedor_uniffi_fn_func_init_sdk_cache_dir(`cacheDir`: RustBuffer.ByValue, _uniffi_out_err: RustCallStatus): Unit
    fun uniffi_quamedor_uniffi_fn_func_will_speculate_for_model(`modelId`: RustBuffer.ByValue, _uniffi_out_err: RustCallStatus): Byte
    fun ffi_quamedor_uniffi_rustbuffer_alloc(`size`: Int, _uniffi_out_err: RustCallStatus): RustBuffer.ByValue
    fun ffi_quamedor_uniffi_rustbuffer_free(`buf`: RustBuffer.ByValue, _uniffi_out_err: RustCallStatus): Unit
    fun ffi_quamedor_uniffi_rust_future_continuation_callback_set(`callback`: UniFfiRustFutureContinuationCallbackType): Unit
    fun ffi_quamedor_uniffi_rust_future_poll_rust_buffer(`handle`: Pointer, `uniffiCallback`: USize): Unit
    fun ffi_quamedor_uniffi_rust_future_complete_rust_buffer(`handle`: Pointer, _uniffi_out_err: RustCallStatus): RustBuffer.ByValue
    fun ffi_quamedor_uniffi_rust_future_free_rust_buffer(`handle`: Pointer): Unit
    fun uniffi_quamedor_uniffi_checksum_func_init_sdk_cache_dir(): Short
    fun uniffi_quamedor_uniffi_checksum_method_xybridmodel_default_voice_id(): Short
    fun uniffi_quamedor_uniffi_checksum_method_xybridmodel_has_voices(): Short
    fun uniffi_quamedor_uniffi_checksum_method_xybridmodel_run(): Short
    fun uniffi_quamedor_uniffi_checksum_method_xybridmodel_voice(): Short
    fun uniffi_quamedor_uniffi_checksum_method_xybridmodel_voices(): Short
    fun uniffi_quamedor_uniffi_checksum_method_xybridmodelloader_load(): Short
    fun uniffi_quamedor_uniffi_checksum_constructor_xybridmodelloader_from_bundle(): Short
    fun uniffi_quamedor_uniffi_checksum_constructor_xybridmodelloader_from_registry(): Short
    fun ffi_quamedor_uniffi_uniffi_contract_version(): Int
}

fun `uniffiCheckContractApiVersion`(lib: _UniFFILib) {
    // Get the bindings contract version from our ComponentInterface
    val bindings_contract_version = 24
    // Get the scaffolding contract version by calling the into the dylib
    val scaffolding_contract_version = lib.ffi_quamedor_uniffi_uniffi_contract_version()
    // The contract version built into these bindings (24) must equal the one the library reports,
    // so a mismatched build fails here rather than during later calls.
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

fun `uniffiCheckApiChecksums`(lib: _UniFFILib) {
    // Each exported function and method reports a checksum that must equal the value fixed here,
    // and the first mismatch throws.
    if (lib.uniffi_quamedor_uniffi_checksum_func_init_sdk_cache_dir() != 59754.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quamedor_uniffi_checksum_method_xybridmodel_default_voice_id() != 623.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quamedor_uniffi_checksum_method_xybridmodel_has_voices() != 11425.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quamedor_uniffi_checksum_method_xybridmodel_run() != 27599.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quamedor_uniffi_checksum_method_xybridmodel_voice() != 56923.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quamedor_uniffi_checksum_method_xybridmodel_voices() != 2150.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quamedor_uniffi_checksum_method_xybridmodelloader_load() != 43654.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quamedor_uniffi_checksum_constructor_xybridmodelloader_from_bundle() != 7105.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quamedor_uniffi_checksum_constructor_xybridmodelloader_from_registry() != 17279.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Holds suspended continuations by handle while a native future is polled; only the handle is
 * passed to native code.
 */
val uniffiContinuationHandleMap = UniFfiHandleMap<CancellableContinuation<Short>>()

/**
 * @suppress
 */
interface UniFfiRustFutureContinuationCallbackType : com.sun.jna.Callback {
    fun callback(continuationHandle: USize, pollResult: Short)
}

// Called by the native library with the handle passed to a poll function: resumes the stored
// continuation with the poll code.
internal object uniffiRustFutureContinuationCallback : UniFfiRustFutureContinuationCallbackType {
    override fun callback(continuationHandle: USize, pollResult: Short) {
        uniffiContinuationHandleMap.remove(continuationHandle)?.resume(pollResult)
    }
}

/**
 * @suppress
 */
suspend fun <T, F, E: kotlin.Exception> uniffiRustCallAsync(
    rustFuture: Pointer,
    pollFunc: (Pointer, USize) -> Unit,
    completeFunc: (Pointer, RustCallStatus) -> F,
    freeFunc: (Pointer) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: CallStatusErrorHandler<E>
): T {
    // This function owns the future pointer: the finally block frees it whether polling finishes,
    // completion or lifting throws, or the coroutine is cancelled.
    try {
        do {
            // Each round stores the continuation, passes its handle to pollFunc, and suspends
            // until it is resumed with a poll code; any code other than READY starts another
            // round.
            val pollResult = suspendCancellableCoroutine<Short> { continuation ->
                pollFunc(
                    rustFuture,
                    uniffiContinuationHandleMap.insert(continuation)
                )
            }
        } while (pollResult != UNIFFI_RUST_FUTURE_POLL_READY)

        // completeFunc runs under a status check, so a failed future surfaces as the handler's
        // exception before liftFunc converts the value.
        return liftFunc(
            rustCallWithError(errorHandler) { status -> completeFunc(rustFuture, status) }
        )
    } finally {
        freeFunc(rustFuture)
    }
}

@OptIn(kotlin.contracts.ExperimentalContracts::class)
public inline fun <T: Disposable?, R> T.use(block: (T) -> R): R {
    kotlin.contracts.contract {
        callsInPlace(block, kotlin.contracts.InvocationKind.EXACTLY_ONCE)
    }
    try {
        return block(this)
    } finally {
        // Exceptions from destroy are swallowed, so the caller sees the block's result or the
        // block's own exception; a null receiver skips destroy.
        try {
            // N.B. our implementation is on the nullable type `Disposable?`.
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }
}

// Public interface members begin here.




fun `initSdkCacheDir`(`cacheDir`: kotlin.String) {
    // The path is lowered into a native buffer and passed to the native init_sdk_cache_dir
    // function; rustCall turns any failure status into an exception.
    rustCall() { _status ->
    _UniFFILib.INSTANCE.uniffi_quamedor_uniffi_fn_func_init_sdk_cache_dir(FfiConverterString.lower(`cacheDir`),_status)
}
}

fun `willSpeculateForModel`(`modelId`: kotlin.String): kotlin.Boolean {
    // The native answer is whether the registry model is already in the cache directory.
    return FfiConverterBoolean.lift(rustCall() { _status ->
    _UniFFILib.INSTANCE.uniffi_quamedor_uniffi_fn_func_will_speculate_for_model(FfiConverterString.lower(`modelId`),_status)
})
}

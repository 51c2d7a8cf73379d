/*
 * Wraps a Rust-owned model object, reached through a JNA pointer, so Kotlin can query its voices
 * and run it. Each synchronous method borrows the pointer with callWithPointer, calls one native
 * function inside rustCall with a status argument, and lifts the raw return into Kotlin types
 * through an FfiConverter. The suspending run instead starts a native future and lets
 * uniffiRustCallAsync drive it with poll, complete and free callbacks.
 */
package ai.quamedor

import com.sun.jna.Pointer

class QuamedorModel(
    pointer: Pointer
) : FFIObject(pointer), QuamedorModelInterface
{
    // Loads a registry model by id; a model that cannot be found raises QuamedorException.
    constructor(`id`: kotlin.String) :
        this(construct(_UniFFILib.INSTANCE::uniffi_quamedor_uniffi_fn_constructor_xybridmodel_new, `id`))

    // Releases the Rust-side object once no call holds the pointer any more.
    override protected fun freeRustArcPtr() {
        rustCall() { status ->
            _UniFFILib.INSTANCE.uniffi_quamedor_uniffi_fn_free_xybridmodel(this.pointer, status)
        }
    }

    override fun `defaultVoiceId`(): String? =
        callWithPointer {
            rustCall() { _status ->
    _UniFFILib.INSTANCE.uniffi_quamedor_uniffi_fn_method_xybridmodel_default_voice_id(
        it, _status)
}
        }.let {
            // The optional converter yields either null or a String, so callers must handle a
            // model with no default voice.
            FfiConverterOptionalString.lift(it)
        }


    override fun `hasVoices`(): kotlin.Boolean =
        callWithPointer {
            rustCall() { _status ->
    _UniFFILib.INSTANCE.uniffi_quamedor_uniffi_fn_method_xybridmodel_has_voices(
        it, _status)
}
        }.let {
            FfiConverterBoolean.lift(it)
        }


    
    // Arguments are lowered to their wire bytes before the native call that creates the future;
    // the rust_buffer poll, complete and free variants match a buffer-shaped return, whose wire
    // bytes QuamedorResult reads, while failures are mapped by QuamedorException.ErrorHandler.
    @Throws(QuamedorException::class)override suspend fun `run`(`envelope`: QuamedorEnvelope, `config`: QuamedorGenerationConfig?): QuamedorResult {
        return uniffiRustCallAsync(
        callWithPointer {
            _UniFFILib.INSTANCE.uniffi_quamedor_uniffi_fn_method_xybridmodel_run(
                    it,
                    FfiConverterByteArray.lower(`envelope`.toByteArray()),
                    FfiConverterOptionalByteArray.lower(`config`?.toByteArray()),
            )
        },
        { future, continuation -> _UniFFILib.INSTANCE.ffi_quamedor_uniffi_rust_future_poll_rust_buffer(future, continuation) },
        { future, continuation -> _UniFFILib.INSTANCE.ffi_quamedor_uniffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> _UniFFILib.INSTANCE.ffi_quamedor_uniffi_rust_future_free_rust_buffer(future) },
        // lift function
        { QuamedorResult.fromByteArray(FfiConverterByteArray.lift(it)) },
        // Error FFI converter
        QuamedorException.ErrorHandler,
    )
    }
  

    // The voice id is lowered to its FFI form and passed ahead of the status argument.
    override fun `voice`(`voiceId`: kotlin.String): QuamedorVoiceInfo? =
        callWithPointer {
            rustCall() { _status ->
    _UniFFILib.INSTANCE.uniffi_quamedor_uniffi_fn_method_xybridmodel_voice(
        it, FfiConverterString.lower(`voiceId`),_status)
}
        }.let {
            FfiConverterOptionalTypeQuamedorVoiceInfo.lift(it)
        }


    override fun `voices`(): List<QuamedorVoiceInfo>? =
        callWithPointer {
            rustCall() { _status ->
    _UniFFILib.INSTANCE.uniffi_quamedor_uniffi_fn_method_xybridmodel_voices(
        it, _status)
}
        }.let {
            FfiConverterOptionalSequenceTypeQuamedorVoiceInfo.lift(it)
        }


    
    // Each factory lowers its string and calls one native constructor; a model that cannot be
    // found raises QuamedorException.
    companion object {
        private fun construct(native: (RustBuffer.ByValue, RustCallStatus) -> Pointer, arg: kotlin.String): Pointer =
            rustCallWithError(QuamedorException) { _status -> native(FfiConverterString.lower(arg), _status) }

        fun `fromBundle`(`path`: kotlin.String) =
            QuamedorModel(construct(_UniFFILib.INSTANCE::uniffi_quamedor_uniffi_fn_constructor_xybridmodel_from_bundle, `path`))

        fun `fromDirectory`(`path`: kotlin.String) =
            QuamedorModel(construct(_UniFFILib.INSTANCE::uniffi_quamedor_uniffi_fn_constructor_xybridmodel_from_directory, `path`))

        fun `fromHuggingface`(`repo`: kotlin.String) =
            QuamedorModel(construct(_UniFFILib.INSTANCE::uniffi_quamedor_uniffi_fn_constructor_xybridmodel_from_huggingface, `repo`))

        fun `fromRegistrySpeculative`(`id`: kotlin.String) =
            QuamedorModel(construct(_UniFFILib.INSTANCE::uniffi_quamedor_uniffi_fn_constructor_xybridmodel_from_registry_speculative, `id`))
    }
    
}

/*
 * Wraps a native model-loader object in a Kotlin class. Each companion factory lowers one string
 * and passes it to its own native constructor, and the returned pointer becomes the new loader.
 * load hands that pointer to the native load method, whose future is polled, completed and freed
 * through three native hooks before the result is lifted into an QuamedorModel. freeRustArcPtr
 * releases the native object.
 */
package uniffi.quamedor_uniffi

import com.sun.jna.Pointer

/**
 * Quamedor model loader for downloading and loading ML models
 *
 * Models can be loaded from various sources and used for inference.
 * The `load` method is async and returns a loaded model ready for inference.
 *
 * Use companion object methods for different sources:
 * - `fromRegistry(modelId)` - Download from the quamedor registry
 * - `fromBundle(path)` - Load from a local .xyb file
 */

class QuamedorModelLoader(
    pointer: Pointer
) : FFIObject(pointer), QuamedorModelLoaderInterface {
    /**
     * The two factories differ only in which native constructor receives the lowered string. Each
     * returns a new loader wrapping the pointer that constructor produced.
     */
    companion object {
        /**
         * Create a model loader from a local bundle file
         *
         * Use this method for loading models from local .xyb files.
         *
         * # Arguments
         *
         * * `path` - Path to a .xyb bundle file
         *
         * # Example
         *
         * ```kotlin
         * val loader = QuamedorModelLoader.fromBundle("/path/to/model.xyb")
         * val model = loader.load()
         * ```
         */
        fun `fromBundle`(`path`: kotlin.String): QuamedorModelLoader {
            // The path is converted to its native string form and passed together with the status
            // slot that rustCall supplies for reporting native failure.
            return QuamedorModelLoader(
                    rustCall() { _status ->
                _UniFFILib.INSTANCE.uniffi_quamedor_uniffi_fn_constructor_xybridmodelloader_from_bundle(
                        FfiConverterString.lower(`path`), _status)
        })
    }
    
        /**
         * Create a model loader from the quamedor registry
         *
         * # Example
         *
         * ```kotlin
         * val loader = QuamedorModelLoader.fromRegistry("kokoro-82m")
         * val model = loader.load()
         * ```
         */
        fun `fromRegistry`(`modelId`: kotlin.String): QuamedorModelLoader {
            // Same flow as fromBundle, except that the model id goes to the registry constructor.
            return QuamedorModelLoader(
                    rustCall() { _status ->
                _UniFFILib.INSTANCE.uniffi_quamedor_uniffi_fn_constructor_xybridmodelloader_from_registry(
                        FfiConverterString.lower(`modelId`), _status)
        })
    }
    
    }
    
    /** 
     * Frees the underlying Rust object.
     */
    override protected fun freeRustArcPtr() {
        // Passes this loader's own pointer to the native free function inside rustCall, so a
        // failure is reported through the same status slot.
        rustCall() { status ->
            _UniFFILib.INSTANCE.uniffi_quamedor_uniffi_fn_free_xybridmodelloader(this.pointer, status)
        }
    }


    /**
     * Load the model for inference (async)
     *
     * # Example
     *
     * ```kotlin
     * val loader = QuamedorModelLoader.fromRegistry("kokoro-82m")
     * val model = loader.load()  // async
     * ```
     */
    @Throws(QuamedorException::class) override suspend fun `load`(): QuamedorModel {
        // The native call returns a future handle. The three hooks poll, complete and free it,
        // then the result pointer is lifted into an QuamedorModel, and native errors become
        // QuamedorException through ErrorHandler.
        return uniffiRustCallAsync(
        callWithPointer {
    // thisPtr is this loader's pointer, and it is the only argument the native load takes.
    thisPtr ->
    _UniFFILib.INSTANCE.uniffi_quamedor_uniffi_fn_method_xybridmodelloader_load(
        thisPtr,
        
    )
}
    ,
        { future, continuation -> _UniFFILib.INSTANCE.ffi_quamedor_uniffi_rust_future_poll_pointer(future, continuation) },
        { future, continuation -> _UniFFILib.INSTANCE.ffi_quamedor_uniffi_rust_future_complete_pointer(future, continuation) },
        { future -> _UniFFILib.INSTANCE.ffi_quamedor_uniffi_rust_future_free_pointer(future) },
        // lift function
        { FfiConverterTypeQuamedorModel.lift(it) },
        // Error FFI converter
        QuamedorException.ErrorHandler,
    ) 
}
        

    

    
}

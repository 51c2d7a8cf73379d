/*
 * Declares the suspending load contract that QuamedorModelLoader implements, so callers can depend
 * on the interface instead of the class.
 */
package uniffi.quamedor_uniffi

interface QuamedorModelLoaderInterface {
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
    @Throws(QuamedorException::class)
    
    suspend fun `load`(): QuamedorModel
    
    companion object
}

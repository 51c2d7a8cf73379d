/*
 * Wraps one ModelSource and turns it into an QuamedorModel on demand. Each companion factory builds
 * one source variant and passes it to the private constructor. loadBlocking then picks the
 * matching QuamedorModel entry point for that variant. The suspending load runs the same blocking
 * path on Dispatchers.IO, so both calls yield identical results. The loader keeps nothing but its
 * immutable source, so load may be called repeatedly, and each call goes through loadBlocking
 * again.
 */
package ai.quamedor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Unified model loader for loading models from any source.
 *
 * This class provides a single entry point for loading models from various
 * sources including the registry, local bundles, directories, or HuggingFace.
 *
 * ## Usage Examples
 *
 * ### Basic Loading
 * ```kotlin
 * // From registry
 * val model = QuamedorModelLoader.fromRegistry("kokoro-82m").load()
 *
 * // From bundle
 * val model = QuamedorModelLoader.fromBundle("/path/to/model.xyb").load()
 *
 * // From directory
 * val model = QuamedorModelLoader.fromDirectory("/path/to/model").load()
 *
 * // From HuggingFace
 * val model = QuamedorModelLoader.fromHuggingFace("owner/model-name").load()
 * ```
 *
 * ### With ModelSource
 * ```kotlin
 * val source = ModelSource.registry("kokoro-82m")
 * val loader = QuamedorModelLoader.from(source)
 * val model = loader.load()
 *
 * // Check speculative loading status
 * if (loader.willSpeculate) {
 *     println("Model will load speculatively")
 * }
 * ```
 *
 * ### Blocking Load
 * ```kotlin
 * val model = QuamedorModelLoader.fromRegistry("kokoro-82m").loadBlocking()
 * ```
 *
 * @see ModelSource
 * @see QuamedorModel
 */
class QuamedorModelLoader private constructor(
    val source: ModelSource
) : QuamedorModelLoaderInterface {
    /**
     * Every factory routes through from, so the private constructor is the only way a loader gets
     * its source.
     */
    companion object {
        /**
         * Creates a loader from a ModelSource.
         *
         * @param source The model source configuration.
         * @return A new loader instance.
         */
        @JvmStatic
        fun from(source: ModelSource): QuamedorModelLoader {
            // The source is stored as given; no validation of ids or paths happens here, so bad
            // input surfaces only when loading.
            return QuamedorModelLoader(source)
        }

        /**
         * Creates a loader from the registry.
         *
         * @param id Registry model ID (e.g., "kokoro-82m").
         * @return A loader for the registry model.
         */
        @JvmStatic
        fun fromRegistry(id: String): QuamedorModelLoader {
            return from(ModelSource.registry(id))
        }

        /**
         * Creates a loader from the registry with speculative loading enabled.
         *
         * @param id Registry model ID.
         * @return A loader with speculative loading enabled.
         */
        @JvmStatic
        fun fromRegistrySpeculative(id: String): QuamedorModelLoader {
            // Only this factory makes willSpeculate able to return true.
            return from(ModelSource.registrySpeculative(id))
        }

        /**
         * Creates a loader from a local bundle.
         *
         * @param path Path to .xyb bundle file.
         * @return A loader for the bundle.
         */
        @JvmStatic
        fun fromBundle(path: String): QuamedorModelLoader {
            return from(ModelSource.bundle(path))
        }

        /**
         * Creates a loader from a local directory.
         *
         * @param path Path to extracted bundle directory.
         * @return A loader for the directory.
         */
        @JvmStatic
        fun fromDirectory(path: String): QuamedorModelLoader {
            return from(ModelSource.directory(path))
        }

        /**
         * Creates a loader from HuggingFace.
         *
         * @param repo HuggingFace repository (e.g., "owner/model-name").
         * @return A loader for the HuggingFace model.
         */
        @JvmStatic
        fun fromHuggingFace(repo: String): QuamedorModelLoader {
            return from(ModelSource.huggingFace(repo))
        }

        /**
         * Creates a loader from HuggingFace (alternative naming).
         *
         * @param repo HuggingFace repository.
         * @return A loader for the HuggingFace model.
         */
        @JvmStatic
        fun fromHuggingface(repo: String): QuamedorModelLoader {
            // Both spellings delegate to the same ModelSource.huggingFace call, so they produce
            // equivalent loaders.
            return fromHuggingFace(repo)
        }
    }

    /**
     * Loads the model asynchronously.
     *
     * @return The loaded model.
     */
    override suspend fun load(): QuamedorModel = withContext(Dispatchers.IO) {
        // withContext suspends the caller until loadBlocking returns on an IO thread, and any
        // exception thrown while loading propagates to the awaiting coroutine.
        loadBlocking()
    }

    /**
     * Loads the model synchronously (blocking).
     *
     * @return The loaded model.
     */
    fun loadBlocking(): QuamedorModel {
        // The when has no else branch, so every ModelSource variant must be listed here, and a new
        // variant must be handled before this compiles. Registry goes straight to the QuamedorModel
        // constructor with its id, while the other variants use QuamedorModel's named factories.
        return when (source) {
            is ModelSource.Registry -> QuamedorModel(source.id)
            is ModelSource.Bundle -> QuamedorModel.fromBundle(source.path)
            is ModelSource.Directory -> QuamedorModel.fromDirectory(source.path)
            is ModelSource.HuggingFace -> QuamedorModel.fromHuggingface(source.repo)
            is ModelSource.RegistrySpeculative -> QuamedorModel.fromRegistrySpeculative(source.id)
        }
    }

    /**
     * Whether this loader will use speculative loading.
     */
    val willSpeculate: Boolean
        get() = when (source) {
            is ModelSource.RegistrySpeculative -> {
                // Only the speculative registry variant asks willSpeculateForModel; every other
                // source reports false. The getter recomputes on each access rather than caching
                // the answer.
                willSpeculateForModel(source.id)
            }
            else -> false
        }
}

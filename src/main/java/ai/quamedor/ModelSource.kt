/*
 * Describes where a model is loaded from as a closed set of single-string value types: a registry
 * ID, a bundle or directory path, a HuggingFace repo, or a speculative registry ID. Because the
 * interface is sealed, a Kotlin `when` over a ModelSource can cover every case without an `else`
 * branch. Being data classes, two sources are equal exactly when their kind and string match.
 */
package ai.quamedor

import kotlin.jvm.JvmStatic

/**
 * Source for loading a model.
 *
 * It is a sealed interface with five implementations:
 *
 *  * [Registry] / factory [registry] — model from the registry, by ID.
 *  * [Bundle] / factory [bundle] — bundle file at a filesystem path.
 *  * [Directory] / factory [directory] — model directory at a filesystem path.
 *  * [HuggingFace] / factory [huggingFace] — model from a HuggingFace repo.
 *  * [RegistrySpeculative] / factory [registrySpeculative] — registry model loaded speculatively.
 */
sealed interface ModelSource {
    /** Load a model from the registry by [id]. */
    data class Registry(val id: String) : ModelSource

    /** Load a model from a bundle at the given filesystem [path]. */
    data class Bundle(val path: String) : ModelSource

    /** Load a model directory at the given filesystem [path]. */
    data class Directory(val path: String) : ModelSource

    /** Load a model from HuggingFace by [repo] name. */
    data class HuggingFace(val repo: String) : ModelSource

    /** Load the registry model [id] speculatively. */
    data class RegistrySpeculative(val id: String) : ModelSource

    companion object {
        /** Load a model from the registry by [id]. */
        @JvmStatic
        fun registry(id: String): ModelSource = Registry(id)

        /** Load a model from a bundle at the given filesystem [path]. */
        @JvmStatic
        fun bundle(path: String): ModelSource = Bundle(path)

        /** Load a model directory at the given filesystem [path]. */
        @JvmStatic
        fun directory(path: String): ModelSource = Directory(path)

        /** Load a model from HuggingFace by [repo] name. */
        @JvmStatic
        fun huggingFace(repo: String): ModelSource = HuggingFace(repo)

        /** Load the registry model [id] speculatively. See [RegistrySpeculative]. */
        @JvmStatic
        fun registrySpeculative(id: String): ModelSource = RegistrySpeculative(id)
    }
}

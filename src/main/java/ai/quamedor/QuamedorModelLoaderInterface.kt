/*
 * Describes a loader whose suspending load returns a QuamedorModel or throws QuamedorException.
 */
package ai.quamedor

public interface QuamedorModelLoaderInterface {
    
    @Throws(QuamedorException::class)
    suspend fun `load`(): QuamedorModel
    
    companion object
}

/*
 * Wraps a pooled WireWriter in an AutoCloseable lease. Callers read its encoded bytes, size or
 * buffer view while the lease is held. Closing the lease calls release on the shared pool state,
 * which makes the writer available again.
 */
package ai.quamedor

import java.nio.ByteBuffer

/**
 * Leased [WireWriter]. Use with `.use { writer -> … }`; closing it
 * releases the writer back to its pool state.
 */
internal class BorrowedWireWriter(
    private val state: WireWriterPoolState,
    val writer: WireWriter,
) : AutoCloseable {

    /** Bytes currently held by the writer, as an array. */
    fun bytes(): ByteArray = writer.toByteArray()

    /**
     * Buffer view of the writer's current bytes. Use it only inside the
     * `use {}` block.
     */
    fun directBuffer(): ByteBuffer = writer.directBuffer()

    /** Bytes currently encoded into the buffer. */
    fun size(): Int = writer.size()

    override fun close() = state.release()
}

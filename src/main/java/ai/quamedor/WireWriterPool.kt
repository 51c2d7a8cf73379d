/*
 * Lends WireWriters for encoding. Each thread keeps one writer and hands it out again once the
 * lease that held it is released, growing it when a larger size is asked for. A lease taken while
 * the thread's writer is still out gets a writer of its own.
 */
package ai.quamedor

internal object WireWriterPool {
    private val states = ThreadLocal.withInitial { WireWriterPoolState() }

    fun acquire(size: Int): BorrowedWireWriter {
        val state = states.get()
        if (state.inUse) {
            return BorrowedWireWriter(WireWriterPoolState(), WireWriter(size))
        }
        state.inUse = true
        val writer = state.writer?.takeIf { it.capacity >= size }?.also { it.reset() }
            ?: WireWriter(size).also { state.writer = it }
        return BorrowedWireWriter(state, writer)
    }
}

internal class WireWriterPoolState {
    var writer: WireWriter? = null
    var inUse = false

    fun release() {
        inUse = false
    }
}

/*
 * Unchecked exception that carries the raw error bytes from a failed BoltFFI call.
 */
package ai.quamedor

class BoltFfiErrorBufferException(val bytes: ByteArray) : RuntimeException("BoltFFI call failed")

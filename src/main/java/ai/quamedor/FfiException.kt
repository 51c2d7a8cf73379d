/*
 * Unchecked exception type that carries a single message string and no payload.
 */
package ai.quamedor

class FfiException(message: String) : RuntimeException(message)

/*
 * Defines the errors raised by the native bindings. Each case carries a message string, a ULong,
 * or nothing, and reports it through an overridden message in the form "name=value". The companion
 * ErrorHandler is what checkCallStatus uses to turn the error buffer of a failed native call into
 * one of these cases.
 */
package ai.quamedor

@Suppress("NAME_SHADOWING")
sealed class QuamedorException: Exception() {
    class ModelNotFound(
        val msg: kotlin.String
    ) : QuamedorException() {
        /**
         * The message is the literal prefix "message=" followed by msg, so an empty msg still
         * gives a non-empty message.
         */
        override val message: String
            get() = "message=${ msg }"
    }

    class LoadException(
        val msg: kotlin.String
    ) : QuamedorException() {
        override val message: String
            get() = "message=${ msg }"
    }

    class InferenceException(
        val msg: kotlin.String
    ) : QuamedorException() {
        override val message: String
            get() = "message=${ msg }"
    }

    /**
     * Cases with no fields report an empty message string.
     */
    class StreamingNotSupported() : QuamedorException() {
        override val message: String
            get() = ""
    }

    class NotLoaded() : QuamedorException() {
        override val message: String
            get() = ""
    }

    class ConfigException(
        val msg: kotlin.String
    ) : QuamedorException() {
        override val message: String
            get() = "message=${ msg }"
    }

    class NetworkException(
        val msg: kotlin.String
    ) : QuamedorException() {
        override val message: String
            get() = "message=${ msg }"
    }

    class IoException(
        val msg: kotlin.String
    ) : QuamedorException() {
        override val message: String
            get() = "message=${ msg }"
    }

    class CacheException(
        val msg: kotlin.String
    ) : QuamedorException() {
        override val message: String
            get() = "message=${ msg }"
    }

    class PipelineException(
        val msg: kotlin.String
    ) : QuamedorException() {
        override val message: String
            get() = "message=${ msg }"
    }

    class CircuitOpen(
        val msg: kotlin.String
    ) : QuamedorException() {
        override val message: String
            get() = "message=${ msg }"
    }

    /**
     * retryAfterSecs is unsigned, so it is never negative; a value of 30 shows as
     * "retryAfterSecs=30".
     */
    class RateLimited(
        val retryAfterSecs: kotlin.ULong
    ) : QuamedorException() {
        override val message: String
            get() = "retryAfterSecs=${ retryAfterSecs }"
    }

    class Timeout(
        val timeoutMs: kotlin.ULong
    ) : QuamedorException() {
        override val message: String
            get() = "timeoutMs=${ timeoutMs }"
    }

    /**
     * Decoding of the error buffer is handed to FfiConverterTypeQuamedorError, and checkCallStatus
     * throws whatever this returns when a call reports an error status.
     */
    companion object ErrorHandler : CallStatusErrorHandler<QuamedorException> {
        override fun lift(error_buf: RustBuffer.ByValue): QuamedorException = FfiConverterTypeQuamedorError.lift(error_buf)
    }

}

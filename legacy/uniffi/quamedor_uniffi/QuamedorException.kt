/*
 * Defines the errors that calls into the native library raise, with one subclass per failure kind,
 * each holding its own detail fields. The ErrorHandler companion turns a failed call's error
 * buffer into one of these exceptions by passing it to FfiConverterTypeQuamedorError.lift. The base
 * Exception() gets no message, so each variant builds its message from its fields every time it is
 * read.
 */
package uniffi.quamedor_uniffi

/** Error type for Quamedor operations. */

public sealed class QuamedorException: kotlin.Exception() {
    // Each variant is a nested class
    /**
     * Model not found.
     */
    public class ModelNotFound(val `msg`: kotlin.String) : QuamedorException() {
        /**
         * The text is "message=" followed by msg; for example, msg "file missing" gives
         * "message=file missing".
         */
        override val message
            get() = "message=${ `msg` }"
    }
    
    /**
     * Model loading failed.
     */
    public class LoadException(val `msg`: kotlin.String) : QuamedorException() {
        override val message
            get() = "message=${ `msg` }"
    }
    
    /**
     * Inference execution failed.
     */
    public class InferenceException(val `msg`: kotlin.String) : QuamedorException() {
        override val message
            get() = "message=${ `msg` }"
    }
    
    /**
     * Streaming not supported for this model.
     */
    public class StreamingNotSupported() : QuamedorException() {
        /**
         * Variants without fields report an empty string rather than null as their message.
         */
        override val message
            get() = ""
    }
    
    /**
     * Model not loaded.
     */
    public class NotLoaded() : QuamedorException() {
        override val message
            get() = ""
    }
    
    /**
     * Invalid configuration.
     */
    public class ConfigException(val `msg`: kotlin.String) : QuamedorException() {
        override val message
            get() = "message=${ `msg` }"
    }
    
    /**
     * Network error.
     */
    public class NetworkException(val `msg`: kotlin.String) : QuamedorException() {
        override val message
            get() = "message=${ `msg` }"
    }
    
    /**
     * I/O error.
     */
    public class IoException(val `msg`: kotlin.String) : QuamedorException() {
        override val message
            get() = "message=${ `msg` }"
    }
    
    /**
     * Cache error.
     */
    public class CacheException(val `msg`: kotlin.String) : QuamedorException() {
        override val message
            get() = "message=${ `msg` }"
    }
    
    /**
     * Pipeline execution error.
     */
    public class PipelineException(val `msg`: kotlin.String) : QuamedorException() {
        override val message
            get() = "message=${ `msg` }"
    }
    
    /**
     * Circuit breaker is open.
     */
    public class CircuitOpen(val `msg`: kotlin.String) : QuamedorException() {
        override val message
            get() = "message=${ `msg` }"
    }
    
    /**
     * Rate limited.
     */
    public class RateLimited(
        val `retryAfterSecs`: kotlin.ULong
    ) : QuamedorException() {
        /**
         * ULong prints as an unsigned decimal in string templates; for example, 30 gives
         * "retryAfterSecs=30".
         */
        override val message
            get() = "retryAfterSecs=${ `retryAfterSecs` }"
    }
    
    /**
     * Request timed out.
     */
    public class Timeout(
        val `timeoutMs`: kotlin.ULong
    ) : QuamedorException() {
        /**
         * The value is in milliseconds; for example, 5000 gives "timeoutMs=5000".
         */
        override val message
            get() = "timeoutMs=${ `timeoutMs` }"
    }
    

    /**
     * Because the companion itself implements CallStatusErrorHandler, the bare name
     * QuamedorException can be passed wherever that handler type is expected.
     */
    public companion object ErrorHandler : CallStatusErrorHandler<QuamedorException> {
        /**
         * Decoding the buffer is left entirely to FfiConverterTypeQuamedorError, and this handler
         * adds no logic of its own.
         */
        override fun lift(error_buf: RustBuffer.ByValue): QuamedorException = FfiConverterTypeQuamedorError.lift(error_buf)
    }
}

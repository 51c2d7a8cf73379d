/*
 * Serializes the QuamedorException error family to and from a ByteBuffer and reports how many bytes
 * each value needs. Each value is laid out as a 4-byte int tag from 1 to 13 that names the
 * variant, followed by that variant's payload. Most variants carry a message string, RateLimited
 * and Timeout carry an unsigned long, and StreamingNotSupported and NotLoaded carry nothing. read,
 * allocationSize and write must agree on both the tag numbers and the payload layout, so a new
 * variant needs a matching branch in all three.
 */
package ai.quamedor

import java.nio.ByteBuffer

public object FfiConverterTypeQuamedorError : FfiConverterRustBuffer<QuamedorException> {
    /**
     * Consumes the tag first, then hands the following bytes to the payload's converter, which
     * leaves the buffer just past this value so the caller can keep reading. Any tag outside 1 to
     * 13 ends in a RuntimeException rather than a default variant.
     */
    override fun read(buf: ByteBuffer): QuamedorException {
        return when(buf.getInt()) {
            1 -> QuamedorException.ModelNotFound(
                FfiConverterString.read(buf),
                )
            2 -> QuamedorException.LoadException(
                FfiConverterString.read(buf),
                )
            3 -> QuamedorException.InferenceException(
                FfiConverterString.read(buf),
                )
            // Tags 4 and 5 carry no payload, so nothing after the tag is read for them.
            4 -> QuamedorException.StreamingNotSupported(
                )
            5 -> QuamedorException.NotLoaded(
                )
            6 -> QuamedorException.ConfigException(
                FfiConverterString.read(buf),
                )
            7 -> QuamedorException.NetworkException(
                FfiConverterString.read(buf),
                )
            8 -> QuamedorException.IoException(
                FfiConverterString.read(buf),
                )
            9 -> QuamedorException.CacheException(
                FfiConverterString.read(buf),
                )
            10 -> QuamedorException.PipelineException(
                FfiConverterString.read(buf),
                )
            11 -> QuamedorException.CircuitOpen(
                FfiConverterString.read(buf),
                )
            // RateLimited and Timeout carry an unsigned long instead of a string, so the converter
            // used here must match the one write uses for tags 12 and 13.
            12 -> QuamedorException.RateLimited(
                FfiConverterULong.read(buf),
                )
            13 -> QuamedorException.Timeout(
                FfiConverterULong.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Gives the exact byte count write will produce: 4 for the int tag plus the payload's own
     * size. For example, StreamingNotSupported needs just 4, while ModelNotFound needs 4 plus
     * whatever FfiConverterString reports for its message.
     */
    override fun allocationSize(value: QuamedorException): Int {
        // This when is used as a value and has no else branch, so it has to name every
        // QuamedorException subtype for the code to compile.
        return when(value) {
            is QuamedorException.ModelNotFound -> (
                4
                + FfiConverterString.allocationSize(value.`msg`)
            )
            is QuamedorException.LoadException -> (
                4
                + FfiConverterString.allocationSize(value.`msg`)
            )
            is QuamedorException.InferenceException -> (
                4
                + FfiConverterString.allocationSize(value.`msg`)
            )
            is QuamedorException.StreamingNotSupported -> (
                4
            )
            is QuamedorException.NotLoaded -> (
                4
            )
            is QuamedorException.ConfigException -> (
                4
                + FfiConverterString.allocationSize(value.`msg`)
            )
            is QuamedorException.NetworkException -> (
                4
                + FfiConverterString.allocationSize(value.`msg`)
            )
            is QuamedorException.IoException -> (
                4
                + FfiConverterString.allocationSize(value.`msg`)
            )
            is QuamedorException.CacheException -> (
                4
                + FfiConverterString.allocationSize(value.`msg`)
            )
            is QuamedorException.PipelineException -> (
                4
                + FfiConverterString.allocationSize(value.`msg`)
            )
            is QuamedorException.CircuitOpen -> (
                4
                + FfiConverterString.allocationSize(value.`msg`)
            )
            is QuamedorException.RateLimited -> (
                4
                + FfiConverterULong.allocationSize(value.`retryAfterSecs`)
            )
            is QuamedorException.Timeout -> (
                4
                + FfiConverterULong.allocationSize(value.`timeoutMs`)
            )
        }
    }

    /**
     * Mirrors read by putting the tag before the payload. The numbers used here must equal the
     * ones read maps back, or a round trip would yield a different variant.
     */
    override fun write(value: QuamedorException, buf: ByteBuffer) {
        when(value) {
            is QuamedorException.ModelNotFound -> {
                // putInt advances the buffer by 4 and throws BufferOverflowException if fewer than
                // 4 bytes remain, so the buffer needs room for allocationSize(value) bytes.
                buf.putInt(1)
                FfiConverterString.write(value.`msg`, buf)
                Unit
            }
            is QuamedorException.LoadException -> {
                buf.putInt(2)
                FfiConverterString.write(value.`msg`, buf)
                Unit
            }
            is QuamedorException.InferenceException -> {
                buf.putInt(3)
                FfiConverterString.write(value.`msg`, buf)
                Unit
            }
            is QuamedorException.StreamingNotSupported -> {
                buf.putInt(4)
                Unit
            }
            is QuamedorException.NotLoaded -> {
                buf.putInt(5)
                Unit
            }
            is QuamedorException.ConfigException -> {
                buf.putInt(6)
                FfiConverterString.write(value.`msg`, buf)
                Unit
            }
            is QuamedorException.NetworkException -> {
                buf.putInt(7)
                FfiConverterString.write(value.`msg`, buf)
                Unit
            }
            is QuamedorException.IoException -> {
                buf.putInt(8)
                FfiConverterString.write(value.`msg`, buf)
                Unit
            }
            is QuamedorException.CacheException -> {
                buf.putInt(9)
                FfiConverterString.write(value.`msg`, buf)
                Unit
            }
            is QuamedorException.PipelineException -> {
                buf.putInt(10)
                FfiConverterString.write(value.`msg`, buf)
                Unit
            }
            is QuamedorException.CircuitOpen -> {
                buf.putInt(11)
                FfiConverterString.write(value.`msg`, buf)
                Unit
            }
            is QuamedorException.RateLimited -> {
                // Tag 12 pairs with retryAfterSecs and tag 13 below with timeoutMs, and each is
                // written through the unsigned long converter.
                buf.putInt(12)
                FfiConverterULong.write(value.`retryAfterSecs`, buf)
                Unit
            }
            is QuamedorException.Timeout -> {
                buf.putInt(13)
                FfiConverterULong.write(value.`timeoutMs`, buf)
                Unit
            }
        }
    }
}

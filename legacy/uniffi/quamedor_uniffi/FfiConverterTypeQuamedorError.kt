/*
 * Serializes the thirteen QuamedorException variants to and from a byte buffer for the native
 * boundary. Each value is an Int tag from 1 to 13, followed by that variant's single payload if it
 * has one. Most variants carry a string message, RateLimited and Timeout carry an unsigned long,
 * and StreamingNotSupported and NotLoaded carry nothing. allocationSize must report exactly the
 * bytes that write emits, so a buffer sized by it is filled with no overflow or slack. read must
 * consume the fields in the same order that write produced them.
 */
package uniffi.quamedor_uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeQuamedorError : FfiConverterRustBuffer<QuamedorException> {
  /**
   * Reads the tag first and then only the payload that tag owns, so the buffer is left positioned
   * at whatever follows this error.
   */
  override fun read(buf: ByteBuffer): QuamedorException {
    
            return when(buf.getInt()) {
            // Tag 1 must stay paired with ModelNotFound both here and in write; renumbering one
            // side alone would lift every error as the wrong variant.
            1 -> QuamedorException.ModelNotFound(
                FfiConverterString.read(buf),
                )
            2 -> QuamedorException.LoadException(
                FfiConverterString.read(buf),
                )
            3 -> QuamedorException.InferenceException(
                FfiConverterString.read(buf),
                )
            // Tags 4 and 5 carry no payload, so nothing more is read and the next field in the
            // buffer starts right after the tag.
            4 -> QuamedorException.StreamingNotSupported()
            5 -> QuamedorException.NotLoaded()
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
            // RateLimited and Timeout carry a number rather than a message, and read it with the
            // unsigned long converter to match what write stores.
            12 -> QuamedorException.RateLimited(
                FfiConverterULong.read(buf),
                )
            13 -> QuamedorException.Timeout(
                FfiConverterULong.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    override fun allocationSize(value: QuamedorException): Int {
        // Every variant begins with the Int tag written by putInt, which takes 4 bytes, so this is
        // the fixed base size.
        fun count() = 4
        // For example, NotLoaded needs just 4 bytes, while ModelNotFound needs 4 plus whatever
        // FfiConverterString reports for its message. RateLimited needs 4 plus the size of one
        // unsigned long.
        return when(value) {
            is QuamedorException.ModelNotFound -> (
                count() +
                FfiConverterString.allocationSize(value.`msg`)
            )
            is QuamedorException.LoadException -> (
                count() +
                FfiConverterString.allocationSize(value.`msg`)
            )
            is QuamedorException.InferenceException -> (
                count() +
                FfiConverterString.allocationSize(value.`msg`)
            )
            is QuamedorException.StreamingNotSupported -> (
                count()
            )
            is QuamedorException.NotLoaded -> (
                count()
            )
            is QuamedorException.ConfigException -> (
                count() +
                FfiConverterString.allocationSize(value.`msg`)
            )
            is QuamedorException.NetworkException -> (
                count() +
                FfiConverterString.allocationSize(value.`msg`)
            )
            is QuamedorException.IoException -> (
                count() +
                FfiConverterString.allocationSize(value.`msg`)
            )
            is QuamedorException.CacheException -> (
                count() +
                FfiConverterString.allocationSize(value.`msg`)
            )
            is QuamedorException.PipelineException -> (
                count() +
                FfiConverterString.allocationSize(value.`msg`)
            )
            is QuamedorException.CircuitOpen -> (
                count() +
                FfiConverterString.allocationSize(value.`msg`)
            )
            is QuamedorException.RateLimited -> (
                count() +
                FfiConverterULong.allocationSize(value.`retryAfterSecs`)
            )
            is QuamedorException.Timeout -> (
                count() +
                FfiConverterULong.allocationSize(value.`timeoutMs`)
            )
        }
    }

    /**
     * Writes the tag and then the payload in the order read expects; the buffer must have at least
     * allocationSize(value) bytes remaining.
     */
    override fun write(value: QuamedorException, buf: ByteBuffer) {
        when(value) {
            is QuamedorException.ModelNotFound -> {
                // The tag values in this block mirror the branches of read one for one, so 1 here
                // is decoded as ModelNotFound there.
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
                // Stores retryAfterSecs, the same field that allocationSize measures for this
                // variant, so the computed size and the written bytes agree.
                buf.putInt(12)
                FfiConverterULong.write(value.`retryAfterSecs`, buf)
                Unit
            }
            is QuamedorException.Timeout -> {
                buf.putInt(13)
                FfiConverterULong.write(value.`timeoutMs`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


    }

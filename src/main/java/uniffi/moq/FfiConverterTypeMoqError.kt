/*
 * Moves MoqException values across the Rust buffer boundary, using a 4-byte Int as the variant
 * tag. Reading takes the tag, picks the matching subclass and then reads one string as that
 * subclass's message. Writing puts only the tag, and allocationSize reserves exactly those 4
 * bytes. The tag numbers on the read and write sides must stay the same, because each side finds
 * the subclass by its number.
 */
package uniffi.moq

import java.nio.ByteBuffer

/**
 * Stateless singleton, so the same instance can serve any number of calls.
 */
public object FfiConverterTypeMoqError : FfiConverterRustBuffer<MoqException> {
    /**
     * Reads the tag first, so the buffer position must sit at the start of an encoded error. The
     * string is read only after a tag has been matched.
     */
    override fun read(buf: ByteBuffer): MoqException {
        
            
            
            // Tags run from 1 to 21 with no gaps. For example, a buffer holding the Int 6 followed
            // by an encoded string gives MoqException.Url carrying that string.
            return when(buf.getInt()) {
            // Every branch reads exactly one string with FfiConverterString, which moves the
            // buffer past the message.
            1 -> MoqException.Protocol(
                FfiConverterString.read(buf),
                )
            2 -> MoqException.Media(
                FfiConverterString.read(buf),
                )
            3 -> MoqException.Mux(
                FfiConverterString.read(buf),
                )
            4 -> MoqException.JsonTrack(
                FfiConverterString.read(buf),
                )
            5 -> MoqException.Audio(
                FfiConverterString.read(buf),
                )
            6 -> MoqException.Url(
                FfiConverterString.read(buf),
                )
            7 -> MoqException.TimeOverflow(
                FfiConverterString.read(buf),
                )
            8 -> MoqException.LogLevel(
                FfiConverterString.read(buf),
                )
            9 -> MoqException.Task(
                FfiConverterString.read(buf),
                )
            10 -> MoqException.Cancelled(
                FfiConverterString.read(buf),
                )
            11 -> MoqException.Closed(
                FfiConverterString.read(buf),
                )
            12 -> MoqException.Connect(
                FfiConverterString.read(buf),
                )
            13 -> MoqException.Bind(
                FfiConverterString.read(buf),
                )
            14 -> MoqException.Reject(
                FfiConverterString.read(buf),
                )
            15 -> MoqException.AlreadyResponded(
                FfiConverterString.read(buf),
                )
            16 -> MoqException.Codec(
                FfiConverterString.read(buf),
                )
            17 -> MoqException.Json(
                FfiConverterString.read(buf),
                )
            18 -> MoqException.InvalidErrorCode(
                FfiConverterString.read(buf),
                )
            19 -> MoqException.Unauthorized(
                FfiConverterString.read(buf),
                )
            20 -> MoqException.Forbidden(
                FfiConverterString.read(buf),
                )
            21 -> MoqException.Log(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    /**
     * Returns 4 for every variant, which is the size of the single Int tag that write puts.
     */
    override fun allocationSize(value: MoqException): ULong {
        return 4UL
    }

    /**
     * Writes only the variant tag, with the numbers mirroring read's table, and leaves the buffer
     * just past those 4 bytes.
     */
    override fun write(value: MoqException, buf: ByteBuffer) {
        // Checks the concrete subclass. Adding a MoqException subclass without a branch here fails
        // to compile, because the when is exhaustive.
        when(value) {
            is MoqException.Protocol -> {
                buf.putInt(1)
                Unit
            }
            is MoqException.Media -> {
                buf.putInt(2)
                Unit
            }
            is MoqException.Mux -> {
                buf.putInt(3)
                Unit
            }
            is MoqException.JsonTrack -> {
                buf.putInt(4)
                Unit
            }
            is MoqException.Audio -> {
                buf.putInt(5)
                Unit
            }
            is MoqException.Url -> {
                buf.putInt(6)
                Unit
            }
            is MoqException.TimeOverflow -> {
                buf.putInt(7)
                Unit
            }
            is MoqException.LogLevel -> {
                buf.putInt(8)
                Unit
            }
            is MoqException.Task -> {
                buf.putInt(9)
                Unit
            }
            is MoqException.Cancelled -> {
                buf.putInt(10)
                Unit
            }
            is MoqException.Closed -> {
                buf.putInt(11)
                Unit
            }
            is MoqException.Connect -> {
                buf.putInt(12)
                Unit
            }
            is MoqException.Bind -> {
                buf.putInt(13)
                Unit
            }
            is MoqException.Reject -> {
                buf.putInt(14)
                Unit
            }
            is MoqException.AlreadyResponded -> {
                buf.putInt(15)
                Unit
            }
            is MoqException.Codec -> {
                buf.putInt(16)
                Unit
            }
            is MoqException.Json -> {
                buf.putInt(17)
                Unit
            }
            is MoqException.InvalidErrorCode -> {
                buf.putInt(18)
                Unit
            }
            is MoqException.Unauthorized -> {
                buf.putInt(19)
                Unit
            }
            is MoqException.Forbidden -> {
                buf.putInt(20)
                Unit
            }
            is MoqException.Log -> {
                buf.putInt(21)
                Unit
            }
        }.let { /* used as an expression so the when must be exhaustive */ }
    }

}

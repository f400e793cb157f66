/*
 * Passes a MoqJsonProducer across the boundary as a Long handle. lower sends a handle from
 * uniffiCloneHandle, lift wraps a received handle, and buffers carry that handle as 8 bytes.
 */
package uniffi.moq

import java.nio.ByteBuffer

public object FfiConverterTypeMoqJsonProducer: FfiConverter<MoqJsonProducer, Long> {
    override fun lower(value: MoqJsonProducer): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): MoqJsonProducer {
        return MoqJsonProducer(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): MoqJsonProducer {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: MoqJsonProducer) = 8UL

    override fun write(value: MoqJsonProducer, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

/*
 * Passes a MoqJsonConsumer across the boundary as a Long handle. lift wraps a received handle in a
 * new object, and read and write carry that handle as 8 bytes in a buffer.
 */
package uniffi.moq

import java.nio.ByteBuffer

public object FfiConverterTypeMoqJsonConsumer: FfiConverter<MoqJsonConsumer, Long> {
    override fun lower(value: MoqJsonConsumer): Long {
        // Hands over the handle that uniffiCloneHandle returns for this object.
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): MoqJsonConsumer {
        return MoqJsonConsumer(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): MoqJsonConsumer {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: MoqJsonConsumer) = 8UL

    override fun write(value: MoqJsonConsumer, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

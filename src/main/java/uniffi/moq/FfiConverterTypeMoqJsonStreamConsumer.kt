package uniffi.moq

import java.nio.ByteBuffer

/**
 * Maps MoqJsonStreamConsumer to a Long handle. lower takes a handle from uniffiCloneHandle, and
 * lift wraps an incoming one through the UniffiWithHandle constructor.
 */
public object FfiConverterTypeMoqJsonStreamConsumer: FfiConverter<MoqJsonStreamConsumer, Long> {
    override fun lower(value: MoqJsonStreamConsumer): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): MoqJsonStreamConsumer {
        return MoqJsonStreamConsumer(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): MoqJsonStreamConsumer {
        return lift(buf.getLong())
    }

    /**
     * A handle is a Long, so this is always 8 bytes, matching getLong and putLong.
     */
    override fun allocationSize(value: MoqJsonStreamConsumer) = 8UL

    override fun write(value: MoqJsonStreamConsumer, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

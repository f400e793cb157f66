package uniffi.moq

import java.nio.ByteBuffer

/**
 * Maps MoqJsonStreamProducer to a Long handle. lower takes a handle from uniffiCloneHandle, and
 * lift wraps an incoming one through the UniffiWithHandle constructor.
 */
public object FfiConverterTypeMoqJsonStreamProducer: FfiConverter<MoqJsonStreamProducer, Long> {
    override fun lower(value: MoqJsonStreamProducer): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): MoqJsonStreamProducer {
        return MoqJsonStreamProducer(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): MoqJsonStreamProducer {
        return lift(buf.getLong())
    }

    /**
     * A handle is a Long, so this is always 8 bytes, matching getLong and putLong.
     */
    override fun allocationSize(value: MoqJsonStreamProducer) = 8UL

    override fun write(value: MoqJsonStreamProducer, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

/*
 * Defines the records and the enum that cross the native boundary inside RustBuffers, and the
 * converters that read and write them field by field in declaration order. Each read must consume
 * fields in exactly the order its write produces them. allocationSize must cover every byte that
 * write puts, because lowerIntoRustBuffer allocates that size before writing.
 */
package uniffi.moq

import java.nio.ByteBuffer

/** The settings of a JSON track; a consumer must match its compression. */
data class MoqJsonConfig(var deltaRatio: UInt, var compression: Boolean) {
    companion object
}

data class MoqJsonStreamConfig(var compression: Boolean) {
    companion object
}

/** An audio rendition as a broadcast's catalog describes it. */
data class MoqAudio(var codec: String, var sampleRate: UInt, var channelCount: UInt) {
    companion object
}

/** The raw audio handed to an encoder. */
data class MoqAudioEncoderInput(var sampleRate: UInt, var channelCount: UInt) {
    companion object
}

/** The codec an encoder writes. */
data class MoqAudioEncoderOutput(var codec: String) {
    companion object
}

/** The raw audio a decoder gives out. */
data class MoqAudioDecoderOutput(var sampleRate: UInt, var channelCount: UInt) {
    companion object
}

/** How a media track's frames are packed. */
enum class Container {
    RAW, CMAF;

    companion object
}

public object FfiConverterTypeContainer : FfiConverterRustBuffer<Container> {
    /**
     * Container crosses as a four-byte Int one above its ordinal, so RAW is 1 and CMAF is 2; any
     * other value, including 0, throws.
     */
    override fun read(buf: ByteBuffer) = Container.entries.getOrNull(buf.getInt() - 1)
        ?: throw RuntimeException("invalid enum value, something is very wrong!!")
    override fun allocationSize(value: Container) = 4UL
    override fun write(value: Container, buf: ByteBuffer) { buf.putInt(value.ordinal + 1) }
}

public object FfiConverterTypeMoqAudio : FfiConverterRustBuffer<MoqAudio> {
    override fun read(buf: ByteBuffer) = MoqAudio(FfiConverterString.read(buf), FfiConverterUInt.read(buf), FfiConverterUInt.read(buf))
    /**
     * The size is the codec's Int length prefix and UTF-8 bytes plus two four-byte UInts; for
     * codec "opus" that is 4 + 4 + 8 = 16 bytes.
     */
    override fun allocationSize(value: MoqAudio) = FfiConverterString.allocationSize(value.codec) + 8UL
    override fun write(value: MoqAudio, buf: ByteBuffer) {
        FfiConverterString.write(value.codec, buf)
        FfiConverterUInt.write(value.sampleRate, buf)
        FfiConverterUInt.write(value.channelCount, buf)
    }
}

public object FfiConverterTypeMoqAudioEncoderInput : FfiConverterRustBuffer<MoqAudioEncoderInput> {
    /**
     * Kotlin evaluates constructor arguments left to right, so the first UInt read becomes
     * sampleRate and the second becomes channelCount, matching the order write uses.
     */
    override fun read(buf: ByteBuffer) = MoqAudioEncoderInput(FfiConverterUInt.read(buf), FfiConverterUInt.read(buf))
    override fun allocationSize(value: MoqAudioEncoderInput) = 8UL
    override fun write(value: MoqAudioEncoderInput, buf: ByteBuffer) {
        FfiConverterUInt.write(value.sampleRate, buf)
        FfiConverterUInt.write(value.channelCount, buf)
    }
}

public object FfiConverterTypeMoqAudioEncoderOutput : FfiConverterRustBuffer<MoqAudioEncoderOutput> {
    override fun read(buf: ByteBuffer) = MoqAudioEncoderOutput(FfiConverterString.read(buf))
    override fun allocationSize(value: MoqAudioEncoderOutput) = FfiConverterString.allocationSize(value.codec)
    /**
     * Unlike a top-level string, the codec here carries its Int length prefix, because write is
     * used rather than lower.
     */
    override fun write(value: MoqAudioEncoderOutput, buf: ByteBuffer) = FfiConverterString.write(value.codec, buf)
}

public object FfiConverterTypeMoqAudioDecoderOutput : FfiConverterRustBuffer<MoqAudioDecoderOutput> {
    override fun read(buf: ByteBuffer) = MoqAudioDecoderOutput(FfiConverterUInt.read(buf), FfiConverterUInt.read(buf))
    override fun allocationSize(value: MoqAudioDecoderOutput) = 8UL
    override fun write(value: MoqAudioDecoderOutput, buf: ByteBuffer) {
        FfiConverterUInt.write(value.sampleRate, buf)
        FfiConverterUInt.write(value.channelCount, buf)
    }
}

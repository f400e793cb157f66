/*
 * Reads and writes a MoqJsonConfig as two fields in a fixed order: deltaRatio as an unsigned Int,
 * then compression as a Boolean. Both sides must keep that order for the bytes to decode
 * correctly.
 */
package uniffi.moq

import java.nio.ByteBuffer

public object FfiConverterTypeMoqJsonConfig: FfiConverterRustBuffer<MoqJsonConfig> {
  override fun read(buf: ByteBuffer): MoqJsonConfig {
    return MoqJsonConfig(
      FfiConverterUInt.read(buf),
      FfiConverterBoolean.read(buf),
      )
  }

  /**
   * The byte count is the sum of the two fields' encoded sizes, with no extra padding.
   */
  override fun allocationSize(value: MoqJsonConfig) = (
      FfiConverterUInt.allocationSize(value.`deltaRatio`) +
      FfiConverterBoolean.allocationSize(value.`compression`)
  )

  override fun write(value: MoqJsonConfig, buf: ByteBuffer) {
      FfiConverterUInt.write(value.`deltaRatio`, buf)
      FfiConverterBoolean.write(value.`compression`, buf)
  }
}

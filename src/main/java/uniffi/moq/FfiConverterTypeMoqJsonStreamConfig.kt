/*
 * Reads and writes a MoqJsonStreamConfig as one encoded Boolean, its compression flag. Its size is
 * that Boolean's encoded size alone.
 */
package uniffi.moq

import java.nio.ByteBuffer

public object FfiConverterTypeMoqJsonStreamConfig: FfiConverterRustBuffer<MoqJsonStreamConfig> {
  override fun read(buf: ByteBuffer): MoqJsonStreamConfig {
    return MoqJsonStreamConfig(
      FfiConverterBoolean.read(buf),
      )
  }

  override fun allocationSize(value: MoqJsonStreamConfig) = (
      FfiConverterBoolean.allocationSize(value.`compression`)
  )

  override fun write(value: MoqJsonStreamConfig, buf: ByteBuffer) {
      FfiConverterBoolean.write(value.`compression`, buf)
  }
}

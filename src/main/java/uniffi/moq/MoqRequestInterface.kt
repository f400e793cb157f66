package uniffi.moq

/**
 * A client's request for a session, answered once with ok() or close(code).
 */
public interface MoqRequestInterface {

    fun `cancel`()

    /**
     * The UShort code crosses as a Short with the same bits: 65535 becomes -1.
     */
    @Throws(MoqException::class)
    suspend fun `close`(`code`: kotlin.UShort)

    @Throws(MoqException::class)
    suspend fun `ok`(): MoqSession

    fun `setConsume`(`origin`: MoqOriginProducer?)

    fun `setPublish`(`origin`: MoqOriginProducer?)

    fun `transport`(): kotlin.String

    fun `url`(): kotlin.String?

    companion object
}

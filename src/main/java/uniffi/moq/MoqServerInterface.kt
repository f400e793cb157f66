/*
 * Declares the server contract: the setters take a bind address, origins and TLS certificate, key
 * or hostname lists; listen() and accept() suspend; and listen(), accept(), certFingerprints() and
 * setBind() may throw MoqException.
 */
package uniffi.moq

/**
 * A server that listens on a UDP address and accepts requests for sessions.
 */
public interface MoqServerInterface {

    @Throws(MoqException::class)
    suspend fun `accept`(): MoqRequest?

    fun `cancel`()

    @Throws(MoqException::class)
    fun `certFingerprints`(): List<String>

    @Throws(MoqException::class)
    suspend fun `listen`(): String

    @Throws(MoqException::class)
    fun `setBind`(`addr`: kotlin.String)

    fun `setConsume`(`origin`: MoqOriginProducer?)

    fun `setPublish`(`origin`: MoqOriginProducer?)

    fun `setTlsCert`(`paths`: List<String>)

    fun `setTlsGenerate`(`hostnames`: List<String>)

    fun `setTlsKey`(`paths`: List<String>)

    companion object
}

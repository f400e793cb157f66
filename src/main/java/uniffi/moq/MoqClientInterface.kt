/*
 * Client contract: setters for the bind address, TLS verification options and consume/publish
 * origins, a cancel call, and a suspending connect that may return no session.
 */
package uniffi.moq

public interface MoqClientInterface {
    
    fun cancel()
    
    suspend fun connect(url: kotlin.String): MoqSession?
    
    fun setBind(addr: kotlin.String)
    
    fun setConsume(origin: MoqOriginProducer?)
    
    fun setPublish(origin: MoqOriginProducer?)
    
    fun setTlsDisableVerify(disable: kotlin.Boolean)
    
    fun setTlsFingerprints(fingerprints: List<kotlin.String>)
    
    fun setTlsRoots(paths: List<kotlin.String>)
    
    fun setTlsSystemRoots(systemRoots: kotlin.Boolean)
    
    companion object
}

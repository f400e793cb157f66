package uniffi.moq

/**
 * A consumer for a broadcast, used to subscribe to its tracks.
 */
public interface MoqBroadcastConsumerInterface {
    
    /**
     * Subscribe to an audio rendition, decoding into the given output.
     */
    @Throws(MoqException::class)
    fun `subscribeAudio`(`name`: kotlin.String, `catalogAudio`: MoqAudio, `output`: MoqAudioDecoderOutput): MoqAudioConsumer
    
    /**
     * Subscribe to the catalog track for this broadcast.
     */
    @Throws(MoqException::class)
    fun `subscribeCatalog`(): MoqCatalogConsumer
    
    /**
     * Subscribe to a media track by name, using the given container format and
     * maximum latency in milliseconds.
     */
    @Throws(MoqException::class)
    fun `subscribeMedia`(`name`: kotlin.String, `container`: Container, `maxLatencyMs`: kotlin.ULong): MoqMediaConsumer
    
    /**
     * Subscribe to an arbitrary named track.
     */
    @Throws(MoqException::class)
    fun `subscribeTrack`(`name`: kotlin.String): MoqTrackConsumer
    
    /**
     * Subscribe to a JSON track using the given config.
     */
    @Throws(MoqException::class)
    fun `subscribeJson`(`name`: kotlin.String, `config`: MoqJsonConfig): MoqJsonConsumer
    
    /**
     * Subscribe to a JSON stream using the given config.
     */
    @Throws(MoqException::class)
    fun `subscribeJsonStream`(`name`: kotlin.String, `config`: MoqJsonStreamConfig): MoqJsonStreamConsumer
    
    /**
     * Empty, but it lets callers declare extension functions on the interface's companion. Every
     * method here may throw MoqException, so callers must handle it for each subscription.
     */
    companion object
}

package uniffi.moq

/**
 * Reads the frames of one group of a track.
 */
public interface MoqGroupConsumerInterface {

    fun `cancel`()

    /**
     * Suspends for a frame; the result can be null, so callers check it.
     */
    @Throws(MoqException::class)
    suspend fun `readFrame`(): kotlin.ByteArray?

    fun `sequence`(): kotlin.ULong

    companion object
}

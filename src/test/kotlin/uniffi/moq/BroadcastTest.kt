/*
 * Tests a broadcast producer together with consumers created from it by consume(). Raw tracks
 * carry groups of frames, and a subscriber receives them as groups. The catalog track publishes
 * the catalog JSON again each time a section changes. JSON, media and audio tracks are checked
 * with valid and invalid settings, and finish() closes the producer for good. The last test
 * rebuilds each error variant from a hand-built buffer.
 */
package uniffi.moq

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.async
import kotlinx.coroutines.yield

class BroadcastTest {
    /**
     * Closed after every test by close(); the finish test closes it first, and the result of a
     * second close is not checked here.
     */
    private val broadcast = MoqBroadcastProducer()

    @AfterTest
    fun close() = broadcast.close()

    /**
     * Reads only the first frame of the next group and decodes it as text. It gives null when the
     * track has ended or that group has no frame.
     */
    private suspend fun MoqTrackConsumer.next(): String? = recvGroup()?.readFrame()?.decodeToString()

    @Test
    fun `a track's groups are read in order, from the newest, until the track is closed`() = test {
        val track = broadcast.publishTrack("video")
        val consumer = broadcast.consume()
        val early = consumer.subscribeTrack("video")
        track.writeFrame("a".toByteArray())
        track.writeFrame("b".toByteArray())
        // Each writeFrame opens its own group. Group 0 holds only "a", so the second readFrame
        // returns null.
        val group = early.recvGroup()!!
        assertEquals(0UL, group.sequence())
        assertEquals("a", group.readFrame()?.decodeToString())
        assertNull(group.readFrame())
        // A subscription made after both writes starts at the newest group, sequence 1. The early
        // subscriber still gets group 1 next, reading "b".
        assertEquals(1UL, consumer.subscribeTrack("video").recvGroup()?.sequence())
        assertEquals("b", early.next())
        // yield lets recvGroup suspend before "c" is written, so the test shows that a waiting
        // read is woken by a new group.
        val waiting = async { early.next() }
        yield()
        track.writeFrame("c".toByteArray())
        assertEquals("c", waiting.await())
        track.close()
        assertNull(early.recvGroup())
        // The name "video" stays taken after its track is closed. An unknown name fails when no
        // dynamic handle is open.
        assertFailsWith<MoqException.Protocol> { broadcast.publishTrack("video") }
        assertFailsWith<MoqException.Protocol> { consumer.subscribeTrack("audio") }
    }

    @Test
    fun `a cancelled group fails its reads`() = test {
        val track = broadcast.publishTrack("video")
        val consumer = broadcast.consume().subscribeTrack("video")
        track.writeFrame(byteArrayOf(1))
        val group = consumer.recvGroup()!!
        // Cancelling a group that was already received makes its later reads throw, even though
        // frame 1 was written.
        group.cancel()
        assertFailsWith<MoqException.Cancelled> { group.readFrame() }
    }

    @Test
    fun `unknown tracks are made on demand only while a dynamic handle is open`() {
        val consumer = broadcast.consume()
        // While the dynamic handle is open, subscribing to an unknown name creates that track.
        // After use closes the handle, the same name still resolves, but a new name such as
        // "later" fails.
        broadcast.dynamic().use { consumer.subscribeTrack("on-demand") }
        consumer.subscribeTrack("on-demand")
        assertFailsWith<MoqException.Protocol> { consumer.subscribeTrack("later") }
    }

    @Test
    fun `each catalog change is a group of the catalog track`() = test {
        val catalog = broadcast.consume().subscribeTrack("catalog")
        broadcast.setCatalogSection("video", """{"codec": "h264"}""")
        // Each section is stored under its name and re-serialized compactly. Setting "video" to 1
        // replaces the object, and removing the last section leaves {}.
        assertEquals("""{"video":{"codec":"h264"}}""", catalog.next())
        broadcast.setCatalogSection("video", "1")
        assertEquals("""{"video":1}""", catalog.next())
        broadcast.removeCatalogSection("video")
        assertEquals("{}", catalog.next())
        // A section that is not valid JSON is rejected with a Json error.
        assertFailsWith<MoqException.Json> { broadcast.setCatalogSection("audio", "{") }
        broadcast.consume().subscribeCatalog()
    }

    @Test
    fun `finish ends the catalog and closes the producer`() = test {
        val catalog = broadcast.consume().subscribeTrack("catalog")
        // finish ends the catalog track, so a waiting subscriber gets null. Publishing, setting a
        // section and finishing again then throw Closed.
        broadcast.finish()
        assertNull(catalog.recvGroup())
        assertFailsWith<MoqException.Closed> { broadcast.publishTrack("video") }
        assertFailsWith<MoqException.Closed> { broadcast.setCatalogSection("video", "{}") }
        assertFailsWith<MoqException.Closed> { broadcast.finish() }
    }

    @Test
    fun `json subscriptions need a track of that kind and compression`() {
        broadcast.publishJson("state", MoqJsonConfig(10u, true))
        broadcast.publishJsonStream("events", MoqJsonStreamConfig(false))
        val consumer = broadcast.consume()
        // The first config argument may differ from the publisher's (1 against 10), but the
        // boolean must match. A mismatched boolean, a track of the other JSON kind or a missing
        // name all fail with JsonTrack.
        consumer.subscribeJson("state", MoqJsonConfig(1u, true))
        consumer.subscribeJsonStream("events", MoqJsonStreamConfig(false))
        assertFailsWith<MoqException.JsonTrack> { consumer.subscribeJson("state", MoqJsonConfig(10u, false)) }
        assertFailsWith<MoqException.JsonTrack> { consumer.subscribeJson("events", MoqJsonConfig(10u, false)) }
        assertFailsWith<MoqException.JsonTrack> { consumer.subscribeJsonStream("missing", MoqJsonStreamConfig(false)) }
    }

    @Test
    fun `media tracks are named after their format`() {
        broadcast.publishMedia("h264", byteArrayOf(0))
        broadcast.publishMediaStream("h264")
        broadcast.publishMediaOnTrack(broadcast.publishTrack("camera"), "av1", byteArrayOf())
        val consumer = broadcast.consume()
        // Publishing h264 twice names the second track "h264-1". publishMediaOnTrack keeps the
        // name of the track it is given, "camera".
        for (name in listOf("h264", "h264-1", "camera")) consumer.subscribeMedia(name, Container.CMAF, 100UL)
        // The catalog is not a media track, so subscribing to it as media fails.
        assertFailsWith<MoqException.Media> { consumer.subscribeMedia("catalog", Container.RAW, 100UL) }
        assertFailsWith<MoqException.Codec> { broadcast.publishMedia("mpeg1", byteArrayOf()) }
        assertFailsWith<MoqException.Codec> { broadcast.publishMediaStream("mpeg1") }
    }

    @Test
    fun `audio needs a sample rate, channels and a known codec`() {
        val input = MoqAudioEncoderInput(48000u, 2u)
        broadcast.publishAudio("mic", input, MoqAudioEncoderOutput("opus"))
        // A zero sample rate and the unknown "mp3" codec are refused when publishing audio. On the
        // consumer side, zero output channels and a non-audio track are refused.
        assertFailsWith<MoqException.Audio> { broadcast.publishAudio("a", MoqAudioEncoderInput(0u, 2u), MoqAudioEncoderOutput("opus")) }
        assertFailsWith<MoqException.Audio> { broadcast.publishAudio("b", input, MoqAudioEncoderOutput("mp3")) }
        val consumer = broadcast.consume()
        consumer.subscribeAudio("mic", MoqAudio("opus", 48000u, 2u), MoqAudioDecoderOutput(44100u, 1u))
        assertFailsWith<MoqException.Audio> { consumer.subscribeAudio("mic", MoqAudio("opus", 48000u, 2u), MoqAudioDecoderOutput(44100u, 0u)) }
        assertFailsWith<MoqException.Audio> { consumer.subscribeAudio("catalog", MoqAudio("aac", 48000u, 2u), MoqAudioDecoderOutput(44100u, 2u)) }
    }

    @Test
    fun `every error comes back from its tag`() {
        val names = listOf("Protocol", "Media", "Mux", "JsonTrack", "Audio", "Url", "TimeOverflow", "LogLevel", "Task",
            "Cancelled", "Closed", "Connect", "Bind", "Reject", "AlreadyResponded", "Codec", "Json", "InvalidErrorCode",
            "Unauthorized", "Forbidden", "Log")
        // Builds an error buffer by hand: a big-endian four-byte tag, then the message as
        // FfiConverterString writes it. len is set to the bytes written, so the message must fit
        // in the 64 allocated bytes.
        fun error(tag: Int, message: String) = MoqException.ErrorHandler.lift(RustBuffer.alloc(64UL).also {
            val buf = it.data!!.getByteBuffer(0, 64).order(java.nio.ByteOrder.BIG_ENDIAN).putInt(tag)
            FfiConverterString.write(message, buf)
            it.len = buf.position().toLong()
        })
        // Tag i + 1 must lift to names[i], so tag 1 gives Protocol and tag 21 gives Log. Tag 22
        // lies past the last variant and throws.
        names.forEachIndexed { i, name ->
            val e = error(i + 1, "tag ${i + 1}")
            assertEquals(name, e::class.simpleName)
            assertEquals("tag ${i + 1}", e.message)
        }
        assertFailsWith<RuntimeException> { error(22, "unknown") }
    }
}

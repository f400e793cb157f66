import kotlinx.coroutines.runBlocking
import uniffi.moq.MoqBroadcastProducer

/** Publishes a broadcast with one track, writes a frame, subscribes and prints the frame read back. */
fun main() = runBlocking {
    MoqBroadcastProducer().use { broadcast ->
        val track = broadcast.publishTrack("chat")
        // The subscription exists before the frame is written, so the group that write creates is
        // one recvGroup can return.
        val subscription = broadcast.consume().subscribeTrack("chat")
        track.writeFrame("hello, track".toByteArray())
        val group = subscription.recvGroup()!!
        val frame = group.readFrame()!!
        println("group ${group.sequence()} of track chat: ${frame.decodeToString()}")
    }
}

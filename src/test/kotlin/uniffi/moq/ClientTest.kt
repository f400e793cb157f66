/*
 * Runs a real client against a local server that uses a freshly generated certificate. The server
 * listens on a loopback port chosen at bind time, and the URL is built from that port before each
 * test. The connect helper runs client.connect concurrently with server.accept, so every test can
 * choose how the server answers. The tests cover TLS trust settings, cancellation and the rule
 * that a request is answered once.
 */
package uniffi.moq

import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.yield

class ClientTest {
    private val cert = TestCert("server")
    private val server = MoqServer().apply {
        // Port 0 lets the system pick a free port, which listen reports back.
        setBind("127.0.0.1:0")
        setTlsCert(listOf(cert.cert))
        setTlsKey(listOf(cert.key))
    }
    private val client = MoqClient()
    private lateinit var url: String

    @BeforeTest
    fun listen() = test { url = "https://localhost:${server.listen().substringAfter(':')}/room" }

    @AfterTest
    fun close() {
        client.close()
        server.close()
    }

    /** Connects while the server accepts the request and answers it. */
    private suspend fun connect(answer: suspend (MoqRequest) -> Unit): MoqSession? = coroutineScope {
        val session = async { client.connect(url) }
        answer(server.accept()!!)
        session.await()
    }

    @Test
    fun `connect needs a URL, a server there and a trusted certificate`() = test {
        // Without a scheme the address is refused as a URL before any connection is tried.
        assertFailsWith<MoqException.Url> { client.connect("localhost:4443") }
        assertFailsWith<MoqException.Connect> { client.connect("https://127.0.0.1:1/room") }
        client.setTlsFingerprints(listOf("00".repeat(32)))
        assertFailsWith<MoqException.Connect> { client.connect(url) }
        // A root from an unrelated certificate is not trusted. Only the server's own certificate
        // as a root, or its SHA-256 fingerprint, lets the connection through.
        client.setTlsRoots(listOf(TestCert("other").cert))
        assertFailsWith<MoqException.Connect> { client.connect(url) }
        client.setTlsRoots(listOf(cert.cert))
        assertNotNull(connect { it.ok() })
        client.setTlsRoots(listOf())
        client.setTlsFingerprints(listOf(cert.fingerprint))
        assertNotNull(connect { it.ok() })
        client.setTlsFingerprints(listOf())
        client.setTlsDisableVerify(true)
        client.setPublish(MoqOriginProducer())
        client.setBind("[::]:0")
        // Unlike the server's setBind, the client's setBind rejects a hostname here. The earlier
        // [::]:0 setting stays in effect.
        assertFailsWith<MoqException.Bind> { client.setBind("localhost:0") }
        assertNotNull(connect { it.ok() })
    }

    @Test
    fun `connect gives null when the server is cancelled before it answers`() = test {
        client.setTlsDisableVerify(true)
        // Cancelling the server while the request is pending makes connect return null instead of
        // throwing.
        assertNull(connect { server.cancel() })
    }

    @Test
    fun `a cancelled client fails its current and later connects`() = test {
        client.setTlsDisableVerify(true)
        val waiting = async { runCatching { client.connect(url) } }
        yield()
        // yield lets connect start before the cancel. The pending call and every later one fail
        // with Cancelled.
        client.cancel()
        assertIs<MoqException.Cancelled>(waiting.await().exceptionOrNull())
        assertFailsWith<MoqException.Cancelled> { client.connect(url) }
    }

    @Test
    fun `a request is answered once`() = test {
        client.setTlsDisableVerify(true)
        connect { request ->
            assertEquals(url, request.url())
            assertEquals("https", request.transport())
            request.setPublish(MoqOriginProducer())
            request.setConsume(null)
            request.ok()
            assertFailsWith<MoqException.AlreadyResponded> { request.close(500u) }
        }
        // The status passed to close picks the client's error: 401 gives Unauthorized, 403 gives
        // Forbidden, and 500 gives a plain Connect error.
        assertFailsWith<MoqException.Unauthorized> { connect { it.close(401u) } }
        assertFailsWith<MoqException.Forbidden> { connect { it.close(403u) } }
        assertFailsWith<MoqException.Connect> { connect { it.close(500u) } }
        connect { request ->
            request.cancel()
            assertFailsWith<MoqException.Cancelled> { request.ok() }
            assertFailsWith<MoqException.Cancelled> { request.close(401u) }
        }
    }
}

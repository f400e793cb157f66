/*
 * Holds the helpers shared by all three test classes and the server tests. test runs each body
 * under a time limit. TestCert writes a throwaway certificate and key with openssl and computes
 * the certificate's fingerprint. The server tests cover bind address parsing, listening only once,
 * loading the certificate and key, the order of the fingerprints, and cancelling accept.
 */
package uniffi.moq

import java.io.File
import java.net.BindException
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield

/** Runs a test's coroutines; one that waits for a wake-up that never comes fails instead of hanging. */
fun test(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(20_000) { block() } }

/** A self-signed certificate for localhost and 127.0.0.1, with its key, made by the openssl command. */
class TestCert(name: String) {
    /**
     * Each instance gets its own temporary directory, so two certificates in one test never
     * overwrite each other.
     */
    val dir = createTempDirectory("moq-test").toFile()
    val cert = File(dir, "$name.pem").path
    val key = File(dir, "$name.key").path

    init {
        val openssl = ProcessBuilder("openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1",
            "-nodes", "-keyout", key, "-out", cert, "-days", "2", "-subj", "/CN=localhost",
            "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1").redirectErrorStream(true).start()
        // Draining the merged output keeps openssl from blocking on a full pipe before waitFor
        // returns.
        openssl.inputStream.readAllBytes()
        check(openssl.waitFor() == 0) { "openssl failed" }
    }

    /**
     * Recomputed on each read as the SHA-256 of the DER-encoded certificate in lowercase hex,
     * always 64 characters. This is the form certFingerprints returns and setTlsFingerprints
     * accepts.
     */
    val fingerprint: String
        get() = MessageDigest.getInstance("SHA-256")
            .digest(File(cert).inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it).encoded })
            .joinToString("") { "%02x".format(it) }
}

class ServerTest {
    private val server = MoqServer().apply { setBind("127.0.0.1:0") }

    @AfterTest
    fun close() = server.close()

    @Test
    fun `the bind address is host and port`() {
        // A bracketed IPv6 address or a hostname with a port is accepted. A missing port, an
        // unbracketed IPv6 address, a missing colon, a port above 65535 and an empty port are all
        // refused.
        server.setBind("[::1]:4443")
        server.setBind("localhost:4443")
        for (bad in listOf("127.0.0.1", "::1:443", "[::1]443", "127.0.0.1:99999", "127.0.0.1:")) {
            assertFailsWith<MoqException.Bind>(bad) { server.setBind(bad) }
        }
    }

    @Test
    fun `listen binds a UDP socket, once`() = test {
        server.setTlsGenerate(listOf("localhost"))
        val address = server.listen()
        assertTrue(address.startsWith("127.0.0.1:"), address)
        // Binding a UDP socket to the reported port fails, which shows the server holds that port.
        assertFailsWith<BindException> { DatagramSocket(address.substringAfter(':').toInt(), InetAddress.getByName("127.0.0.1")) }
        assertFailsWith<MoqException.Bind> { server.listen() }
    }

    @Test
    fun `listen needs a readable certificate with its key`() = test {
        val cert = TestCert("a")
        val other = TestCert("b")
        // With no certificate configured, listen fails. A missing certificate file or a key from
        // another certificate also fails, and only the matching pair succeeds.
        assertFailsWith<MoqException.Bind> { server.listen() }
        server.setTlsCert(listOf(File(cert.dir, "missing.pem").path))
        server.setTlsKey(listOf(cert.key))
        assertFailsWith<MoqException.Bind> { server.listen() }
        server.setTlsCert(listOf(cert.cert))
        server.setTlsKey(listOf(other.key))
        assertFailsWith<MoqException.Bind> { server.listen() }
        server.setTlsKey(listOf(cert.key))
        server.listen()
    }

    @Test
    fun `fingerprints are the SHA-256 of each certificate`() = test {
        val cert = TestCert("a")
        assertFailsWith<MoqException.Bind> { server.certFingerprints() }
        server.setTlsCert(listOf(cert.cert))
        server.setTlsKey(listOf(cert.key))
        // Certificates from files come before generated ones, so the file certificate's
        // fingerprint is first. The generated one can only be checked for its form.
        server.setTlsGenerate(listOf("localhost", "127.0.0.1"))
        server.listen()
        val fingerprints = server.certFingerprints()
        assertEquals(2, fingerprints.size)
        assertEquals(cert.fingerprint, fingerprints[0])
        assertTrue(fingerprints[1].matches(Regex("[0-9a-f]{64}")))
    }

    @Test
    fun `accept waits for a request until the server is cancelled`() = test {
        // accept needs a server that is listening. After cancel, a waiting accept and any later
        // accept or listen throw Cancelled.
        assertFailsWith<MoqException.Bind> { server.accept() }
        server.setTlsGenerate(listOf("localhost"))
        server.listen()
        val waiting = async { runCatching { server.accept() } }
        yield()
        server.cancel()
        assertIs<MoqException.Cancelled>(waiting.await().exceptionOrNull())
        assertFailsWith<MoqException.Cancelled> { server.accept() }
        assertFailsWith<MoqException.Cancelled> { server.listen() }
    }
}

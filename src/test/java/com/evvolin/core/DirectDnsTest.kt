/*
 * Tests DirectDns, which answers a raw DNS query through a primary resolver over UDP, retries over
 * TCP when the answer is truncated, and falls back to DNS-over-HTTPS when the primary stays
 * silent, reporting failures and fallbacks as string maps. A local LocalDns server acts as the
 * primary and a MockWebServer over TLS acts as the DoH endpoint; the DoH host is localhost, so
 * DirectDns must first resolve it through the primary. The second part checks ApiDnsFallback,
 * which tries a system Dns first and only on UnknownHostException builds a DirectDns for the given
 * DoH URLs. The helpers name() and answer() parse and build DNS messages by hand for these
 * servers.
 */
package com.evvolin.core

import com.evvolin.stub.ApiServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.UnknownHostException
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import javax.net.SocketFactory
import kotlin.concurrent.thread
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DirectDnsTest {
    // Constructed first: it makes this JVM trust ApiServer.handshake for localhost.
    private val trust = ApiServer(Base64.getEncoder().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes)))

    // DoH at https://localhost, with addresses for site.example only.
    private val doh = MockWebServer().apply {
        // Serves TLS with the certificate from ApiServer.handshake, which the trust field makes
        // this JVM accept for localhost.
        useHttps(ApiServer.handshake.sslSocketFactory(), false)
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The request body is the raw DNS query; the response echoes it with answer
                // records added, as DoH with application/dns-message expects.
                val query = request.body.readByteArray()
                val addresses = if (name(query) == "site.example") listOf("10.0.0.3", "fd00::3") else emptyList()
                return MockResponse().setHeader("Content-Type", "application/dns-message").setBody(Buffer().write(answer(query, addresses)))
            }
        }
        start()
    }
    private val dohUrl = "https://localhost:${doh.port}/dns-query"

    // A primary that only answers the DoH bootstrap of localhost and stays silent otherwise.
    private val bootstrapOnly = LocalDns { query, _ -> if (name(query) == "localhost") answer(query, listOf("127.0.0.1")) else null }
    private val reports: MutableList<Map<String, String>> = Collections.synchronizedList(arrayListOf())

    @After
    fun tearDown() {
        // Closes the primary, the DoH server and the ApiServer after every test so their ports are
        // released.
        bootstrapOnly.close(); doh.shutdown(); trust.close()
    }

    private fun directDns(primary: LocalDns) =
        DirectDns(listOf(dohUrl), SocketFactory.getDefault(), ::DatagramSocket, { reports += it }, primary.address, OkHttpClient.Builder())

    /**
     * Overwrites the first two bytes, the DNS message id, so tests can check the answer keeps the
     * caller's id, e.g. 0x1234 gives bytes 0x12 and 0x34.
     */
    private fun query(host: String, id: Int) = DirectDns.addressQuery(host, 1).also { it[0] = (id shr 8).toByte(); it[1] = id.toByte() }

    private fun ip(value: String) = InetAddress.getByName(value)

    @Test
    fun primaryAnswersOverUdpAndRetriesTruncatedAnswersOverTcp() {
        LocalDns { query, tcp ->
            when {
                tcp -> answer(query, listOf("10.0.0.2"))
                name(query) == "big.example" -> answer(query, truncated = true)
                else -> answer(query, listOf("10.0.0.1"))
            }
        }.use { primary ->
            val dns = directDns(primary)
            val small = dns.exchange(query("site.example", 0x1234), "node.example") {}
            assertEquals(listOf(0x12.toByte(), 0x34.toByte()), small.take(2))
            assertEquals(listOf(ip("10.0.0.1")), DirectDns.readAddresses(small, 1))

            // The truncated UDP answer must be retried over TCP and the caller's id 0xbeef must
            // still lead the returned message.
            val big = dns.exchange(query("big.example", 0xbeef), "node.example") {}
            assertEquals(listOf(0xbe.toByte(), 0xef.toByte()), big.take(2))
            assertEquals(listOf(ip("10.0.0.2")), DirectDns.readAddresses(big, 1))
            // The primary saw the queries in this order; a success through the primary files no
            // report.
            assertEquals(listOf("udp site.example", "udp big.example", "tcp big.example"), primary.seen)
            assertEquals(emptyList<Map<String, String>>(), reports)
        }
    }

    @Test
    fun silentPrimaryFallsBackToDoh() {
        // The primary ignores site.example, so the UDP query times out and the answer comes from
        // DoH with the caller's id 0x0102 restored.
        val response = directDns(bootstrapOnly).exchange(query("site.example", 0x0102), "site.example") {}
        assertEquals(listOf(1.toByte(), 2.toByte()), response.take(2))
        assertEquals(listOf(ip("10.0.0.3")), DirectDns.readAddresses(response, 1))
        // Destructuring needs at least two reports; the size check below makes it exactly two, the
        // UDP timeout and then the DoH success.
        val (failed, fallback) = reports
        assertEquals(
            listOf("node", "127.0.0.1:${bootstrapOnly.address.port}", "udp", "dns_query", "receive", "timeout", "failed"),
            listOf("scope", "resolver", "socket_transport", "stage", "query_phase", "cause", "outcome").map(failed::get),
        )
        // answers is "1" for the same reason: the DoH reply to this A query carries one record,
        // and rcode 0 comes from the flags answer() sets.
        assertEquals(
            listOf("node", "localhost:${doh.port}", "https", "200", "0", "1", "fallback_success"),
            listOf("scope", "resolver", "socket_transport", "http_status", "rcode", "answers", "outcome").map(fallback::get),
        )
        assertEquals(2, reports.size)
        // DirectDns had to resolve the DoH host localhost through the primary before it could
        // reach DoH.
        assertTrue("udp localhost" in bootstrapOnly.seen)
    }

    @Test
    fun lookupHttpsReturnsDohAddresses() {
        val dns = directDns(bootstrapOnly)
        assertEquals(listOf(ip("10.0.0.3"), ip("fd00::3")), dns.lookupHttps("site.example", "website"))
        // DoH answers none.example with no records, which lookupHttps turns into
        // UnknownHostException.
        assertThrows(UnknownHostException::class.java) { dns.lookupHttps("none.example", "website") }
        // The primary only bootstraps the DoH host; the looked-up names go to DoH alone.
        assertEquals(setOf("udp localhost"), bootstrapOnly.seen.toSet())
    }

    /**
     * Each list the resolver factory was given, one entry per DirectDns the fallback built.
     */
    private val resolvers: MutableList<List<String>> = Collections.synchronizedList(arrayListOf())
    private val apiReports: MutableList<Map<String, String>> = Collections.synchronizedList(arrayListOf())

    private fun apiDns(system: (String) -> List<InetAddress>) =
        ApiDnsFallback(object : Dns { override fun lookup(hostname: String) = system(hostname) }, 2_000, { servers -> resolvers += servers; directDns(bootstrapOnly) }, { apiReports += it })
            .dns("api", listOf(dohUrl), DirectDns.Cancellation())

    @Test
    fun apiLookupUsesSystemAnswerAndFallsBackToDohOnUnknownHost() {
        // The system resolver knows only system.example; any other host throws
        // UnknownHostException, the case that sends the lookup to DoH.
        val dns = apiDns { host -> if (host == "system.example") listOf(ip("10.9.9.9")) else throw UnknownHostException(host) }
        assertEquals(listOf(ip("10.9.9.9")), dns.lookup("system.example"))
        assertEquals(listOf(ip("10.0.0.3"), ip("fd00::3")), dns.lookup("site.example"))
        val event = mapOf("scope" to "api", "resolver" to "system", "stage" to "dns_query")
        assertEquals(
            listOf(
                event + mapOf("host" to "system.example", "outcome" to "success"),
                event + mapOf("host" to "site.example", "outcome" to "failed", "cause" to "unknown_host"),
            ),
            apiReports,
        )
        // Only the site.example lookup needed DoH, so the factory ran once, with the URL list
        // passed to dns().
        assertEquals(listOf(listOf(dohUrl)), resolvers)
    }

    @Test
    fun apiLookupThrowsOtherSystemErrorsWithoutFallback() {
        val denied = SecurityException("denied")
        // An error other than UnknownHostException is rethrown wrapped in an IOException whose
        // cause is the same object; no resolver is built and nothing is reported.
        val error = assertThrows(IOException::class.java) { apiDns { throw denied }.lookup("site.example") }
        assertSame(denied, error.cause)
        assertEquals(emptyList<List<String>>(), resolvers)
        assertEquals(emptyList<Map<String, String>>(), apiReports)
    }
}

/** The question name of a DNS message. */
private fun name(message: ByteArray): String =
    generateSequence(12) { it + message[it] + 1 }.takeWhile { message[it] > 0 }
        .joinToString(".") { String(message, it + 1, message[it].toInt(), Charsets.US_ASCII) }

/** A response to [query] (a single question, nothing after it) carrying the [addresses] of its type. */
private fun answer(query: ByteArray, addresses: List<String> = emptyList(), truncated: Boolean = false): ByteArray {
    // The question ends with a 2-byte type and a 2-byte class, so size-3 is the low byte of the
    // type, which fits in one byte for both type 1 and type 28.
    val type = query[query.size - 3].toInt()
    val records = addresses.map { InetAddress.getByName(it).address }.filter { it.size == if (type == 28) 16 else 4 }
    val out = ByteArrayOutputStream().apply { write(query) }
    // Each record points back to the question name at offset 12, then carries the type, class 1, a
    // TTL of 60 seconds and the address length.
    records.forEach { out.write(byteArrayOf(0xc0.toByte(), 12, 0, type.toByte(), 0, 1, 0, 0, 0, 60, 0, it.size.toByte()) + it) }
    return out.toByteArray().also {
        // Sets the response bit in the flags, with the truncation bit too when truncated, and
        // writes the answer count into the low byte of the header's answer-count field; counts
        // above 255 are not supported.
        it[2] = (if (truncated) 0x83 else 0x81).toByte(); it[3] = 0x80.toByte(); it[7] = records.size.toByte()
    }
}

/** A DNS server on 127.0.0.1 serving UDP and TCP on one port; a null [reply] leaves a query unanswered. */
private class LocalDns(private val reply: (query: ByteArray, tcp: Boolean) -> ByteArray?) : Closeable {
    /** "udp name" or "tcp name" for each query received. */
    val seen: MutableList<String> = Collections.synchronizedList(arrayListOf())
    private val udp = DatagramSocket(InetSocketAddress("127.0.0.1", 0))
    /**
     * TCP listens on the port UDP was given, so the single address serves both transports.
     */
    private val tcp = ServerSocket(udp.localPort, 8, InetAddress.getByName("127.0.0.1"))
    val address = InetSocketAddress("127.0.0.1", udp.localPort)

    init {
        thread(isDaemon = true) {
            // runCatching swallows the exception that close() causes in receive, and any failure
            // in one exchange, so the loop only ends once the socket is closed.
            while (!udp.isClosed) runCatching {
                // A 512-byte buffer; longer datagrams are cut to this size.
                val packet = DatagramPacket(ByteArray(512), 512).also(udp::receive)
                val query = packet.data.copyOf(packet.length).also { seen += "udp ${name(it)}" }
                reply(query, false)?.let { udp.send(DatagramPacket(it, it.size, packet.socketAddress)) }
            }
        }
        thread(isDaemon = true) {
            while (!tcp.isClosed) runCatching {
                tcp.accept().use { socket ->
                    val input = DataInputStream(socket.getInputStream())
                    // DNS over TCP prefixes each message with its 2-byte length; one query is read
                    // and answered per connection.
                    val query = ByteArray(input.readUnsignedShort()).also(input::readFully).also { seen += "tcp ${name(it)}" }
                    reply(query, true)?.let { DataOutputStream(socket.getOutputStream()).run { writeShort(it.size); write(it); flush() } }
                }
            }
        }
    }

    override fun close() {
        udp.close(); tcp.close()
    }
}

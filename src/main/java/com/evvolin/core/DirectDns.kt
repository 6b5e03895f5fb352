/*
 * Resolves raw DNS queries outside the system resolver. Each query goes first to one primary
 * resolver over UDP, and is asked again over TCP when the UDP answer is truncated. If that fails,
 * it goes to each DNS-over-HTTPS URL in turn. Every try is tracked by an Attempt that records
 * stage, transport and query phase, and its outcome is passed to report as a string map. A shared
 * Cancellation lets the caller close whichever socket or HTTP call is running. A socket setup
 * failure at the BIND stage skips the remaining resolvers, and the public exchange can then hand
 * the query to a second DirectDns.
 */
package com.evvolin.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import okhttp3.Call
import okhttp3.Connection
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Primary is the UDP/TCP resolver, backups become the DoH URL list, and systemErrorFields adds
 * extra report fields for any error.
 */
class DirectDns(
    backups: List<String>,
    private val socketFactory: SocketFactory,
    private val openUdp: () -> DatagramSocket,
    private val report: (Map<String, String>) -> Unit,
    private val primary: InetSocketAddress,
    clientBuilder: OkHttpClient.Builder,
    private val systemErrorFields: (Throwable) -> Map<String, String> = { emptyMap() },
) {
    // Uses a fixed primary resolver on port 53 and a fresh OkHttpClient.Builder.
    constructor(
        backups: List<String>,
        socketFactory: SocketFactory,
        openUdp: () -> DatagramSocket,
        report: (Map<String, String>) -> Unit,
    ) : this(backups, socketFactory, openUdp, report, InetSocketAddress("223.5.5.5", 53), OkHttpClient.Builder())

    // Same defaults as above, with a custom systemErrorFields mapper.
    constructor(
        backups: List<String>,
        socketFactory: SocketFactory,
        openUdp: () -> DatagramSocket,
        report: (Map<String, String>) -> Unit,
        systemErrorFields: (Throwable) -> Map<String, String>,
    ) : this(backups, socketFactory, openUdp, report, InetSocketAddress("223.5.5.5", 53), OkHttpClient.Builder(), systemErrorFields)

    // The labels name, in report maps, which socket setup step failed.
    enum class SocketStage(val label: String) {
        CREATE("socket_create"),
        BIND("network_bind"),
        PROTECT("socket_protect"),
        PROBE_BIND("vpn_local_bind"),
    }

    // Carries the setup stage that failed and an errno when known; fields() copies both into
    // reports.
    class SocketSetupFailure(val stage: SocketStage, cause: Throwable, val errno: Int? = null) :
        IOException("DNS socket setup failed", cause) {
        companion object {
            /**
             * Walks the cause chain from error itself, at most eight links deep, so a failure
             * wrapped by OkHttp or by an UnknownHostException is still found.
             */
            fun find(error: Throwable): SocketSetupFailure? =
                generateSequence(error) { it.cause }.take(8)
                    .filterIsInstance<SocketSetupFailure>().firstOrNull()
        }
    }

    // Backup entries that fail to normalize or parse are dropped, and exchangeFallback tries the
    // rest in this order.
    private val urls = normalizeDnsBackup(backups).map { it.toHttpUrl() }
    private val random = SecureRandom()
    // DoH client whose resolver host names go through bootstrap, not the system resolver.
    // Redirects and connection retries are off so one URL makes one request, with 1200 ms to
    // connect and 1800 ms per call. Every request must carry an Attempt tag, because the listener
    // factory returns that tag and fails when it is missing.
    private val http = clientBuilder
        .socketFactory(socketFactory)
        .proxy(Proxy.NO_PROXY)
        .dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> = bootstrap(hostname)
        })
        .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
        .connectTimeout(1200, TimeUnit.MILLISECONDS)
        .callTimeout(1800, TimeUnit.MILLISECONDS)
        .eventListenerFactory { checkNotNull(it.request().tag(Attempt::class.java)) }
        .build()

    // Same as the full form, but with no binding fallback.
    fun exchange(query: ByteArray, nodeHost: String, onCancel: (() -> Unit) -> Unit): ByteArray =
        exchange(query, nodeHost, null, { _, _ -> }, onCancel)

    // Labels the query "node" when its question name matches nodeHost, ignoring case and a
    // trailing dot, and "website" otherwise, then tries this instance first. Only a BIND-stage
    // setup failure with a fallback given reruns the query on bindingFallback, sharing the same
    // Cancellation. onBindingFallback then gets the scope with "started", and afterwards "success"
    // or "failed".
    fun exchange(
        query: ByteArray,
        nodeHost: String,
        bindingFallback: DirectDns?,
        onBindingFallback: (String, String) -> Unit,
        onCancel: (() -> Unit) -> Unit,
    ): ByteArray {
        // Hands the caller a cancel function before any network work starts.
        val cancellation = Cancellation().also { onCancel(it::cancel) }
        val scope = if (readQuestion(query).name.equals(nodeHost.trimEnd('.'), true)) "node" else "website"
        try {
            return exchange(query, scope, cancellation)
        } catch (failure: SocketSetupFailure) {
            if (failure.stage != SocketStage.BIND || bindingFallback == null) throw failure
            // A query that is already canceled must not start the fallback.
            cancellation.checkActive()
            onBindingFallback(scope, "started")
            return try {
                bindingFallback.exchange(query, scope, cancellation).also {
                    onBindingFallback(scope, "success")
                }
            } catch (error: IOException) {
                // When canceled, an InterruptedIOException is thrown here instead of reporting
                // "failed".
                cancellation.checkActive()
                onBindingFallback(scope, "failed")
                throw error
            }
        }
    }

    // Tries the primary resolver first. Any IOException other than a BIND setup failure is
    // reported and falls through to the DoH list.
    private fun exchange(query: ByteArray, scope: String, cancellation: Cancellation): ByteArray {
        cancellation.checkActive()
        val attempt = Attempt(scope, "${primary.hostString}:${primary.port}", "socket_create", "udp")
        try {
            return exchangePrimary(query, cancellation::use, attempt)
        } catch (error: IOException) {
            cancellation.checkActive()
            report(attempt.fields("failed", error))
            // BIND failures are rethrown so the public exchange can switch to bindingFallback
            // instead of trying DoH on this instance.
            SocketSetupFailure.find(error)?.takeIf { it.stage == SocketStage.BIND }?.let { throw it }
        }
        return exchangeFallback(query, scope, cancellation)
    }

    // Uses a fresh Cancellation that nobody else holds, so this lookup cannot be canceled from
    // outside.
    fun lookupHttps(host: String, scope: String): List<InetAddress> =
        lookupHttps(host, scope, Cancellation())

    // Asks only the DoH resolvers, for type 1 (A) and then type 28 (AAAA). A failed type adds
    // nothing unless the lookup was canceled. Example: if AAAA fails and A returns two addresses,
    // those two are returned; if both come back empty, UnknownHostException is thrown.
    internal fun lookupHttps(host: String, scope: String, cancellation: Cancellation): List<InetAddress> =
        listOf(1, 28).flatMap { type ->
            cancellation.checkActive()
            try {
                readAddresses(exchangeFallback(addressQuery(host, type), scope, cancellation), type)
            } catch (error: IOException) {
                cancellation.checkActive()
                emptyList()
            }
        }.distinct().ifEmpty { throw UnknownHostException("DoH returned no addresses") }

    // Tries each normalized URL in order and returns the first validated answer.
    private fun exchangeFallback(query: ByteArray, scope: String, cancellation: Cancellation): ByteArray {
        for (url in urls) {
            val attempt = Attempt(scope, "${url.host}:${url.port}", "socket_create", "https")
            try {
                return exchangeHttps(url, query, attempt, cancellation::use).also {
                    // rcode is the low four bits of the flags word, and answers is the answer
                    // count at offset 6.
                    report(attempt.fields("fallback_success") + mapOf("rcode" to (u16(it, 2) and 0xf).toString(), "answers" to u16(it, 6).toString()))
                }
            } catch (error: IOException) {
                cancellation.checkActive()
                report(attempt.fields("failed", error))
                SocketSetupFailure.find(error)?.takeIf { it.stage == SocketStage.BIND }?.let { throw it }
            }
        }
        // Reached when urls is empty or every URL failed.
        throw IOException("Direct DNS resolvers unavailable")
    }

    // One per resolver try. As an OkHttp EventListener it follows the call's progress, and
    // exchangePrimary sets the same fields by hand.
    private inner class Attempt(
        private val scope: String,
        private val resolver: String,
        initialStage: String,
        initialTransport: String,
    ) : EventListener() {
        @Volatile var stage = initialStage
        @Volatile var queryPhase: String? = null
        @Volatile var transport = initialTransport
        var httpStatus: Int? = null
        /**
         * Start time for elapsed_ms.
         */
        private val started = System.nanoTime()

        override fun dnsStart(call: Call, domainName: String) {
            stage = "resolver_host_dns"
        }
        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
            stage = "socket_create"
        }
        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
            stage = "tcp_connect"
        }
        override fun secureConnectStart(call: Call) {
            stage = "tls_handshake"
        }
        override fun connectionAcquired(call: Call, connection: Connection) {
            stage = "dns_query"
        }
        override fun requestHeadersStart(call: Call) {
            queryPhase = "send"
        }
        override fun requestBodyEnd(call: Call, byteCount: Long) {
            queryPhase = "wait_response"
        }

        /**
         * Builds the report map. A SocketSetupFailure anywhere in the cause chain overrides the
         * stage and adds its errno.
         */
        fun fields(outcome: String, error: IOException? = null) = buildMap {
            val failure = error?.let(SocketSetupFailure::find)
            put("scope", scope)
            put("resolver", resolver)
            put("stage", failure?.stage?.label ?: stage)
            put("socket_transport", transport)
            put("outcome", outcome)
            queryPhase?.let { put("query_phase", it) }
            httpStatus?.let { put("http_status", it.toString()) }
            put("elapsed_ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started).toString())
            failure?.errno?.let { put("errno", it.toString()) }
            // Extra system fields are added after the fixed keys and may overwrite them. The cause
            // that follows is the setup failure's cause, else the cause inside an
            // UnknownHostException, such as bootstrap's, else the error itself. Any
            // InterruptedIOException, which includes SocketTimeoutException, is written as
            // timeout.
            error?.let { putAll(systemErrorFields(it)) }
            (failure?.cause ?: if (error is UnknownHostException) error.cause ?: error else error)
                ?.let { put("cause", if (it is SocketTimeoutException || it is InterruptedIOException) "timeout" else it.javaClass.simpleName) }
        }
    }

    // Lets one cancel call reach whichever socket or call is active. use records the stop action
    // for the current step, and cancel runs it.
    internal class Cancellation {
        @Volatile private var canceled = false
        private var current: (() -> Unit)? = null

        @Synchronized
        fun use(stop: () -> Unit) {
            // Registering after cancel throws, so no new socket or call starts once the query is
            // canceled.
            checkActive()
            current = stop
        }

        @Synchronized
        fun cancel() {
            canceled = true
            // Closing the socket or canceling the call makes the blocked read fail with an
            // IOException.
            current?.invoke()
            current = null
        }

        fun checkActive() {
            if (canceled) throw InterruptedIOException("Direct DNS query canceled")
        }
    }

    // Sends the query under a random ID, so a reply to some other query cannot match, and puts the
    // caller's ID back at the end. Example: a query with ID 0x1234 goes out as, say, 0xBEEF; the
    // reply must carry 0xBEEF and is returned with bytes 0x12 0x34.
    private fun exchangePrimary(query: ByteArray, onCancel: (() -> Unit) -> Unit = {}, attempt: Attempt? = null): ByteArray {
        val request = query.copyOf()
        val id = random.nextInt(65536)
        request[0] = (id shr 8).toByte()
        request[1] = id.toByte()
        val udp = openUdp().use { socket ->
            onCancel(socket::close)
            attempt?.stage = "udp_connect"
            socket.connect(primary)
            attempt?.stage = "dns_query"
            // Each receive waits at most 800 ms.
            socket.soTimeout = 800
            attempt?.queryPhase = "send"
            socket.send(DatagramPacket(request, request.size))
            attempt?.queryPhase = "receive"
            // The buffer holds the largest UDP payload, and the answer is then cut to the received
            // length.
            val response = DatagramPacket(ByteArray(65535), 65535)
            socket.receive(response)
            attempt?.queryPhase = "validate"
            response.data.copyOf(response.length).also {
                // The TC bit is allowed here because a truncated answer triggers the TCP retry
                // below.
                validateResponse(request, it, allowTruncated = true)
            }
        }
        // A truncated UDP answer is asked again over TCP.
        val response = if ((u16(udp, 2) and 0x200) != 0) {
            attempt?.stage = "socket_create"
            attempt?.transport = "tcp"
            attempt?.queryPhase = null
            // TCP messages carry a two-byte length prefix in both directions. The same randomized
            // ID is reused, and truncation is no longer accepted.
            socketFactory.createSocket().use { socket ->
                onCancel(socket::close)
                attempt?.stage = "tcp_connect"
                // Allows 800 ms to connect.
                socket.connect(primary, 800)
                attempt?.stage = "dns_query"
                socket.soTimeout = 800
                attempt?.queryPhase = "send"
                val output = DataOutputStream(socket.getOutputStream())
                output.writeShort(request.size)
                output.write(request)
                attempt?.queryPhase = "receive"
                val input = DataInputStream(socket.getInputStream())
                val answer = ByteArray(input.readUnsignedShort())
                input.readFully(answer)
                attempt?.queryPhase = "validate"
                validateResponse(request, answer)
                answer
            }
        } else {
            udp
        }
        return response.also { it[0] = query[0]; it[1] = query[1] }
    }

    // Posts the query as application/dns-message with its ID zeroed, then puts the caller's ID
    // back on the answer.
    private fun exchangeHttps(url: HttpUrl, query: ByteArray, attempt: Attempt, onCancel: (() -> Unit) -> Unit): ByteArray {
        val request = query.copyOf().also { it[0] = 0; it[1] = 0 }
        val call = http.newCall(
            Request.Builder().url(url).header("Accept", DNS_MESSAGE.toString())
                .post(request.toRequestBody(DNS_MESSAGE)).tag(Attempt::class.java, attempt).build(),
        )
        onCancel(call::cancel)
        return call.execute().use { response ->
            attempt.httpStatus = response.code
            attempt.queryPhase = "http_response"
            val body = response.body
            val type = body?.contentType()
            // Requires a 2xx status, a body, and a media type equal to application/dns-message,
            // ignoring parameters.
            if (!response.isSuccessful || body == null || type?.type != DNS_MESSAGE.type || type.subtype != DNS_MESSAGE.subtype) {
                throw IOException("Invalid DoH HTTP response")
            }
            attempt.queryPhase = "receive"
            val source = body.source()
            // request returns true once 65,536 bytes are buffered, so accepted answers are at most
            // 65,535 bytes.
            if (source.request(65_536)) throw IOException("Oversized DoH response")
            val answer = source.readByteArray()
            attempt.queryPhase = "validate"
            answer.also { validateResponse(request, it) }
        }.also { it[0] = query[0]; it[1] = query[1] }
    }

    private fun bootstrap(host: String): List<InetAddress> {
        val octets = host.split('.').mapNotNull { it.toIntOrNull()?.takeIf { value -> value in 0..255 } }
        if (octets.size == 4 && host.count { it == '.' } == 3) {
            return listOf(InetAddress.getByAddress(octets.map(Int::toByte).toByteArray()))
        }
        if (':' in host) return listOf(InetAddress.getByName(host))
        return try {
            // No Attempt or Cancellation is passed here, so these tries are not reported, and the
            // 800 ms socket timeouts bound the wait.
            readAddresses(exchangePrimary(addressQuery(host, 1)), 1).ifEmpty { throw IOException("No bootstrap address") }
        } catch (error: IOException) {
            // Wrapped as UnknownHostException for OkHttp's Dns.lookup; fields() unwraps this
            // cause.
            throw UnknownHostException("DoH bootstrap failed").apply { initCause(error) }
        }
    }

    // end is the offset just past the question's type and class.
    private data class Question(val name: String, val type: Int, val dnsClass: Int, val end: Int)

    companion object {
        private val DNS_MESSAGE = "application/dns-message".toMediaType()

        /**
         * Builds a one-question query with ID 0 and the recursion-desired bit set. It rejects
         * names over 254 characters and names with any empty, long or non-printable label.
         * Example: "a.bc" gives 12 header bytes, then 1 a 2 b c, the zero terminator at 17, type
         * at 19 and class 1 at 21, for 22 bytes in all.
         */
        internal fun addressQuery(host: String, type: Int): ByteArray {
            val labels = host.trimEnd('.').split('.')
            if (host.length > 254 || !labels.all { it.length in 1..63 && it.all { c -> c.code in 33..126 } }) {
                throw UnknownHostException("Invalid DNS hostname")
            }
            val query = ByteArray(17 + labels.sumOf { it.length + 1 })
            query[2] = 1
            query[5] = 1
            var o = 12
            labels.forEach {
                query[o++] = it.length.toByte()
                it.toByteArray(Charsets.US_ASCII).copyInto(query, o)
                o += it.length
            }
            // Type and class are written as their low bytes; the high bytes stay zero.
            query[o + 2] = type.toByte(); query[o + 4] = 1
            return query
        }

        /**
         * Reads every answer record after the question and keeps those whose type matches, whose
         * class is 1, and whose data is 4 bytes for type 1 or 16 otherwise. Reads past the array
         * end become an IOException.
         */
        internal fun readAddresses(response: ByteArray, type: Int): List<InetAddress> = try {
            val question = readQuestion(response)
            var o = question.end
            val result = arrayListOf<InetAddress>()
            repeat(u16(response, 6)) {
                // Skips the owner name: labels until a zero byte, or a two-byte compression
                // pointer, which ends the name.
                do {
                    val length = response[o++].toInt() and 0xff
                    when {
                        length == 0 -> break
                        length >= 0xc0 -> { o++; break }
                        length > 63 -> throw IOException("Invalid DNS answer name")
                        else -> o += length
                    }
                } while (true)
                // After the name come type, class, a four-byte TTL and the data length, so the
                // data starts 10 bytes in.
                val length = u16(response, o + 8); val data = o + 10; o = data + length
                if (o > response.size) throw IOException("Truncated DNS answer")
                if (u16(response, o - length - 10) == type && u16(response, o - length - 8) == 1 && length == if (type == 1) 4 else 16) {
                    result += InetAddress.getByAddress(response.copyOfRange(data, o))
                }
            }
            result
        } catch (error: IndexOutOfBoundsException) {
            throw IOException("Malformed DNS response", error)
        }

        /**
         * Reads a big-endian unsigned 16-bit value.
         */
        private fun u16(bytes: ByteArray, offset: Int) = ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)

        /**
         * Parses only uncompressed question names, decoding each label byte for byte as
         * ISO-8859-1. It requires at least 17 bytes and exactly one question.
         */
        private fun readQuestion(message: ByteArray): Question {
            if (message.size < 17 || u16(message, 4) != 1) throw IOException("Invalid DNS question count")
            val labels = arrayListOf<String>()
            var offset = 12
            while (offset < message.size) {
                val length = message[offset++].toInt() and 0xff
                if (length == 0) break
                // Keeps each label inside the message and within its first 267 bytes.
                if (length !in 1..63 || offset + length > minOf(message.size, 267)) throw IOException("Invalid DNS question")
                labels += String(message, offset, length, Charsets.ISO_8859_1); offset += length
            }
            if (offset + 4 > message.size) throw IOException("Invalid DNS question")
            return Question(labels.joinToString("."), u16(message, offset), u16(message, offset + 2), offset + 4)
        }

        /**
         * Accepts a reply only if its ID matches, its response bit is set, it is truncated only
         * when allowed, its rcode is 0 or 3, and its question repeats the query's type, class and
         * name, ignoring case. An rcode of 3 still passes, so readAddresses returns an empty list
         * for it rather than throwing.
         */
        internal fun validateResponse(query: ByteArray, response: ByteArray, allowTruncated: Boolean = false) {
            val requested = readQuestion(query)
            val answered = readQuestion(response)
            val flags = u16(response, 2)
            if (u16(response, 0) != u16(query, 0) || flags and 0x8000 == 0 ||
                (!allowTruncated && flags and 0x0200 != 0) ||
                flags and 0xf !in setOf(0, 3) ||
                requested.type != answered.type ||
                requested.dnsClass != answered.dnsClass ||
                !requested.name.equals(answered.name, true)
            ) throw IOException("Unusable DNS response")
        }
    }
}

/**
 * Trims each entry, passes it through httpsUrl and OkHttp URL parsing, drops any that throw, and
 * removes duplicates while keeping first-seen order.
 */
public fun normalizeDnsBackup(values: List<String>): List<String> =
    values.asSequence()
        .mapNotNull { value -> runCatching { httpsUrl(value.trim()).toHttpUrl().toString() }.getOrNull() }
        .distinct()
        .toList()

package com.evvolin.android

import com.evvolin.core.DirectDns
import java.io.DataInputStream
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Loopback-only SOCKS5 proxy enforcing an exact HTTPS or Renewal endpoint allowlist. */
internal class RenewalProxy(
    backups: List<String>,
    private val shopHost: String,
    private val shopPort: Int,
    private val diagnostics: DiagnosticLog,
) : AutoCloseable {
    private val resolver = DirectDns(
        backups,
        SocketFactory.getDefault(),
        ::DatagramSocket,
        { diagnostics.record("renewal.dns_resolver", it) },
    )
    private data class Lookup(val addresses: List<InetAddress>, val expiresAt: Long)
    /**
     * Port 0 lets the system pick a free port, read back through port; the backlog is 32 pending
     * connections.
     */
    private val server = ServerSocket(0, 32, InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guarded by synchronizing on itself; holds client and remote sockets until release or close
     * removes them.
     */
    private val sockets = mutableSetOf<Socket>()
    private val slots = Semaphore(MAX_SESSIONS)
    /**
     * Keyed by the host text exactly as the client sent it.
     */
    private val cache = ConcurrentHashMap<String, Lookup>()

    val port: Int
        get() = server.localPort

    init {
        scope.launch {
            while (!server.isClosed) {
                val client = try {
                    server.accept()
                } catch (_: IOException) {
                    break
                }
                // With 20 sessions active, the client is closed at once without any SOCKS reply.
                if (!slots.tryAcquire()) {
                    client.close()
                    continue
                }
                // track throws if close ran after accept, so the slot and socket must be handed
                // back here as well.
                try {
                    track(client)
                    launch {
                        try {
                            serve(client)
                        } catch (_: IOException) {
                        } finally {
                            release(client)
                            slots.release()
                        }
                    }
                } catch (_: IOException) {
                    release(client)
                    slots.release()
                }
            }
        }
    }

    /**
     * Reply codes are SOCKS5 ones: 7 bad command, 8 bad address type, 2 not allowed, 4 host
     * unreachable, 5 connection refused.
     */
    private suspend fun serve(client: Socket) {
        client.soTimeout = NEGOTIATION_TIMEOUT_MS
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        if (input.readUnsignedByte() != 5) return
        val methods = ByteArray(input.readUnsignedByte())
        input.readFully(methods)
        // Only method 0, no authentication, is accepted; 0xff tells the client no offered method
        // fits.
        if (0.toByte() !in methods) { output.write(byteArrayOf(5, 0xff.toByte())); return }
        output.write(byteArrayOf(5, 0))
        // Expects version 5, command 1 (CONNECT) and a zero reserved byte.
        if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 1 || input.readUnsignedByte() != 0) {
            output.write(reply(7)); return
        }
        val host = when (input.readUnsignedByte()) {
            1 -> ByteArray(4).also(input::readFully).let { InetAddress.getByAddress(it).hostAddress }
            3 -> ByteArray(input.readUnsignedByte()).also(input::readFully).toString(Charsets.US_ASCII)
            4 -> ByteArray(16).also(input::readFully).let { InetAddress.getByAddress(it).hostAddress }
            else -> { output.write(reply(8)); return }
        }?.takeIf(String::isNotBlank) ?: run { output.write(reply(8)); return }
        val port = input.readUnsignedShort()
        // Any host on 443 passes; another port passes only for shopPort with shopHost matched
        // case-insensitively, so example.com:80 gets reply 2. IP literals compare as their text
        // form.
        if (port != 443 && (port != shopPort || !host.equals(shopHost, true))) {
            output.write(reply(2)); return
        }
        val remote = try {
            connect(host, port)
        } catch (_: UnknownHostException) {
            output.write(reply(4)); return
        } catch (_: IOException) {
            output.write(reply(5)); return
        }
        try {
            output.write(reply(0))
            // The 5-second limit covers only negotiation; an idle tunnel must not time out.
            client.soTimeout = 0
            // Returns only when both directions finish, after which the remote socket is closed.
            coroutineScope {
                launch { transfer(client, remote) }
                transfer(remote, client)
            }
        } finally {
            release(remote)
        }
    }

    private fun connect(host: String, port: Int): Socket {
        for (address in lookup(host)) {
            // Site-local addresses are skipped unless the requested host is the shop host.
            if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
                address.isMulticastAddress || (address.isSiteLocalAddress && !host.equals(shopHost, true))
            ) continue
            val candidate = Socket()
            try {
                track(candidate)
                // Each address gets 3 seconds; on failure the next address is tried.
                candidate.connect(InetSocketAddress(address, port), 3_000)
                return candidate
            } catch (_: IOException) {
                release(candidate)
            }
        }
        throw IOException("Renewal destination unavailable")
    }

    /**
     * compute runs per key under the map's lock, so concurrent requests for one host wait for a
     * single resolution. Errors from the fallback resolver reach serve's catch blocks.
     */
    private fun lookup(host: String): List<InetAddress> = requireNotNull(cache.compute(host) { _, existing ->
        val now = System.nanoTime()
        if (existing != null && now < existing.expiresAt) return@compute existing
        val addresses = try {
            InetAddress.getAllByName(host).toList()
        } catch (_: UnknownHostException) {
            diagnostics.record(
                "renewal.dns_resolver",
                mapOf(
                    "scope" to "renewal",
                    "resolver" to "system",
                    "stage" to "dns_query",
                    "outcome" to "failed",
                    "cause" to "unknown_host",
                ),
            )
            resolver.lookupHttps(host, "renewal")
        }
        // The entry expires 30 seconds after resolution finished, even when the address list is
        // empty.
        Lookup(addresses, System.nanoTime() + TimeUnit.SECONDS.toNanos(30))
    }).addresses

    /**
     * copyTo stops at end of stream; shutdownOutput half-closes the target so the other direction
     * keeps flowing. On error both sockets close, which ends the other direction too.
     */
    private fun transfer(source: Socket, target: Socket) = try {
        source.getInputStream().copyTo(target.getOutputStream())
        target.shutdownOutput()
    } catch (_: IOException) {
        release(source); release(target)
    }

    private fun track(socket: Socket): Boolean = synchronized(sockets) {
        if (server.isClosed) throw IOException("Renewal proxy closed")
        sockets.add(socket)
    }

    private fun release(socket: Socket) {
        synchronized(sockets) { sockets -= socket }
        runCatching { socket.close() }
    }

    /**
     * Closing the server first makes track reject new sockets before the set is emptied.
     */
    override fun close() {
        runCatching { server.close() }
        synchronized(sockets) { sockets.forEach { runCatching { it.close() } }; sockets.clear() }
        scope.cancel()
    }

    private fun reply(code: Int): ByteArray = byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0)

    private companion object {
        const val MAX_SESSIONS = 20
        const val NEGOTIATION_TIMEOUT_MS = 5_000
    }
}

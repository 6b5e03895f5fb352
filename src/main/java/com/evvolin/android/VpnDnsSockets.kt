package com.evvolin.android

import android.system.ErrnoException
import com.evvolin.core.DirectDns
import java.io.Closeable
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.net.SocketException
import javax.net.SocketFactory

/** Creates VPN-protected DNS endpoints at their declared lifecycle stage. */
internal class VpnDnsSockets(
    private val configureUdp: (DatagramSocket) -> Unit,
    private val configureTcp: (Socket) -> Unit,
    private val configurationStage: DirectDns.SocketStage,
    private val createTcp: () -> Socket = { Socket() },
) {
    // Passing null leaves the socket unbound, so configuration runs before any bind.
    fun openUdp(): DatagramSocket = open({ DatagramSocket(null) }, configureUdp)

    // Only the no-argument createSocket() works, so each TCP socket is configured before any
    // connect; the connecting overloads always throw.
    val tcpFactory: SocketFactory =
        object : SocketFactory() {
            override fun createSocket(): Socket =
                open(
                    {
                        val socket = createTcp()
                        try {
                            // Reading an option makes the socket create its file descriptor now.
                            socket.reuseAddress
                            socket
                        } catch (error: Exception) {
                            // A failing close is ignored so the original error is the one
                            // rethrown.
                            runCatching { socket.close() }
                            throw error
                        }
                    },
                    configureTcp,
                )

            override fun createSocket(host: String, port: Int): Socket = unsupported()

            override fun createSocket(host: InetAddress, port: Int): Socket = unsupported()

            override fun createSocket(
                host: String,
                port: Int,
                local: InetAddress,
                localPort: Int,
            ): Socket = unsupported()

            override fun createSocket(
                host: InetAddress,
                port: Int,
                local: InetAddress,
                localPort: Int,
            ): Socket = unsupported()

            private fun unsupported(): Nothing =
                throw SocketException("DNS socket must be configured before connecting")
        }

    // Creation failures are tagged CREATE, configuration failures with configurationStage; a
    // socket that fails configuration is closed before the error is rethrown.
    private fun <S : Closeable> open(create: () -> S, configure: (S) -> Unit): S {
        val socket = atStage(DirectDns.SocketStage.CREATE, create)
        return try {
            atStage(configurationStage) { configure(socket) }
            socket
        } catch (error: Exception) {
            runCatching { socket.close() }
            throw error
        }
    }

    // Only IOException, SecurityException and ErrnoException become SocketSetupFailure, carrying
    // the first errno within eight causes; other exceptions pass through unchanged.
    private fun <T> atStage(stage: DirectDns.SocketStage, work: () -> T): T =
        try {
            work()
        } catch (error: Exception) {
            if (
                error is IOException ||
                error is SecurityException ||
                error is ErrnoException
            ) {
                val errno =
                    generateSequence<Throwable>(error) { it.cause }
                        .take(8)
                        .filterIsInstance<ErrnoException>()
                        .firstOrNull()
                throw DirectDns.SocketSetupFailure(stage, error, errno?.errno)
            }
            throw error
        }
}

/*
 * Creates unbound UDP and TCP sockets and runs caller-supplied configuration on each one before
 * handing it out, so the configuration is in place before any connect or bind. Each socket goes
 * through two stages: creation is tagged with the CREATE stage and configuration with the stage
 * given to the constructor. An IO, security or errno failure in either stage is rethrown as a
 * SocketSetupFailure carrying that stage and any errno found. A socket whose configuration fails
 * is closed before the error propagates. androidSocketErrorFields later flattens such exception
 * chains into string fields for reporting.
 */
package com.evvolin.android

import android.system.ErrnoException
import android.system.OsConstants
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
    // A null bind address leaves the socket unbound, so configureUdp runs before any bind or send.
    fun openUdp(): DatagramSocket = open({ DatagramSocket(null) }, configureUdp)

    // Only the no-argument createSocket works; every connecting overload throws, because it would
    // connect before configureTcp could run.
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
                            // A failure while closing is discarded so the original creation error
                            // is the one rethrown.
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

    // A socket that fails configuration is closed here, so a half-configured socket never reaches
    // the caller; the rethrown error has already been wrapped by atStage.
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

    // Only IOException, SecurityException and ErrnoException are wrapped, and other exceptions
    // pass through unchanged. For example, an IOException caused by ErrnoException(EACCES) during
    // creation becomes SocketSetupFailure(CREATE, error, EACCES).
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

internal fun androidSocketErrorFields(error: Throwable): Map<String, String> {
    // The walk stops after eight throwables, so a cyclic or very deep cause chain cannot loop
    // forever.
    val chain = generateSequence(error) { it.cause }.take(8).toList()
    val typedErrno = chain.filterIsInstance<ErrnoException>().firstOrNull()
    val socketSetupFailure = chain.filterIsInstance<DirectDns.SocketSetupFailure>().firstOrNull()

    // Fallback: an errno symbol named in an exception message; only the known set is matched.
    val displayedToken =
        chain
            .firstNotNullOfOrNull { current ->
                current.message?.let { errnoToken.find(it)?.value }
            }
    // Precedence is a typed ErrnoException first, then the errno stored in a SocketSetupFailure,
    // then a symbol parsed from a message. For example, the message "connect failed: ECONNREFUSED"
    // with no typed errno yields ECONNREFUSED with source exception_symbol.
    val errno =
        typedErrno?.errno
            ?: socketSetupFailure?.errno
            ?: displayedToken?.let(knownErrnos::get)

    return buildMap {
        if (errno != null) {
            put("errno", errno.toString())
            // errno_name is added only when the platform can name the value.
            OsConstants.errnoName(errno)?.let { put("errno_name", it) }
            put(
                "errno_source",
                when {
                    typedErrno != null || socketSetupFailure?.errno != null -> "android"
                    else -> "exception_symbol"
                },
            )
        } else {
            // When no errno is found, a SocketException still marks the source as unavailable;
            // otherwise no errno fields are added.
            if (chain.any { it is SocketException }) put("errno_source", "unavailable")
        }

        when {
            // A rejected protection takes priority over a permission denial, since the when stops
            // at its first match.
            chain.any { it is VpnSocketProtectionRejected } ->
                put("system_signal", "protect_rejected")
            errno == OsConstants.EACCES ||
                errno == OsConstants.EPERM ||
                chain.any { it is SecurityException } ->
                put("system_signal", "permission_denied")
        }
    }
}

private val knownErrnos =
    mapOf(
        "EACCES" to OsConstants.EACCES,
        "EPERM" to OsConstants.EPERM,
        "ENONET" to OsConstants.ENONET,
        "ENETDOWN" to OsConstants.ENETDOWN,
        "ENETUNREACH" to OsConstants.ENETUNREACH,
        "EHOSTUNREACH" to OsConstants.EHOSTUNREACH,
        "ECONNREFUSED" to OsConstants.ECONNREFUSED,
        "ECONNRESET" to OsConstants.ECONNRESET,
        "ETIMEDOUT" to OsConstants.ETIMEDOUT,
        "EADDRNOTAVAIL" to OsConstants.EADDRNOTAVAIL,
        "EBADF" to OsConstants.EBADF,
        "EINVAL" to OsConstants.EINVAL,
        "EMFILE" to OsConstants.EMFILE,
        "ENFILE" to OsConstants.ENFILE,
        "ENOBUFS" to OsConstants.ENOBUFS,
    )

/**
 * The word boundaries keep a symbol from matching inside a longer identifier.
 */
private val errnoToken = Regex("\\b(${knownErrnos.keys.joinToString("|")})\\b")

package com.evvolin.android

import android.system.ErrnoException
import android.system.OsConstants
import com.evvolin.core.DirectDns
import java.net.SocketException

/**
 * Builds diagnostic fields from at most eight levels of the cause chain. A typed errno wins over
 * SocketSetupFailure's errno, which wins over a symbol found in a message.
 */
internal fun androidSocketErrorFields(error: Throwable): Map<String, String> {
    val chain = generateSequence(error) { it.cause }.take(8).toList()
    val typedErrno = chain.filterIsInstance<ErrnoException>().firstOrNull()
    val socketSetupFailure = chain.filterIsInstance<DirectDns.SocketSetupFailure>().firstOrNull()

    // Fallback: an errno symbol named in an exception message; only the known set is matched.
    val displayedToken =
        chain
            .firstNotNullOfOrNull { current ->
                current.message?.let { errnoToken.find(it)?.value }
            }
    val errno =
        typedErrno?.errno
            ?: socketSetupFailure?.errno
            ?: displayedToken?.let(knownErrnos::get)

    return buildMap {
        if (errno != null) {
            put("errno", errno.toString())
            OsConstants.errnoName(errno)?.let { put("errno_name", it) }
            put(
                "errno_source",
                when {
                    // errno_source tells a number the platform reported apart from one read out of
                    // message text.
                    typedErrno != null || socketSetupFailure?.errno != null -> "android"
                    else -> "exception_symbol"
                },
            )
        } else {
            // A socket error with no errno is marked so the gap is explicit.
            if (chain.any { it is SocketException }) put("errno_source", "unavailable")
        }

        when {
            // Protection rejection takes precedence over the generic permission signal.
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
 * Word boundaries stop a symbol matching inside a longer word.
 */
private val errnoToken = Regex("\\b(${knownErrnos.keys.joinToString("|")})\\b")

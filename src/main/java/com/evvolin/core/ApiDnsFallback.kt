/*
 * Builds an OkHttp Dns that first asks the system resolver on a small daemon thread pool under a
 * time limit. When that yields no answer, it falls back to DNS-over-HTTPS servers through
 * DirectDns. Each system attempt is reported through the report callback as a map of scope,
 * resolver, stage, host and outcome. A shared cancellation token is checked between steps, so a
 * canceled call stops before the next stage.
 */
package com.evvolin.core

import java.io.IOException
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import javax.net.SocketFactory

import okhttp3.Dns

class ApiDnsFallback(
    private val system: Dns,
    private val systemTimeoutMillis: Long,
    private val createResolver: (List<String>) -> DirectDns,
    private val report: (Map<String, String>) -> Unit,
) {
    /**
     * Default wiring uses the platform resolver with a 2000 ms limit and builds DirectDns from the
     * default socket factory, passing it the same report callback.
     */
    constructor(report: (Map<String, String>) -> Unit = {}) : this(
        Dns.SYSTEM,
        2_000,
        createResolver = { servers -> DirectDns(servers, SocketFactory.getDefault(), ::DatagramSocket, report) },
        report = report,
    )

    /**
     * The pool has no core threads and at most four, and idle threads end after 30 seconds. The
     * SynchronousQueue keeps no backlog, so a fifth concurrent lookup is rejected and reported as
     * "system_busy".
     */
    private val workers = ThreadPoolExecutor(0, 4, 30, TimeUnit.SECONDS, SynchronousQueue()) { task ->
        Thread(task, "api-system-dns").apply { isDaemon = true }
    }

    internal fun dns(scope: String, backups: List<String>, cancellation: DirectDns.Cancellation): Dns {
        val normalized = normalizeDnsBackup(backups)
        // For the "config" scope the built-in servers follow the caller's backups, with duplicates
        // dropped. Other scopes use the built-ins only when normalizing leaves no backups.
        val servers =
            if (scope == "config") (normalized + builtin).distinct()
            else normalized.ifEmpty { builtin }
        return object : Dns {
            // Tries the system resolver first and falls back to DNS-over-HTTPS when it fails or times out.
            override fun lookup(hostname: String): List<InetAddress> {
                // Stays "unknown_host" when the system answer is empty or the system lookup threw
                // UnknownHostException.
                var failure = "unknown_host"
                cancellation.checkActive()
                val event = mapOf("scope" to scope, "resolver" to "system", "stage" to "dns_query", "host" to hostname)
                try {
                    val task = workers.submit(Callable { system.lookup(hostname) })
                    try {
                        cancellation.use { task.cancel(true) }
                        val answers = task.get(systemTimeoutMillis, TimeUnit.MILLISECONDS)
                        cancellation.checkActive()
                        if (answers.isNotEmpty()) {
                            report(event + ("outcome" to "success"))
                            return answers
                        }
                    } finally {
                        // Runs on every exit path, so a timed-out or abandoned system lookup is
                        // canceled and its result is never used.
                        task.cancel(true)
                    }
                } catch (e: TimeoutException) {
                    failure = "timeout"
                } catch (e: ExecutionException) {
                    val cause = e.cause
                    // Only unknown-host failures reach the HTTPS fallback; any other system error
                    // is raised as an IOException without trying the backup servers.
                    if (cause !is UnknownHostException) throw IOException("System DNS lookup failed", cause)
                } catch (e: RejectedExecutionException) {
                    failure = "system_busy"
                } catch (e: CancellationException) {
                    // A task canceled before its result was read ends the lookup here, without
                    // trying the fallback.
                    throw UnknownHostException("DNS lookup canceled")
                }
                cancellation.checkActive()
                // This failure report is sent only when the system path returned no answers.
                report(event + mapOf("outcome" to "failed", "cause" to failure))
                try {
                    return createResolver(servers).lookupHttps(hostname, scope, cancellation)
                } catch (e: IOException) {
                    // Dns.lookup declares UnknownHostException, so the fallback's IOException is
                    // kept as the cause of one.
                    throw UnknownHostException("DNS lookup failed").apply { initCause(e) }
                }
            }
        }
    }

    private companion object {
        /**
         * Used when a non-config scope has no backups; for the config scope they are always
         * appended.
         */
        val builtin = listOf(
            "https://223.5.5.5/dns-query",
            "https://223.6.6.6/dns-query",
        )
    }
}

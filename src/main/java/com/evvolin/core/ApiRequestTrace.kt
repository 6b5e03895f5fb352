/*
 * Tracks which network phase an OkHttp call is in and reports one attribution map when the caller
 * finishes it. Event callbacks overwrite the stage field as the call moves from DNS to connect,
 * TLS, writing and reading. responseHeadersEnd also records the HTTP status. The caller may mark
 * validation with validatingResponse, then must call complete with the final error or null.
 * complete turns the stage, status, elapsed time and error type into strings for report.
 */
package com.evvolin.core

import kotlinx.coroutines.TimeoutCancellationException
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Request
import okhttp3.Response
import java.io.InterruptedIOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class ApiRequestTrace(
    private val request: Request,
    private val scope: String,
    private val report: (Map<String, String>) -> Unit,
) : EventListener() {
    /**
     * Taken at construction, so elapsed_ms also counts time spent before the first network event.
     */
    private val started = System.nanoTime()
    /**
     * Flipped once by compareAndSet, so a second complete call returns without reporting.
     */
    private val finished = AtomicBoolean()

    /**
     * Volatile so that complete, even on another thread, reads the latest phase the callbacks
     * wrote.
     */
    @Volatile
    private var stage = "queued"

    @Volatile
    private var status: Int? = null

    override fun dnsStart(call: Call, domainName: String) {
        stage = "dns_query"
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        stage = "tcp_connect"
    }

    override fun secureConnectStart(call: Call) {
        stage = "tls_handshake"
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        stage = "request_write"
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        stage = "response_headers"
    }

    override fun requestBodyStart(call: Call) {
        stage = "request_write"
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        stage = "response_headers"
    }

    override fun responseHeadersStart(call: Call) {
        stage = "response_headers"
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        status = response.code
        stage = "response_body"
    }

    fun validatingResponse() {
        stage = "response_validation"
    }

    // Reports only the first completion of the request.
    fun complete(error: Throwable?) {
        if (!finished.compareAndSet(false, true)) return
        val attribution = buildMap {
            put("scope", scope)
            put("host", request.url.host)
            put("port", request.url.port.toString())
            put("method", request.method)
            put("elapsed_ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started).toString())
            put(
                "stage",
                when {
                    error == null -> "complete"
                    // A 2xx ApiFailure means the exchange succeeded but checks failed: http 200
                    // gives response_validation, http 503 gives http_response.
                    error is ApiFailure -> if (error.http in 200..299) "response_validation" else "http_response"
                    else -> stage
                },
            )
            put(
                "outcome",
                when {
                    error == null -> "success"
                    // Checked before the CancellationException branch because
                    // TimeoutCancellationException is a subclass of it and would otherwise be
                    // labeled canceled.
                    error is TimeoutCancellationException || error is SocketTimeoutException -> "timeout"
                    error is CancellationException -> "canceled"
                    // Only an InterruptedIOException whose message is exactly "timeout" counts as
                    // a timeout. Any other message falls through to failed.
                    error is InterruptedIOException && error.message == "timeout" -> "timeout"
                    else -> "failed"
                },
            )
            // Omitted when no response headers arrived.
            status?.let { put("http", it.toString()) }
            if (error != null) put("cause", error::class.java.simpleName)
        }
        report(attribution)
    }
}

/*
 * Runs two probes one after the other through a caller-supplied socket factory: first a plain
 * HTTPS GET, then a DNS-over-HTTPS POST. Each probe yields one reported map. Each request carries
 * its own Trace tag, and the client's event listener factory returns that tag, so connection
 * events move that probe's stage forward while the call runs. The enqueued OkHttp callback resumes
 * the suspended coroutine, and cancelling the coroutine cancels the call. Each result gains the
 * probe name, target, last stage and elapsed time before it is reported, and pooled connections
 * are evicted afterwards even on failure.
 */
package com.evvolin.core

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

import javax.net.SocketFactory

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Sends a plain HTTPS request and a DoH query through the given socket factory
 * and reports the outcome and the last connection stage reached by each.
 */
object ProxyPathProbe {
    const val DOH_IP = "1.1.1.1"
    const val PORT = 39443
    private const val HTTPS_IP = "1.0.0.1"
    val destinations = mapOf(
        "192.0.2.251" to HTTPS_IP, "192.0.2.252" to DOH_IP,
    )

    suspend fun run(sockets: SocketFactory, report: (Map<String, String>) -> Unit) {
        // Redirects and retries are off, so each stage reflects one attempt, and the eight-second
        // call timeout bounds the whole call. The listener factory uses `!!`, so every request
        // sent by this client must carry a Trace tag.
        val client = OkHttpClient.Builder()
            .socketFactory(sockets).proxy(Proxy.NO_PROXY)
            .followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(false).callTimeout(8, TimeUnit.SECONDS)
            .eventListenerFactory { it.request().tag(Trace::class.java)!! }
            .build()
        val type = "application/dns-message".toMediaType()
        // The same query bytes are later passed to validateResponse, so the answer is checked
        // against this exact query.
        val query = DirectDns.addressQuery("example.com", 1)
        try {
            // The HTTPS probe runs first and the DoH probe second. Each gets a fresh Trace, so
            // stages never carry over between them.
            for (doh in listOf(false, true)) {
                val trace = Trace()
                val request = Request.Builder().tag(Trace::class.java, trace).apply {
                    if (doh) url("https://$DOH_IP/dns-query").header("Accept", type.toString())
                        .post(query.toRequestBody(type))
                    else url("https://$HTTPS_IP/cdn-cgi/trace")
                }.build()
                val started = System.nanoTime()
                val call = client.newCall(request)
                // Exactly one of onFailure or onResponse resumes this continuation with the
                // probe's detail map.
                val result = suspendCancellableCoroutine<Map<String, String>> { done ->
                    done.invokeOnCancellation { call.cancel() }
                    call.enqueue(object : Callback {
                        override fun onFailure(call: Call, error: IOException) {
                            // When a socket setup failure is found in the error, its stage label
                            // replaces the listener's stage and its own cause's class name is
                            // reported. Otherwise the error's class name is reported.
                            val setup = DirectDns.SocketSetupFailure.find(error)
                            if (setup != null) trace.stage = setup.stage.label
                            done.resume(
                                mapOf(
                                    "outcome" to "failed",
                                    "cause" to (setup?.cause ?: error).javaClass.simpleName,
                                ),
                            )
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // The outcome starts as failed and becomes success only when the try
                            // block completes. Any IOException raised inside leaves it failed and
                            // records a cause.
                            val detail = mutableMapOf(
                                "http_status" to response.code.toString(),
                                "outcome" to "failed",
                            )
                            response.use {
                                try {
                                    if (!response.isSuccessful) throw IOException("http")
                                    if (doh) {
                                        // The stage is set before the body checks, so a parsing
                                        // failure still shows the call got past the HTTP response.
                                        trace.stage = "dns_response"
                                        val body = response.body ?: throw IOException("missing_body")
                                        val contentType = body.contentType()
                                            ?.let { "${it.type}/${it.subtype}" }
                                        if (contentType != type.toString()) throw IOException("response_type")
                                        val source = body.source()
                                        // request returns true once 65,536 bytes are buffered. A
                                        // 65,536-byte body is rejected, while a 65,535-byte body
                                        // is read.
                                        if (source.request(65_536)) throw IOException("oversized")
                                        val message = source.readByteArray()
                                        DirectDns.validateResponse(query, message)
                                        val answers = DirectDns.readAddresses(
                                            message, 1,
                                        ).size
                                        // RCODE is the low four bits of DNS header byte 3, so 0x83
                                        // gives 3. It is recorded before the answer check, so a
                                        // no_answers failure still reports it.
                                        detail["rcode"] = (message[3].toInt() and 0x0f).toString()
                                        detail["answers"] = answers.toString()
                                        if (answers == 0) throw IOException("no_answers")
                                    }
                                    // The HTTPS probe succeeds on any 2xx status without reading
                                    // the body.
                                    detail["outcome"] = "success"
                                    trace.stage = "complete"
                                } catch (error: IOException) {
                                    detail["cause"] = error.javaClass.simpleName
                                }
                            }
                            done.resume(detail)
                        }
                    })
                }
                report(
                    result + mapOf(
                        "probe" to if (doh) "proxy_doh" else "proxy_https",
                        "target" to if (doh) DOH_IP else HTTPS_IP,
                        "stage" to trace.stage,
                        "elapsed_ms" to TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)
                            .toString(),
                    ),
                )
            }
        } finally {
            client.connectionPool.evictAll()
        }
    }

    /**
     * The stage is volatile because OkHttp invokes listener methods and callbacks on its own
     * threads, while run reads the stage after resuming. It advances socket_create, tcp_connect,
     * tls_handshake, then http_response.
     */
    private class Trace : EventListener() {
        @Volatile var stage = "socket_create"
        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
            stage = "tcp_connect"
        }

        override fun secureConnectStart(call: Call) { stage = "tls_handshake" }
        override fun connectionAcquired(call: Call, connection: Connection) { stage = "http_response" }
    }
}

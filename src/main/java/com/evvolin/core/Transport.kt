/*
 * Sends HTTPS requests through one OkHttp client and turns the replies into strings or checked
 * results for login, subscription download, diagnostic upload and configuration fetches. Every
 * public call goes through execute, which refuses non-HTTPS URLs, builds a per-call client with
 * fallback DNS or a request trace when asked, and turns OkHttp's asynchronous callback into a
 * suspend call. readResponse caps the body size, decodes the text and turns any unexpected status
 * into ApiFailure, with a retry deadline for 429 and 503. Each caller's decode lambda then checks
 * the body.
 */
package com.evvolin.core

import java.io.IOException
import java.net.HttpURLConnection
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** HTTP client for login, subscription, diagnostics and configuration requests. */
class Transport(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build(),
    private val now: () -> Long = { System.currentTimeMillis() },
    private val debugLogin: Boolean = false,
    private val dnsFallback: ApiDnsFallback? = null,
    private val reportRequest: ((Map<String, String>) -> Unit)? = null,
) {
    // Copies the settings of wireJson but also writes properties that hold their default values,
    // so LoginRequest fields left at their defaults are still sent.
    private val loginJson = Json(wireJson) { encodeDefaults = true }

    suspend fun login(
        origin: String,
        email: String,
        password: String,
        device: ClientDevice? = null,
        dnsBackup: List<String> = emptyList(),
    ): LoginReply = execute(
        Request.Builder()
            .url(loginEndpoint(origin))
            .post(
                loginJson.encodeToString(LoginRequest(email, password, device, debugLogin))
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
            ).build(),
        maxBytes = 1024 * 1024,
        dnsScope = "login",
        dnsBackup = dnsBackup,
    ) { status, body ->
        val reply = try {
            wireJson.decodeFromString<LoginReply>(body)
        } catch (_: Exception) {
            // A body that cannot be parsed is reported as invalid_response with the HTTP status,
            // whatever the server meant to say.
            throw ApiFailure(status, "invalid_response")
        }
        // Success needs HTTP 200, reply.status 1 and code "ok" together; otherwise the server's
        // own code and reason are passed on.
        if (status != 200 || reply.status != 1 || reply.code != "ok") {
            throw ApiFailure(status, reply.code, reason = reply.reason)
        }
        reply
    }

    // Returns the raw body unchanged, up to 8 MiB.
    suspend fun subscription(url: String, dnsBackup: List<String> = emptyList()): String =
        execute(Request.Builder().url(url).get().build(), 8 * 1024 * 1024, "subscription", dnsBackup) { _, body -> body }

    suspend fun uploadDiagnostics(
        origin: String,
        appVersion: String,
        ciphertext: String,
        token: String?,
        dnsBackup: List<String> = emptyList(),
    ): String {
        // The limit counts UTF-8 bytes, not characters: 50,000 characters at three bytes each is
        // 150,000 bytes, more than 131,072, so require throws before any network work.
        require(ciphertext.isNotBlank() && ciphertext.toByteArray(Charsets.UTF_8).size <= MAX_DIAGNOSTIC_LOG_BYTES)
        val endpoint = loginOrigin(origin).toHttpUrl().newBuilder().encodedPath("/api/v2/logs").build()
        val body = wireJson.encodeToString(DiagnosticUpload(3, appVersion, ciphertext)).also {
            // The JSON envelope, with its escapes and extra fields, must also stay within 512 KiB.
            require(it.toByteArray(Charsets.UTF_8).size <= 512 * 1024)
        }
        val request = Request.Builder().url(endpoint).apply {
            // The Authorization header is added only when a token is given; otherwise the upload
            // goes out without it.
            token?.let { header("Authorization", "Bearer $it") }
        }.post(body.toRequestBody("application/json".toMediaType())).build()
        // Only 201 Created is accepted, so even a 200 reply becomes an ApiFailure in readResponse;
        // the reply is capped at 16 KiB.
        return execute(request, 16 * 1024, "log_upload", dnsBackup, HttpURLConnection.HTTP_CREATED) { status, text ->
            val receipt = runCatching { wireJson.decodeFromString<DiagnosticReceipt>(text) }.getOrNull()
            // reportId must be eight digits, a hyphen and 32 lowercase hex characters.
            if (receipt == null || receipt.status != 1 || receipt.code != "ok" || !REPORT_ID.matches(receipt.reportId))
                throw ApiFailure(status, "invalid_response")
            receipt.reportId
        }
    }

    internal suspend fun domainConfiguration(url: String, dnsBackup: List<String> = emptyList()): String =
        execute(jsonRequest(url), 256 * 1024, "config", dnsBackup) { _, body -> body }

    // With no dnsScope, this call never gets fallback DNS or tracing and uses the base client as
    // it is.
    suspend fun json(url: String, maxBytes: Long = 256 * 1024): String =
        execute(jsonRequest(url), maxBytes) { _, body -> body }

    private fun jsonRequest(url: String): Request =
        Request.Builder().url(url).header("Cache-Control", "no-cache").get().build()

    private suspend fun <T> execute(
        request: Request,
        maxBytes: Long,
        dnsScope: String? = null,
        dnsBackup: List<String> = emptyList(),
        expectedStatus: Int = HttpURLConnection.HTTP_OK,
        decode: (status: Int, body: String) -> T,
    ): T {
        // This check runs before suspending, so a non-HTTPS URL fails at once and no call is made.
        if (!request.url.isHttps) throw IllegalArgumentException("只允许 HTTPS 请求")
        return suspendCancellableCoroutine { cont ->
            val requestTrace = if (dnsScope == null || reportRequest == null) null else
                ApiRequestTrace(request, dnsScope, reportRequest)
            val dnsCancellation = if (dnsScope == null || dnsFallback == null) null else DirectDns.Cancellation()
            // A derived client is built only when DNS fallback or tracing is active; otherwise the
            // shared client is reused.
            val requestClient = if (dnsCancellation == null && requestTrace == null) client else client.newBuilder().apply {
                dnsCancellation?.let { cancellation -> dns(dnsFallback!!.dns(dnsScope!!, dnsBackup, cancellation)) }
                requestTrace?.let { eventListener(it) }
            }.build()
            val call = requestClient.newCall(request)
            // On coroutine cancellation the trace is closed first, then the HTTP call and any
            // pending fallback DNS lookup are cancelled.
            cont.invokeOnCancellation {
                requestTrace?.complete(it ?: CancellationException("HTTP request canceled"))
                call.cancel()
                dnsCancellation?.cancel()
            }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    requestTrace?.complete(error)
                    cont.resumeWithException(error)
                }

                override fun onResponse(call: Call, response: Response) {
                    // runCatching catches read and decode errors, so they reach the coroutine as a
                    // failed result and are not thrown on OkHttp's callback thread.
                    val result = runCatching {
                        val (status, body) = readResponse(response, maxBytes, expectedStatus)
                        // The trace is marked only after the size and status checks pass, just
                        // before the caller's decode runs.
                        requestTrace?.validatingResponse()
                        decode(status, body)
                    }
                    requestTrace?.complete(result.exceptionOrNull())
                    cont.resumeWith(result)
                }
            })
        }
    }

    internal fun readResponse(response: Response, maxBytes: Long, expectedStatus: Int): Pair<Int, String> = response.use {
        val body = response.body ?: throw IOException("empty response")
        val source = body.source()
        // request returns true only if more than maxBytes bytes are available: with maxBytes
        // 16,384, a 16,385-byte body is rejected.
        if (source.request(maxBytes + 1)) throw ClientFailure("响应超过允许大小")
        val text = try {
            source.readByteArray().utf8()
        } catch (_: Exception) {
            throw ClientFailure("响应编码异常")
        }
        if (response.code != expectedStatus) {
            val parsed = try {
                wireJson.decodeFromString<ErrorReply>(text)
            } catch (_: Exception) {
                ErrorReply()
            }
            val retryAfter = if (response.code == 429 || response.code == 503) {
                val value = response.header("Retry-After")
                // Retry-After is either delay seconds or an HTTP date; fall back to a fixed delay.
                value?.toLongOrNull()?.coerceIn(0, 7 * 24 * 3600)?.times(1_000)?.plus(now())
                    ?: runCatching { ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }
                        .getOrElse { now() + if (response.code == 429) 60_000L else 30_000L }
            } else null
            // Code and reason come from the error body, or from a default ErrorReply when it
            // cannot be parsed; X-Request-ID is passed on for correlation.
            throw ApiFailure(response.code, parsed.code, retryAfter, response.header("X-Request-ID"), parsed.reason)
        }
        response.code to text
    }

    companion object {
        const val MAX_DIAGNOSTIC_LOG_BYTES = 128 * 1024
        private val REPORT_ID = Regex("""[0-9]{8}-[a-f0-9]{32}""")
    }
}

/**
 * Builds the login URL by putting /api/v2/login as the path on the origin returned by loginOrigin.
 */
fun loginEndpoint(origin: String) =
    loginOrigin(origin).toHttpUrl().newBuilder().encodedPath("/api/v2/login").build()

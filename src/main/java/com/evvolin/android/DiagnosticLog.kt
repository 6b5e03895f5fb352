/*
 * Appends events as AES-GCM encrypted, Base64 lines through one background worker, and reads them
 * back as a byte snapshot. record stamps the time on the caller's thread and queues the write, and
 * snapshot runs on the same executor, so file reads and writes never interleave. snapshotForUpload
 * encloses the recent lines and appends a separately encrypted record carrying a validated device
 * code.
 */
package com.evvolin.android

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

// Encrypted local event log, rotated into a second file once it reaches MAX_BYTES
// and expired after seven days.
class DiagnosticLog(
    private val directory: File,
    private val keyBase64: String,
) {
    /**
     * One daemon worker with at most 256 queued tasks; further submissions are rejected, and the
     * thread ends after 30 s idle.
     */
    private val executor = ThreadPoolExecutor(
        /* corePoolSize = */ 1,
        /* maximumPoolSize = */ 1,
        /* keepAliveTime = */ 30,
        /* unit = */ TimeUnit.SECONDS,
        /* workQueue = */ ArrayBlockingQueue(256),
    ) { runnable -> Thread(runnable, "diagnostic-log").apply { isDaemon = true } }
        .apply { allowCoreThreadTimeOut(true) }
    private val active = File(directory, "diagnostics.enc")
    private val previous = File(directory, "diagnostics.previous.enc")
    /**
     * Decoded on first use; a key that is not 32 bytes makes require throw, which append swallows
     * but snapshotForUpload passes to its caller.
     */
    private val key by lazy {
        val bytes = Base64.getDecoder().decode(keyBase64)
        require(bytes.size == 32)
        SecretKeySpec(bytes, "AES")
    }

    fun record(event: String, fields: Map<String, String> = emptyMap()) {
        val timestamp = Instant.now().toString()
        try {
            // runCatching drops any failure inside append, so a bad write loses only that event.
            executor.execute { runCatching { append(timestamp, event, fields) } }
        } catch (_: RejectedExecutionException) {
            // Diagnostic recording is best-effort; a full queue drops the event.
        }
    }

    private fun append(timestamp: String, event: String, fields: Map<String, String>) {
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Log directory unavailable")
        expireFiles()
        val record = encryptedRecord(timestamp, event, fields)
        // Example: active at 1,048,500 bytes plus a 100-byte record gives 1,048,600 > MAX_BYTES,
        // so active becomes previous and the record starts a new file; the older previous is
        // discarded.
        if (active.length() + record.size > MAX_BYTES) {
            if (previous.exists() && !previous.delete()) throw IOException("Cannot rotate log")
            if (!active.renameTo(previous)) throw IOException("Cannot rotate log")
        }
        RandomAccessFile(active, "rw").use { file ->
            val offset = file.length()
            file.seek(offset)
            try {
                file.write(record)
            } catch (error: IOException) {
                // Truncating to the old length removes a partial record so the file still ends on
                // a newline.
                runCatching { file.setLength(offset) }
                throw error
            }
        }
    }

    private fun encryptedRecord(
        timestamp: String,
        event: String,
        fields: Map<String, String>,
    ): ByteArray {
        val plaintext = JSONObject()
            .put("time", timestamp)
            .put("version_name", "3.4.26")
            .put("version_code", 31)
            .put("event", event)
            .put("fields", JSONObject(fields))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // Each init draws a fresh IV; fixing it at 12 bytes lets a reader split it from the front
        // of the decoded line.
        check(cipher.iv.size == 12)
        // A line is Base64 of IV followed by ciphertext and tag, then a newline; Base64 output is
        // pure ASCII.
        return (Base64.getEncoder().encodeToString(cipher.iv + cipher.doFinal(plaintext.toString().toByteArray())) + "\n")
            .toByteArray(Charsets.US_ASCII)
    }

    private fun expireFiles() {
        // Files untouched for seven days are deleted on the next append or snapshot.
        val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)
        listOf(previous, active).forEach { file ->
            if (file.exists() && file.lastModified() < cutoff) file.delete()
        }
    }

    /**
     * Returns the newest complete lines, previous file first, up to maxBytes; require fails before
     * anything is queued.
     */
    suspend fun snapshot(maxBytes: Int = Int.MAX_VALUE): ByteArray = suspendCancellableCoroutine { continuation ->
        require(maxBytes > 0)
        try {
            executor.execute {
                if (!continuation.isActive) return@execute
                try {
                    expireFiles()
                    val bytes = completeLines(previous) + completeLines(active)
                    // Example: 100 bytes with maxBytes 30 gives start 70; if byte 69 is not a
                    // newline, start moves past the next newline so the result begins on a whole
                    // line, or is empty when none follows.
                    var start = (bytes.size - maxBytes).coerceAtLeast(0)
                    if (start > 0 && bytes[start - 1] != '\n'.code.toByte()) {
                        while (start < bytes.size && bytes[start++] != '\n'.code.toByte()) Unit
                    }
                    continuation.resume(bytes.copyOfRange(start, bytes.size))
                } catch (error: Exception) {
                    continuation.resumeWithException(error)
                }
            }
        } catch (error: RejectedExecutionException) {
            continuation.resumeWithException(error)
        }
    }

    suspend fun snapshotForUpload(maxBytes: Int, deviceCode: String?): ByteArray {
        // Only exactly four hex digits count; otherwise a plain snapshot is returned without
        // linkage.
        val normalizedCode = deviceCode?.takeIf { DEVICE_CODE.matches(it) } ?: return snapshot(maxBytes)
        val timestamp = Instant.now().toString()
        val linkage = encryptedRecord(
            timestamp,
            "diagnostic.upload",
            mapOf("device_code" to normalizedCode),
        )
        // Reserving the linkage size keeps the total within maxBytes; a maxBytes not above it
        // makes snapshot's require fail.
        val enclosed = snapshot(maxBytes - linkage.size)
        return if (enclosed.isEmpty()) enclosed else enclosed + linkage
    }

    private fun completeLines(file: File): ByteArray {
        if (!file.isFile) return ByteArray(0)
        val bytes = file.readBytes()
        // No newline gives -1 + 1 = 0, so the result is empty.
        val end = bytes.indexOfLast { it == '\n'.code.toByte() } + 1
        return if (end == bytes.size) bytes else bytes.copyOf(end)
    }

    companion object {
        private const val MAX_BYTES = 1_048_576
        private val DEVICE_CODE = Regex("[0-9a-fA-F]{4}")
    }
}

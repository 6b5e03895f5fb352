/*
 * Keeps the encrypted installation ID and a read-failure counter as atomic files in one directory,
 * which is created on the first write. An ID file is accepted only at exactly 88 bytes. A damaged
 * one can be copied to installation-id.damaged.
 */
package com.evvolin.android

import android.util.AtomicFile
import com.evvolin.core.InstallationIdStore
import com.evvolin.core.utf8
import java.io.File
import java.io.IOException

class AndroidInstallationIdStore(private val directory: File) : InstallationIdStore {
  private val idFile get() = AtomicFile(File(directory, "installation-id.enc"))
  private val failureFile get() = AtomicFile(File(directory, "read-failures"))
  /**
   * A file counts as present if either its base file or a .bak sibling exists.
   */
  private fun AtomicFile.present() = baseFile.exists() || File("${baseFile.path}.bak").exists()
  override fun read(): String? {
    if (directory.exists() && !directory.canRead()) throw IOException("Cannot access identity storage")
    val file = idFile
    return if (file.present()) file.openRead().use { input ->
      // Reads one byte past the expected 88 so an oversized file is rejected too.
      val buffer = ByteArray(89)
      var count = 0
      while (count < 89) {
        val read = input.read(buffer, count, 89 - count)
        if (read < 0) break
        count += read
      }
      // Any other length throws IllegalArgumentException, e.g. 87 or 89 bytes.
      require(count == 88)
      buffer.copyOf(count).utf8()
    } else null
  }
  override fun write(value: String) = idFile.writeAtomic(value.toByteArray(Charsets.UTF_8))
  override fun readFailures(): Int = failureFile.let { file ->
    if (!file.present()) 0 else file.openRead().use { input -> input.read().takeIf { input.read() == -1 }?.minus('0'.code)?.takeIf { it in 0..2 } ?: 0 }
  }
  /**
   * Out-of-range counts are clamped, so 5 is stored as "2".
   */
  override fun writeFailures(value: Int) = failureFile.writeAtomic(value.coerceIn(0, 2).toString().toByteArray(Charsets.UTF_8))
  override fun backupDamagedFile() {
    val source = idFile
    if (!source.present()) return
    ensureDirectory()
    val target = AtomicFile(File(directory, "installation-id.damaged"))
    val output = target.startWrite()
    try {
      source.openRead().use { input -> input.copyTo(output) }
      target.finishWrite(output)
    } catch (failure: Exception) {
      target.failWrite(output)
      throw failure
    }
  }

  private fun ensureDirectory() {
    if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Cannot create identity storage")
  }
  /**
   * On a write error, failWrite discards the partial file and the error is rethrown, so the
   * previous content stays.
   */
  private fun AtomicFile.writeAtomic(value: ByteArray) {
    ensureDirectory()
    val output = startWrite()
    try {
      output.write(value)
      finishWrite(output)
    } catch (failure: Exception) {
      failWrite(output)
      throw failure
    }
  }
}

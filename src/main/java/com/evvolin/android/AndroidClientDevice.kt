/*
 * Builds a ClientDevice snapshot from an encrypted installation ID, the OS release, the primary
 * and process ABIs, total RAM and a fixed app version. Each text value is cleaned to null and each
 * ABI mapped to a short name or "unknown". The same lazy cipher backs the identity store and
 * decrypts the ID for suffix().
 */
package com.evvolin.android

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Process
import com.evvolin.core.ClientDevice
import com.evvolin.core.ClientFailure
import com.evvolin.core.InstallationIdCipher
import com.evvolin.core.InstallationIdentity
import java.io.File

class AndroidClientDevice(private val context: Context, private val directory: File = File(context.noBackupFilesDir, "installation")) {
  private val cipher by lazy { InstallationIdCipher("INSTALLATION_ID_CIPHER_KEY_PLACEHOLDER") }
  private val identity by lazy { InstallationIdentity(AndroidInstallationIdStore(directory), cipher) }

  fun current(): ClientDevice {
    val id = installationId()
    val memoryBytes = runCatching {
      val info = ActivityManager.MemoryInfo()
      context.getSystemService(ActivityManager::class.java).getMemoryInfo(info)
      // Keeps only totals from 1 byte to 2^50. A zero reading or any thrown error gives null,
      // which also sets ram_source to "unknown".
      info.totalMem.takeIf { it in 1L..(1L shl 50) }
    }.getOrNull()
    return ClientDevice(
      installation_id = id,
      os_version = deviceText(Build.VERSION.RELEASE),
      os_arch = architecture(Build.SUPPORTED_ABIS.firstOrNull()),
      app_arch = architecture((if (Process.is64Bit()) Build.SUPPORTED_64_BIT_ABIS else Build.SUPPORTED_32_BIT_ABIS).firstOrNull()),
      ram_total_bytes = memoryBytes,
      ram_source = if (memoryBytes == null) "unknown" else "os_visible",
      app_version = deviceText("3.4.26"),
    )
  }

  /**
   * Decrypts the stored ID and keeps its last four characters. A shorter plaintext is returned
   * whole.
   */
  fun suffix(): String = cipher.decrypt(installationId()).takeLast(4)
  /**
   * A ClientFailure is rethrown unchanged so its message survives. Any other exception becomes a
   * generic ClientFailure.
   */
  private fun installationId(): String = try {
    identity.encryptedId()
  } catch (failure: ClientFailure) {
    throw failure
  } catch (_: Exception) {
    throw ClientFailure("设备标识初始化失败，请更新客户端后重试")
  }
  private fun architecture(abi: String?): String =
    when (abi) { "arm64-v8a" -> "arm64"; "armeabi", "armeabi-v7a" -> "arm"; "x86_64" -> "x64"; "x86" -> "x86"; else -> "unknown" }
  private fun deviceText(value: String?): String? {
    val clean = value?.trim() ?: return null
    // Keeps trimmed text of 1 to 128 UTF-8 bytes with no control characters, so 43 three-byte
    // characters (129 bytes) give null.
    if (clean.isEmpty() || clean.toByteArray(Charsets.UTF_8).size > 128 || clean.any { it.code < 32 || it.code == 127 }) return null
    return clean
  }
}

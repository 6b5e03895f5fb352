package com.evvolin.core

import java.util.UUID

/**
 * The installation id, created once and kept. A stored id that can't be read or decrypted is
 * retried on the next two calls, so a passing read error does not change the id; the third
 * failure in a row copies the file aside and replaces the id.
 */
class InstallationIdentity(private val store: InstallationIdStore, private val cipher: InstallationIdCipher) {
    private var current: String? = null

    @Synchronized
    fun encryptedId(): String {
        current?.let { return it }
        val stored = try {
            store.read()?.also { cipher.decrypt(it) }
        } catch (failure: Exception) {
            val failures = store.readFailures() + 1
            if (failures <= 2) {
                store.writeFailures(failures)
                throw failure
            }
            store.backupDamagedFile()
            null
        }
        val id = stored ?: cipher.encrypt(UUID.randomUUID().toString()).also(store::write)
        if (store.readFailures() != 0) store.writeFailures(0)
        current = id
        return id
    }
}

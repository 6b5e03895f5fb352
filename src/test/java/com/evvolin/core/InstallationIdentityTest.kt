/*
 * Checks InstallationIdentity, which hands out an encrypted installation id kept in an
 * InstallationIdStore: the id is created once and reused, a value that cannot be decrypted is
 * replaced only on the third consecutive failure, and any good read resets the failure count.
 * MemoryStore keeps all of this in fields the tests set and read directly, and a new
 * InstallationIdentity over the same store must give the same id.
 */
package com.evvolin.core

import java.io.IOException
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class InstallationIdentityTest {
    // Mirrors AndroidInstallationIdStore: read may throw, failures are clamped to 0..2 and the
    // backup copies the id aside without removing it.
    private class MemoryStore : InstallationIdStore {
        var value: String? = null
        var readError: Exception? = null
        var failures = 0
        val backups = mutableListOf<String>()
        /**
         * A set readError takes precedence over the stored value, so a test can make reads fail
         * without losing the id.
         */
        override fun read(): String? = readError?.let { throw it } ?: value
        override fun write(value: String) { this.value = value }
        override fun readFailures() = failures
        override fun writeFailures(value: Int) { failures = value.coerceIn(0, 2) }
        override fun backupDamagedFile() { value?.let(backups::add) }
    }

    private val store = MemoryStore()
    private val cipher = InstallationIdCipher("test-key")
    private fun identity() = InstallationIdentity(store, cipher)

    @Test
    fun idIsCreatedOnceAndKept() {
        val identity = identity()
        val id = identity.encryptedId()
        // The encrypted id is 88 characters, and decrypting it must give a UUID in its canonical
        // form.
        assertEquals(88, id.length)
        assertEquals(id, identity.encryptedId())
        assertEquals(id, identity().encryptedId())
        val uuid = cipher.decrypt(id)
        assertEquals(uuid, UUID.fromString(uuid).toString())
    }

    @Test
    fun damagedIdIsReplacedOnTheThirdFailure() {
        store.value = "damaged"
        val identity = identity()
        // The value "damaged" cannot be decrypted: the first two calls throw and raise the count
        // to 1 and then 2 while the value is kept; the third backs it up, writes a new id and
        // resets the count to 0.
        for (count in 1..2) {
            assertThrows(Exception::class.java) { identity.encryptedId() }
            assertEquals(count, store.failures)
            assertEquals("damaged", store.value)
        }
        val id = identity.encryptedId()
        assertEquals(listOf("damaged"), store.backups)
        assertEquals(id, store.value)
        cipher.decrypt(id)
        assertEquals(0, store.failures)
    }

    @Test
    fun goodReadResetsFailures() {
        val id = identity().encryptedId()
        store.readError = IOException("busy")
        // A read that throws counts as a failure too, and the next successful read sets the count
        // back to 0.
        assertThrows(IOException::class.java) { identity().encryptedId() }
        assertEquals(1, store.failures)
        store.readError = null
        assertEquals(id, identity().encryptedId())
        assertEquals(0, store.failures)
    }
}

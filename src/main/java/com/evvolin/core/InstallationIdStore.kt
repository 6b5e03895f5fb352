package com.evvolin.core

/**
 * Storage of the encrypted installation id and of the count of failed reads (0..2).
 */
interface InstallationIdStore {
    fun read(): String?
    fun write(value: String)
    fun readFailures(): Int
    fun writeFailures(value: Int)
    fun backupDamagedFile()
}

/*
 * Reads, writes and clears a single saved credentials value; read may return null.
 */
package com.evvolin.core

interface CredentialStore {
    fun read(): SavedCredentials?
    fun write(value: SavedCredentials)
    fun clear()
}

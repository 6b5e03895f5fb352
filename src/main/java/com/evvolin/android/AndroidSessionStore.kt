/*
 * Saves the session as JSON under the "session" key. Malformed stored JSON is read back as null,
 * and clear removes the entry.
 */
package com.evvolin.android

import com.evvolin.core.Session
import com.evvolin.core.SessionStore
import com.evvolin.core.wireJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class AndroidSessionStore(private val vault: SecureStorage) : SessionStore {
  override fun read(): Session? = vault.read("session")?.let { runCatching { wireJson.decodeFromString<Session>(it) }.getOrNull() }
  override fun write(value: Session) { vault.write("session", wireJson.encodeToString(value)) }
  override fun clear() { vault.clear("session") }
}

/*
 * Saves credentials as JSON under the "credentials" key of SecureStorage. Unreadable or malformed
 * stored JSON is read back as null instead of throwing.
 */
package com.evvolin.android

import com.evvolin.core.CredentialStore
import com.evvolin.core.SavedCredentials
import com.evvolin.core.wireJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class AndroidCredentialStore(private val vault: SecureStorage) : CredentialStore {
  override fun read(): SavedCredentials? = vault.read("credentials")?.let { runCatching { wireJson.decodeFromString<SavedCredentials>(it) }.getOrNull() }
  override fun write(value: SavedCredentials) { vault.write("credentials", wireJson.encodeToString(value)) }
  override fun clear() { vault.clear("credentials") }
}

/*
 * Saves the domain snapshot as JSON under the "domains" key. Unlike the credential store, a decode
 * failure on read is not caught and reaches the caller.
 */
package com.evvolin.android

import com.evvolin.core.DomainSnapshot
import com.evvolin.core.DomainStore
import com.evvolin.core.wireJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class AndroidDomainStore(private val vault: SecureStorage) : DomainStore {
  override fun read(): DomainSnapshot? = vault.read("domains")?.let { wireJson.decodeFromString<DomainSnapshot>(it) }
  override fun write(value: DomainSnapshot) { vault.write("domains", wireJson.encodeToString(value)) }
}

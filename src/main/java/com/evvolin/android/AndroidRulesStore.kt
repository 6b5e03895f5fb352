/*
 * Saves the rules snapshot as JSON under the "rules" key. A decode failure on read is not caught
 * and reaches the caller.
 */
package com.evvolin.android

import com.evvolin.core.RulesSnapshot
import com.evvolin.core.RulesStore
import com.evvolin.core.wireJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class AndroidRulesStore(private val vault: SecureStorage) : RulesStore {
  override fun read(): RulesSnapshot? = vault.read("rules")?.let { wireJson.decodeFromString<RulesSnapshot>(it) }
  override fun write(value: RulesSnapshot) { vault.write("rules", wireJson.encodeToString(value)) }
}

/*
 * Turns configuration JSON text into a DomainConfig. It throws on a non-object root, on a missing
 * oU, sU or jU, or on an origin count outside 1 to 32, while the optional fields fall back to
 * defaults or null.
 */
package com.evvolin.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object DomainParser {
    // Short wire keys: oU origins, sU shop, jU website, rU rules URL, av update source.
    fun parse(text: String): DomainConfig {
        val root = configurationJson.parseToJsonElement(text).jsonObject
        val listed = root.getValue("oU").jsonArray
        require(listed.size in 1..32)
        val origins = listed.map { entry ->
            val raw = if (entry is JsonObject) entry.getValue("url") else entry
            loginOrigin(raw.jsonPrimitive.content)
        }
        // A URL that httpsUrl rejects fails the whole parse here.
        val shop = httpsUrl(root.getValue("sU").jsonPrimitive.content, true)
        val website = httpsUrl(root.getValue("jU").jsonPrimitive.content, true)
        // A missing or JSON null rU gives the default, and a non-string primitive fails require.
        val rules = root["rU"].takeIf { it !is JsonNull }?.jsonPrimitive?.let {
            require(it.isString)
            httpsUrl(it.content) ?: DomainConfig.DEFAULT.rulesUrl
        } ?: DomainConfig.DEFAULT.rulesUrl
        // A missing or non-string av gives null instead of failing.
        val update = (root["av"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.let(::validUpdateSource)
        // A non-array dnsBackup counts as empty, and non-string entries are dropped before
        // normalizing.
        val backup = normalizeDnsBackup((root["dnsBackup"] as? JsonArray).orEmpty().mapNotNull {
            (it as? JsonPrimitive)?.takeIf { value -> value.isString }?.content
        })
        return DomainConfig(origins, shop, website, rules, update, backup)
    }

    /**
     * Copies the wireJson settings and adds tolerance for trailing commas.
     */
    private val configurationJson = Json(wireJson) { allowTrailingComma = true }
}

/*
 * Reads an update manifest and returns an offer only when the Android client is enabled, newer and
 * supported; missing keys or failed requires throw, while mismatches return null.
 */
package com.evvolin.core

import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object UpdateParser {
    fun parse(text: String, localVersion: String, os: String, abi: String, chinese: Boolean): UpdateOffer? {
        val root = wireJson.parseToJsonElement(text).jsonObject
        require(root.getValue("schema_version").jsonPrimitive.int == 1)
        val android = root["clients"]?.jsonObject?.get("android")?.jsonObject ?: return null
        if (!android.getValue("enabled").jsonPrimitive.boolean) return null
        val version = android.getValue("version").jsonPrimitive.content
        val minimum = android.getValue("minimum_os").jsonPrimitive.content
        // Null unless the remote version is strictly newer, e.g. "2.1" against local "2.1"
        // compares to 0 and yields null.
        if (NumericVersion.compare(version, localVersion) <= 0 || NumericVersion.compare(os, minimum) < 0) return null
        val notes = android.getValue("notes").jsonObject
        val zh = notes.getValue("zh").jsonPrimitive.content
        // Both languages must be non-blank, even though only one is returned.
        require(zh.isNotBlank())
        val en = notes.getValue("en").jsonPrimitive.content
        require(en.isNotBlank())
        val downloads = android.getValue("downloads").jsonObject
        // Every download entry goes through httpsUrl, not only the one picked below.
        downloads.values.forEach { httpsUrl(it.jsonPrimitive.content) }
        // "arm64-v8a" looks up key "arm64"; other ABIs use their own name, then "universal", else
        // null.
        val url = (downloads[if (abi == "arm64-v8a") "arm64" else abi] ?: downloads["universal"])?.jsonPrimitive?.content ?: return null
        return UpdateOffer(version, if (chinese) zh else en, httpsUrl(url))
    }
}

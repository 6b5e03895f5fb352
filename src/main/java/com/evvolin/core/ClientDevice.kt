/*
 * Serializable device and app description. Only installation_id is required; the other fields
 * default to schema 1, android, unknown or null.
 */
package com.evvolin.core

import kotlinx.serialization.Serializable

@Serializable
class ClientDevice(
    val schema: Int = 1,
    val installation_id: String,
    val platform: String = "android",
    val os_version: String? = null,
    val os_arch: String = "unknown",
    val app_arch: String = "unknown",
    val ram_total_bytes: Long? = null,
    val ram_source: String = "unknown",
    val app_version: String? = null,
)

/*
 * Serializable payload pairing a platform number and app version with log text.
 */
package com.evvolin.core

import kotlinx.serialization.Serializable

@Serializable
internal data class DiagnosticUpload(
    val platform: Int,
    val app_version: String,
    val log: String,
)

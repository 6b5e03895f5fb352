/*
 * Groups an origin, a nullable token and a list of dnsBackup strings.
 */
package com.evvolin.android

data class DiagnosticUploadTarget(
    val origin: String,
    val token: String?,
    val dnsBackup: List<String>,
)

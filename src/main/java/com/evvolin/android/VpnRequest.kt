/*
 * Immutable value holding a config string, node name and host, and backup DNS entries.
 */
package com.evvolin.android

data class VpnRequest(
    val config: String,
    val nodeName: String,
    val nodeHost: String,
    val dnsBackup: List<String>,
)

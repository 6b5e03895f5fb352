/*
 * Holds one routing rule set decoded from JSON and supplies a built-in copy. BUILTIN reads
 * /routing-rules.json from the classpath on first access and validates it with RulesParser.parse.
 * If that fails, it keeps the hard-coded set below, and the chosen value is reused afterwards.
 */
package com.evvolin.core

import kotlinx.serialization.Serializable

@Serializable
data class RoutingRules(
    val version: Int,
    val revision: String,
    val updated_at: String,
    val update_interval_hours: Int = 24,
    val proxy_domain_suffix: List<String>,
    val direct_domain_suffix: List<String>,
    val direct_ip_cidr: List<String>,
) {
    companion object {
        val BUILTIN: RoutingRules by lazy {
            // runCatching turns a missing resource, a decode error or a failed require into null.
            val rules = runCatching {
                val text = requireNotNull(RoutingRules::class.java.getResourceAsStream("/routing-rules.json"))
                    .bufferedReader().use { it.readText() }
                RulesParser.parse(text)
            }.getOrNull()

            // Minimal rule set used when the bundled rules can't be read or validated.
            rules ?: RoutingRules(
                version = 1,
                revision = "bootstrap",
                updated_at = "",
                update_interval_hours = 24,
                proxy_domain_suffix = listOf("google.com", "youtube.com"),
                direct_domain_suffix = listOf("com.cn", "qq.com", "baidu.com"),
                direct_ip_cidr = emptyList()
            )
        }
    }
}

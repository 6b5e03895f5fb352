/*
 * Holds the routing configuration that the parser builds: login origins, shop and website URLs, a
 * rules URL, an optional update source and DNS backup hosts, along with a built-in default.
 */
package com.evvolin.core

import kotlinx.serialization.Serializable

@Serializable
data class DomainConfig(
    val origins: List<String>,
    val shop: String,
    val website: String,
    val rulesUrl: String = "https://rules.example/routing-rules.json",
    val androidUpdatesUrl: String? = null,
    val dnsBackup: List<String> = emptyList(),
) {
    companion object {
        /**
         * The parser falls back to this rulesUrl when rU is absent or rejected.
         */
        val DEFAULT = DomainConfig(
            origins = listOf(
                "https://www.portal-a.example",
                "https://www.portal-b.example",
                "https://www.portal-c.example",
            ),
            shop = "https://www.shop.example",
            website = "https://www.site.example",
        )
    }
}

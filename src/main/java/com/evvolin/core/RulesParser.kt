/*
 * Decodes rule JSON with wireJson and checks it field by field, throwing on the first broken rule;
 * a set that passes is returned as decoded.
 */
package com.evvolin.core

import java.net.Inet6Address
import java.net.InetAddress
import java.time.Instant

object RulesParser {
    private val domainLabel = Regex("""[a-z0-9]([a-z0-9-]*[a-z0-9])?""")
    private val ipv6Literal = Regex("""[0-9a-fA-F:.]+""")
    private val ipv4Octet = Regex("""[0-9]{1,3}""")

    fun parse(text: String): RoutingRules {
        val rules = wireJson.decodeFromString(RoutingRules.serializer(), text)

        require(rules.version == 1)
        require(rules.revision.isNotBlank())
        require(rules.update_interval_hours in 1..168)
        // The result is discarded; this only throws when updated_at is not an ISO-8601 instant.
        Instant.parse(rules.updated_at)

        listOf(rules.proxy_domain_suffix, rules.direct_domain_suffix).forEach { domains ->
            require(domains.size <= 100_000)
            domains.forEach { domain ->
                require(domain.length in 1..253)
                require(domain == domain.lowercase())
                require('.' in domain)
                // Empty labels from "a..b" or a leading or trailing dot fail the length check.
                domain.split('.').forEach { label ->
                    require(label.length in 1..63 && label.matches(domainLabel))
                }
            }
        }

        require(rules.direct_ip_cidr.size <= 100_000)
        rules.direct_ip_cidr.forEach { cidr ->
            val parts = cidr.split('/')
            require(parts.size == 2)
            // Throws NumberFormatException on a non-numeric prefix such as "x".
            val prefix = parts[1].toInt()
            if (':' in parts[0]) {
                require(parts[0].matches(ipv6Literal))
                require(InetAddress.getByName(parts[0]) is Inet6Address)
                require(prefix in 0..128)
            } else {
                val octets = parts[0].split('.')
                require(octets.size == 4)
                // The 1–3 digit pattern lets toInt run safely before the range test: "256" fails,
                // "010" passes.
                require(octets.all { it.matches(ipv4Octet) && it.toInt() in 0..255 })
                require(prefix in 0..32)
            }
        }

        return rules
    }
}

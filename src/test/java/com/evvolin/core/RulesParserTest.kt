/*
 * Checks RulesParser against the bundled rules resource and against a valid JSON template in which
 * one domain suffix or one CIDR is replaced by a bad value.
 */
package com.evvolin.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RulesParserTest {
    private fun rules(domain: String = "example.com", cidr: String = "10.0.0.0/8") =
        """{"version":1,"revision":"r","updated_at":"2026-01-01T00:00:00Z","proxy_domain_suffix":["$domain"],
            "direct_domain_suffix":[],"direct_ip_cidr":["fd00::/8","$cidr"]}"""

    @Test
    fun bundledRulesAreTheBuiltinOnes() {
        // The bundled file parses to revision "bundled" and must equal RoutingRules.BUILTIN, so
        // the resource and the built-in value have to change together.
        val bundled = RulesParser.parse(javaClass.getResource("/routing-rules.json")!!.readText())
        assertEquals("bundled", bundled.revision)
        assertEquals(bundled, RoutingRules.BUILTIN)
        // The template below is valid, so each rejection is due to the one value changed.
        RulesParser.parse(rules())
    }

    @Test
    fun rejectsBadDomainLabels() {
        // Rejected in turn: an upper-case letter, an empty label, a leading hyphen and an
        // underscore.
        listOf("Example.com", "a..com", "-a.com", "a_b.com").forEach { domain ->
            assertThrows(domain, Exception::class.java) { RulesParser.parse(rules(domain = domain)) }
        }
    }

    @Test
    fun rejectsBadCidrs() {
        // Rejected in turn: no prefix, an IPv4 prefix over 32, an IPv6 prefix over 128, an octet
        // over 255, a non-hex group and nine IPv6 groups; the template's valid "fd00::/8" shows
        // IPv6 itself is accepted.
        listOf("10.0.0.0", "10.0.0.0/33", "fd00::/129", "10.0.0.256/8", "fd00::g/8", "1:2:3:4:5:6:7:8:9/64").forEach { cidr ->
            assertThrows(cidr, Exception::class.java) { RulesParser.parse(rules(cidr = cidr)) }
        }
    }
}

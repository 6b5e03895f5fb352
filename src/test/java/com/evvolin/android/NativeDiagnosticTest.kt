package com.evvolin.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class NativeDiagnosticTest {
    private val diagnostic = NativeDiagnostic("hk.node.example")
    private val masked = "hk.********mple"

    private val lines = mapOf(
        // A coloured, upper-case node host in a proxy dial that times out.
        "\u001B[31mERROR\u001B[0m[0042] [3141592653 5.2s] connection: open connection to www.site.example:443 using " +
            "outbound/vless[proxy]: dial tcp HK.NODE.EXAMPLE.:443: i/o timeout" to mapOf(
            "level" to "error", "category" to "connection", "cause" to "timeout", "scope" to "node", "stage" to "tcp_connect",
            "outbound" to "proxy", "outbound_protocol" to "vless", "node_host" to masked,
        ),
        "ERROR[0043] connection: open connection to www.site.example:443 using outbound/direct[direct]: " +
            "dial tcp 10.0.0.1:443: connect: connection refused" to mapOf(
            "level" to "error", "category" to "connection", "cause" to "refused", "scope" to "direct_website",
            "stage" to "tcp_connect", "outbound" to "direct", "outbound_protocol" to "direct",
        ),
        "WARN[0001] dns/udp[node-dns]: exchange failed for hk.node.example. IN A: no such host" to mapOf(
            "level" to "warn", "category" to "dns", "cause" to "name_not_found", "scope" to "node", "stage" to "dns_query",
            "node_host" to masked, "outbound_or_inbound" to "node-dns",
        ),
        "ERROR[0007] inbound/tun[vpn-in]: configure tun interface: operation not permitted" to mapOf(
            "level" to "error", "category" to "tunnel", "cause" to "permission_denied", "scope" to "unknown",
            "stage" to "unknown", "outbound_or_inbound" to "vpn-in",
        ),
    )

    @Test
    fun classifiesTaggedWarningsAndErrorsIntoMaskedLabels() {
        lines.forEach { (line, labels) -> assertEquals(line, labels, diagnostic.classify(line)) }
        val output = lines.keys.map { diagnostic.classify(it).toString() }
        assertFalse(output.any { it.contains("node.example", ignoreCase = true) })
    }

    @Test
    fun ignoresInfoDebugAndUntaggedText() {
        assertNull(diagnostic.classify("INFO[0000] router: updated default interface wlan0"))
        assertNull(diagnostic.classify("DEBUG[0003] dns: exchange hk.node.example. IN A: timeout"))
        assertNull(diagnostic.classify("dial tcp hk.node.example:443: i/o timeout"))
    }
}

/*
 * Turns one raw sing-box log line into a small map of fixed labels, or returns null when the line
 * lacks a WARN-or-worse header. The constructor normalizes the node host once, then builds from it
 * a case-insensitive whole-token pattern and a mask. classify parses the header and an optional
 * "open connection … using outbound" prefix, then derives each label from the tag, the kind and
 * substrings of the message. Later labels build on earlier ones: stage uses category and cause,
 * nodeEndpoint uses stage, and scope uses nodeEndpoint.
 */
package com.evvolin.android

/** Converts a sing-box diagnostic into a redacted, deterministic local label. */
class NativeDiagnostic(nodeHost: String) {
    /**
     * Strips IPv6 brackets and a trailing root dot, so "[::1]" compares as "::1".
     */
    private val host = nodeHost.removeSurrounding("[", "]").trimEnd('.')
    private val hostPattern = host.takeIf(String::isNotEmpty)?.let {
        // The lookarounds reject matches inside longer names, so host "ab.cd" does not match
        // "xab.cd". It still matches "ab.cd." followed by a space. The pattern is null for an
        // empty host, so no marker is ever found.
        Regex("(?<![a-z0-9_.-])${Regex.escape(it)}\\.?(?![a-z0-9_.-])", RegexOption.IGNORE_CASE)
    }
    /** Keeps the first three and last four characters of longer hosts; short hosts are fully masked. */
    private val maskedHost = if (host.length <= 7) "*".repeat(host.length)
        else "${host.take(3)}${"*".repeat(host.length - 7)}${host.takeLast(4)}"

    fun classify(raw: String): Map<String, String>? {
        // Input is capped at 4096 characters and stripped of ANSI colour codes before the header
        // must match at its start.
        val text = raw.take(4096).replace(ansi, "").trim(); val h = header.find(text) ?: return null
        // The groups are level, tag and bracketed kind; kind is an empty string when it is absent.
        // The message is lowercased, so every later substring test ignores case.
        val tag = h.groupValues[2]; val kind = h.groupValues[3]; val message = text.substring(h.range.last + 1).lowercase()
        val open = if (tag == "connection") openOutbound.find(message) else null
        // Take only a sing-box outbound `type[kind]` tag; the kind doubles as its role.
        val outbound = open?.groupValues?.get(2) ?: kind.takeIf { tag.startsWith("outbound/") && it in setOf("direct", "proxy") }
        // Prefer the opened connection's outbound type; else the type from the log tag.
        val protocol = open?.groupValues?.get(1) ?: tag.removePrefix("outbound/").takeIf { outbound != null && it in protocols }
        // flow drops the opening prefix, so checks on flow ignore the destination named there.
        val flow = if (open != null) message.substring(open.range.last + 1) else message
        val targetMarker = hostPattern?.containsMatchIn(message) == true
        // With an opened connection, the host must reappear in the error text itself, not only as
        // the destination.
        val targetEndpoint = targetMarker && (open == null || hostPattern?.containsMatchIn(flow) == true)
        val category = if (tag == "dns" || tag.startsWith("dns/") || "lookup " in message || "dns exchange" in message) "dns"
            else if (tag == "router" || tag == "route" || tag.startsWith("route/")) "routing"
            else if (tag == "network" || tag.startsWith("inbound/tun")) "tunnel"
            else if (tag.startsWith("outbound/") || tag == "connection") "connection" else "core"
        // The first match wins, so "tls handshake timeout" yields "timeout", not "handshake".
        val cause = when {
            "certificate" in message || "x509" in message -> "certificate"
            "authentication" in message || "unauthorized" in message -> "authentication"
            "operation not permitted" in flow || "permission denied" in flow -> "permission_denied"
            "network is down" in flow -> "network_down"
            "timeout" in message || "deadline exceeded" in message -> "timeout"
            "connection refused" in message -> "refused"
            "connection reset" in message -> "reset"
            "unreachable" in message || "no route to host" in message -> "unreachable"
            "nxdomain" in message || "no such host" in message -> "name_not_found"
            "servfail" in message || "server misbehaving" in message -> "dns_server_failure"
            "tls" in message || "handshake" in message -> "handshake"
            "eof" in message -> "unexpected_close"
            "no outbound" in message || "outbound not found" in message -> "missing_outbound"
            else -> "other"
        }
        // Accepts "dial tcp6 " either at the start or after ": ", and yields "tcp" or "udp".
        val dial = socketDial.find(flow.trimStart())?.groupValues?.get(1)
        // Order matters: a dns category always gives dns_query, even when the message mentions
        // tls.
        val stage = when {
            category == "dns" -> "dns_query"
            "quic handshake" in flow -> "quic_handshake"
            cause == "certificate" || "tls:" in flow || "tls handshake" in flow -> "tls_handshake"
            "authentication failed" in flow -> "proxy_auth"
            dial == "tcp" -> "tcp_connect"
            dial == "udp" -> "udp_connect"
            open != null -> "outbound_connect"
            message.trimStart().startsWith("connection upload") ||
                message.trimStart().startsWith("connection download") -> "transfer"
            category == "routing" -> "routing"
            else -> "unknown"
        }
        // True only when an opened connection's protocol failed at a stage that protocol performs
        // against the node itself.
        val protocolStage = open != null && when (protocol) {
            "vless" -> stage in setOf("tcp_connect", "tls_handshake")
            "anytls" -> stage in setOf("tcp_connect", "tls_handshake")
            "hysteria2" -> stage in setOf("udp_connect", "tls_handshake", "quic_handshake", "proxy_auth")
            else -> false
        }
        // Applies to proxy outbounds only. Without a protocol stage, the host must appear in the
        // error text and the stage must be connection-level.
        val nodeEndpoint = outbound == "proxy" && when {
            protocolStage -> true
            !targetEndpoint -> false
            else -> stage in setOf("tcp_connect", "udp_connect", "tls_handshake", "quic_handshake", "proxy_auth")
        }
        // The direct checks run first; for example, a proxy outbound at the transfer stage with no
        // host gives proxy_outbound.
        val scope = when {
            outbound == "direct" || kind == "direct-dns" -> "direct_website"
            kind == "node-dns" || nodeEndpoint || targetEndpoint && stage == "dns_query" -> "node"
            outbound == "proxy" || kind == "proxy-dns" -> "proxy_outbound"
            else -> "unknown"
        }
        // Only bounded labels and the masked host are returned.
        return buildMap {
            put("level", h.groupValues[1].lowercase()); put("category", category); put("cause", cause)
            put("scope", scope); put("stage", stage)
            outbound?.let { put("outbound", it) }; protocol?.let { put("outbound_protocol", it) }
            // The host is only ever emitted masked, and only when the message names it or the
            // scope is node.
            if (host.isNotEmpty() && (targetMarker || scope == "node")) put("node_host", maskedHost)
            // An empty kind is never in roles, so the key is omitted.
            kind.takeIf(roles::contains)?.let { put("outbound_or_inbound", it) }
        }
    }

    private companion object {
        val ansi = Regex("\\u001B\\[[0-9;]*m")
        /**
         * Level, an optional numeric id, an optional bracketed prefix, then tag and optional kind,
         * ending in a colon.
         */
        val header = Regex("^(WARN|ERROR|FATAL|PANIC)(?:\\[\\d+])?\\s+(?:\\[[^]\\r\\n]+]\\s+)?([a-zA-Z0-9/_-]+)(?:\\[([a-z-]+)])?:")
        val openOutbound = Regex("^\\s*(?:open (?:packet )?connection to .+?|listen packet connection(?: using)?)\\s+using outbound/(direct|vless|hysteria2|anytls)\\[(direct|proxy)]\\s*:\\s*")
        val socketDial = Regex("(?:^|:\\s+)dial (tcp|udp)[46]?\\s")
        // sing-box outbound/inbound `type[kind]` tag tokens: the role (kind) and the protocol (type).
        val roles = setOf("direct", "proxy", "proxy-dns", "direct-dns", "node-dns", "vpn-in")
        val protocols = setOf("direct", "vless", "hysteria2", "anytls")
    }
}

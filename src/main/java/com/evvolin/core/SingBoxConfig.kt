/*
 * Builds a sing-box JSON configuration string from a node share URI and a set of routing rules.
 * create assembles the log, DNS, TUN inbound, outbound and route sections, and calls outbound to
 * turn the node's URI into the outbound tagged "proxy"; outbound in turn calls tls for its TLS
 * block. The sections refer to each other only through string tags ("proxy", "direct", "vpn-in"
 * and the three DNS server tags), so renaming one tag means updating every place that uses it. In
 * RoutingMode.AUTO, domain and IP split rules are added and direct is the default; any other mode
 * sends DNS and traffic to the proxy by default.
 */
package com.evvolin.core

import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object SingBoxConfig {
    const val CORE_VERSION = "1.12.25"
    /**
     * Returns the whole config serialized as one JSON string. It throws ClientFailure whenever
     * outbound rejects the node, so no partial config is ever produced.
     */
    fun create(node: Node, rules: RoutingRules, mode: RoutingMode): String = buildJsonObject {
        putJsonObject("log") { put("level", "warn") }
        putJsonObject("dns") {
            putJsonArray("servers") {
                add(buildJsonObject {
                    put("type", "local")
                    put("tag", "direct-dns")
                })
                // A second local resolver used as the proxy outbound's domain_resolver (see the
                // outbounds section). Resolving the node's own hostname therefore does not go
                // through proxy-dns, which itself needs the proxy outbound.
                add(buildJsonObject { put("type", "local"); put("tag", "node-dns") })
                add(buildJsonObject {
                    put("type", "https")
                    put("tag", "proxy-dns")
                    put("server", "1.1.1.1")
                    put("path", "/dns-query")
                    // DoH queries leave through the outbound tagged "proxy", which outbound always
                    // sets as the tag.
                    put("detour", "proxy")
                })
            }
            // The final server handles any query that no DNS rule matches. In AUTO mode that means
            // local resolution unless a proxy suffix matched.
            put("final", if (mode == RoutingMode.AUTO) "direct-dns" else "proxy-dns")
            put("strategy", "ipv4_only")
            put("reverse_mapping", true)
            put("independent_cache", true)
            putJsonArray("rules") {
                // In non-AUTO modes the rules array stays empty, so every query goes to proxy-dns.
                // The proxy-suffix rule is added before the direct one, so a domain listed in both
                // resolves through proxy-dns.
                if (mode == RoutingMode.AUTO) {
                    if (rules.proxy_domain_suffix.isNotEmpty()) {
                        add(buildJsonObject {
                            putStrings("domain_suffix", rules.proxy_domain_suffix)
                            put("server", "proxy-dns")
                        })
                    }
                    if (rules.direct_domain_suffix.isNotEmpty()) {
                        add(buildJsonObject {
                            putStrings("domain_suffix", rules.direct_domain_suffix)
                            put("server", "direct-dns")
                        })
                    }
                }
            }
        }
        putJsonArray("inbounds") {
            add(buildJsonObject {
                put("type", "tun")
                put("tag", "vpn-in")
                put("interface_name", "tun0")
                putStrings("address", listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"))
                put("mtu", 1400)
                put("auto_route", true)
                put("strict_route", true)
                put("stack", "mixed")
            })
        }
        putJsonArray("outbounds") {
            // Adding the pair to the outbound's map yields a new map with domain_resolver set.
            // outbound never writes that key itself, so nothing is overwritten.
            add(JsonObject(outbound(node) + ("domain_resolver" to JsonPrimitive("node-dns"))))
            add(buildJsonObject { put("type", "direct"); put("tag", "direct") })
        }
        putJsonObject("route") {
            put("auto_detect_interface", true)
            // Traffic that matches no rule below goes direct in AUTO mode and through the proxy in
            // any other mode.
            put("final", if (mode == RoutingMode.AUTO) "direct" else "proxy")
            putJsonObject("default_domain_resolver") {
                put("server", "direct-dns")
                put("strategy", "ipv4_only")
            }
            // The rule order matters because the first match wins: probe redirects come first and
            // are emitted in every mode, then sniffing, DNS hijack, and last the AUTO-only split
            // rules.
            putJsonArray("rules") {
                // Probe traffic to each target is sent through the proxy to its origin on port 443.
                ProxyPathProbe.destinations.forEach { (target, origin) ->
                    add(buildJsonObject {
                        put("inbound", "vpn-in")
                        put("network", "tcp")
                        put("port", ProxyPathProbe.PORT)
                        // Each probe target is matched as a single address. Matching connections
                        // are rewritten to the origin on port 443 and forced through the proxy.
                        put("ip_cidr", "$target/32")
                        put("action", "route")
                        put("outbound", "proxy")
                        put("override_address", origin)
                        put("override_port", 443)
                    })
                }
                // Sniffing runs before the hijack rule so that the dns protocol match below can
                // see the detected protocol.
                add(buildJsonObject { put("action", "sniff") })
                add(buildJsonObject { put("protocol", "dns"); put("action", "hijack-dns") })
                if (mode == RoutingMode.AUTO) {
                    add(buildJsonObject {
                        // Private addresses go direct before any domain rule is checked, so a
                        // proxy suffix never captures LAN traffic.
                        put("ip_is_private", true); put("outbound", "direct")
                    })
                    if (rules.proxy_domain_suffix.isNotEmpty()) {
                        add(buildJsonObject {
                            putStrings("domain_suffix", rules.proxy_domain_suffix)
                            put("outbound", "proxy")
                        })
                    }
                    if (rules.direct_domain_suffix.isNotEmpty()) {
                        add(buildJsonObject {
                            putStrings("domain_suffix", rules.direct_domain_suffix)
                            put("outbound", "direct")
                        })
                    }
                    // IP CIDRs are checked after both domain lists. An address that matches none
                    // of the rules falls through to the direct final route.
                    if (rules.direct_ip_cidr.isNotEmpty()) add(buildJsonObject {
                        putStrings("ip_cidr", rules.direct_ip_cidr)
                        put("outbound", "direct")
                    })
                }
            }
        }
    }.toString()

    /**
     * Parses the node's share URI, checks it strictly and maps its query parameters onto a
     * sing-box outbound tagged "proxy". Any failure other than a ClientFailure is reported as a
     * generic ClientFailure.
     */
    fun outbound(node: Node): JsonObject {
        return try {
            val uri = URI(node.uri)
            // hy2 is accepted as an alias of hysteria2. An unknown or missing scheme is rejected
            // here.
            val protocol = when (uri.scheme?.lowercase()) {
                "vless" -> "vless"
                "hysteria2", "hy2" -> "hysteria2"
                "anytls" -> "anytls"
                else -> throw ClientFailure("不支持此节点协议")
            }
            require(protocol == node.protocol)
            // URI.port is -1 when the URI has no port, so a missing port fails this check.
            require(uri.port in 1..65535)
            // URI.getHost returns IPv6 literals wrapped in brackets, for example "[::1]". The
            // brackets are stripped so that sing-box gets a bare address.
            val server = uri.host?.takeIf(String::isNotBlank)?.removePrefix("[")?.removeSuffix("]")
                ?: throw IllegalArgumentException()
            // The credential is the percent-decoded user-info. decode escapes '+' first, so a
            // literal plus in a password survives instead of turning into a space.
            val credential = requireNotNull(uri.rawUserInfo).decode()
            require(credential.isNotEmpty())
            // Empty segments are dropped. A key without '=' maps to "", and a repeated key keeps
            // its last value. For example, "a=1&b&a=2" becomes {a=2, b=""}.
            val q = uri.rawQuery.orEmpty().split('&').filter(String::isNotEmpty).associate {
                val p = it.split('=', limit = 2); p[0].decode() to p.getOrNull(1).orEmpty().decode()
            }
            buildJsonObject {
                put("type", protocol)
                put("tag", "proxy")
                put("server", server)
                put("server_port", uri.port)
                when (protocol) {
                    "vless" -> {
                        // The round trip requires the canonical UUID form, compared without regard
                        // to case. A lenient form such as "1-1-1-1-1" parses but does not match,
                        // so it is rejected.
                        require(UUID.fromString(credential).toString().equals(credential, true))
                        require(q["encryption"] == null || q["encryption"] == "none")
                        put("uuid", credential)
                        q["flow"]?.takeIf(String::isNotBlank)?.let {
                            require(it == "xtls-rprx-vision")
                            put("flow", it)
                        }
                        // An explicit security parameter wins. Otherwise tls=1 means TLS, and
                        // anything else means no TLS.
                        val security = q["security"] ?: if (q["tls"] == "1") "tls" else "none"
                        require(security in setOf("none", "tls", "reality"))
                        if (security != "none") put(
                            "tls",
                            tls(server, q, security == "reality", fingerprint = true)
                        )
                        // Both a missing and an empty type default to plain TCP, which needs no
                        // transport object.
                        when (q["type"].orEmpty().ifEmpty { "tcp" }) {
                            "tcp" -> Unit
                            "ws" -> putJsonObject("transport") {
                                put("type", "ws")
                                put(
                                    "path",
                                    q["path"] ?: "/"
                                ); q["host"]?.let { putJsonObject("headers") { put("Host", it) } }
                                q["ed"]?.let {
                                    // A non-numeric ed value throws NumberFormatException, which
                                    // ends up as the generic ClientFailure below.
                                    val v = it.toInt(); require(v >= 0); put(
                                    "max_early_data",
                                    v
                                )
                                }; q["eh"]?.let { put("early_data_header_name", it) }
                            }

                            "grpc" -> putJsonObject("transport") {
                                // When serviceName is absent, path is used as the gRPC service
                                // name, and an empty name is used if both are absent.
                                put("type", "grpc"); put(
                                "service_name",
                                q["serviceName"] ?: q["path"].orEmpty()
                            )
                            }

                            "httpupgrade" -> putJsonObject("transport") {
                                put("type", "httpupgrade"); q["host"]?.let {
                                put(
                                    "host",
                                    it
                                )
                            }; put(
                                "path",
                                q["path"] ?: "/"
                            )
                            }

                            "h2", "http" -> putJsonObject("transport") {
                                put("type", "http")
                                // A comma-separated host list becomes a JSON array. For example,
                                // "a.com,b.com" becomes ["a.com","b.com"].
                                q["host"]?.let { putStrings("host", it.split(',')) }
                                put("path", q["path"] ?: "/")
                            }

                            else -> throw ClientFailure("暂不支持此 VLESS 传输方式")
                        }
                        // This check runs after the transport is chosen. Any headerType other than
                        // none is rejected, whatever the transport.
                        if (q["headerType"] != null && q["headerType"] != "none") throw ClientFailure("暂不支持 VLESS TCP 伪装头")
                    }

                    "hysteria2" -> {
                        put("password", credential)
                        // Hysteria2 always uses TLS, without uTLS, because fingerprint is false.
                        put("tls", tls(server, q, reality = false, fingerprint = false))
                        q["obfs"]?.takeIf(String::isNotBlank)?.let {
                            if (it != "salamander") throw ClientFailure("此 HY2 混淆方式暂不支持")
                            putJsonObject("obfs") {
                                put("type", it)
                                put(
                                    "password",
                                    q["obfs-password"]?.takeIf(String::isNotBlank)
                                        ?: throw ClientFailure("HY2 混淆缺少密码")
                                )
                            }
                        }
                        listOf("upmbps" to "up_mbps", "downmbps" to "down_mbps").forEach { (k, v) ->
                            q[k]?.let {
                                // Bandwidth values must be positive integers. "0" or "abc" fails.
                                val m = it.toInt(); require(m > 0); put(v, m)
                            }
                        }
                        // Port ranges are converted to sing-box syntax. For example,
                        // "20000-30000,443" becomes ["20000:30000","443"].
                        q["mport"]?.let { putStrings("server_ports", it.split(',').map { v -> v.replace('-', ':') }) }
                        q["hopInterval"]?.let {
                            // A bare number is treated as seconds. "30" becomes "30s", while "1m"
                            // passes through unchanged.
                            val hop = if (it.all(Char::isDigit)) it + "s" else it; put(
                            "hop_interval",
                            hop
                        )
                        }
                    }

                    "anytls" -> {
                        put("password", credential)
                        put("tls", tls(server, q, reality = false, fingerprint = true))
                    }
                }
                // Key matching ignores case and looks for substrings, so keys such as pinSHA256 or
                // a certificate parameter reject the node.
                if (q.keys.any {
                    it.lowercase().contains("pinsha") || it.lowercase().contains("certificate")
                }) throw ClientFailure("暂不支持证书固定参数")
            }
        } catch (error: ClientFailure) {
            // Rethrown unchanged so that its specific message reaches the caller instead of the
            // generic one.
            throw error
        } catch (error: Exception) {
            throw ClientFailure("节点参数无效")
        }
    }

    /**
     * Builds the TLS block from query parameters. The server name comes from sni, then peer, then
     * the server host.
     */
    private fun tls(
        server: String,
        q: Map<String, String>,
        reality: Boolean,
        fingerprint: Boolean
    ): JsonObject =
        buildJsonObject {
            put("enabled", true)
            put("server_name", q["sni"] ?: q["peer"] ?: server)
            (q["allowInsecure"] ?: q["insecure"] ?: q["skip-cert-verify"])?.let { value ->
                require(value in setOf("1", "0", "true", "false"))
                put("insecure", value == "1" || value == "true")
            }
            q["alpn"]?.takeIf(String::isNotBlank)?.let { putStrings("alpn", it.split(',')) }
            // uTLS is added only when the caller allows a fingerprint and either Reality is in use
            // or fp is given. Reality without fp defaults to chrome.
            if (fingerprint && (reality || !q["fp"].isNullOrBlank())) putJsonObject("utls") {
                put(
                    "enabled",
                    true
                ); put("fingerprint", q["fp"].orEmpty().ifEmpty { "chrome" })
            }
            if (reality) putJsonObject("reality") {
                put("enabled", true)
                // Reality needs a non-blank public key. A missing sid becomes an empty short_id.
                put("public_key", q["pbk"]?.takeIf(String::isNotBlank) ?: throw ClientFailure("Reality 节点缺少公钥"))
                put("short_id", q["sid"].orEmpty())
            }
        }

    // Percent-decodes a URI component.
    private fun String.decode() = URLDecoder.decode(replace("+", "%2B"), "UTF-8")
    /**
     * Writes each value as a string element of a new JSON array under the given name. An empty
     * iterable gives an empty array.
     */
    private fun JsonObjectBuilder.putStrings(name: String, values: Iterable<String>) =
        putJsonArray(name) { values.forEach { add(it) } }
}

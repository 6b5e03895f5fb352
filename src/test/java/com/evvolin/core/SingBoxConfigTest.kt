/*
 * Checks SingBoxConfig in two parts: outbound turns a node's share URI into one sing-box outbound
 * object, and create wraps that outbound with routing rules and a tun inbound into a full config.
 * Expected values are parsed with kotlinx Json and compared as JsonElements, so key order and
 * whitespace in the literals do not matter. Unsupported or invalid parameters must fail with a
 * ClientFailure whose message is the user-facing text.
 */
package com.evvolin.core

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SingBoxConfigTest {
    private val id = "b831381d-6324-4d53-ad4f-8cda48b30811"
    private val vless = "vless://$id@v.example:443"

    private fun json(text: String): JsonElement = Json.parseToJsonElement(text)
    /**
     * The node's protocol name is passed apart from the URI, so a scheme such as hy2 still needs
     * "hysteria2" here.
     */
    private fun out(uri: String, protocol: String = "vless") = SingBoxConfig.outbound(Node("n", protocol, uri))

    @Test
    fun vlessTransports() {
        // A plain TCP transport produces no transport key at all.
        assertNull(out("$vless?type=tcp")["transport"])
        mapOf(
            // '+' in a query value stays literal instead of becoming a space.
            "type=ws&path=%2Fa+b&host=h.example&ed=2048&eh=Sec-WebSocket-Protocol" to
                """{"type":"ws","path":"/a+b","headers":{"Host":"h.example"},"max_early_data":2048,"early_data_header_name":"Sec-WebSocket-Protocol"}""",
            "type=grpc&serviceName=svc" to """{"type":"grpc","service_name":"svc"}""",
            "type=httpupgrade&host=h.example&path=%2Fup" to """{"type":"httpupgrade","host":"h.example","path":"/up"}""",
            "type=h2&host=a.example,b.example" to """{"type":"http","host":["a.example","b.example"],"path":"/"}""",
        ).forEach { (query, transport) -> assertEquals(query, json(transport), out("$vless?$query")["transport"]) }
    }

    @Test
    fun vlessReality() {
        val expected = """{"type":"vless","tag":"proxy","server":"v.example","server_port":443,"uuid":"$id",
            "flow":"xtls-rprx-vision","tls":{"enabled":true,"server_name":"s.example",
            "utls":{"enabled":true,"fingerprint":"firefox"},"reality":{"enabled":true,"public_key":"PBK","short_id":"ab12"}}}"""
        // reality turns on TLS with a reality block; sni, fp, pbk and sid map to server_name, the
        // uTLS fingerprint, public_key and short_id, and the outbound tag is "proxy".
        assertEquals(json(expected), out("$vless?security=reality&sni=s.example&fp=firefox&pbk=PBK&sid=ab12&flow=xtls-rprx-vision"))
    }

    @Test
    fun hysteria2AndAnyTls() {
        // hy2 gets no uTLS even with fp; a bare-number hop interval is in seconds.
        val hy2 = "hy2://secret@h.example:8443?sni=s.example&fp=chrome&obfs=salamander&obfs-password=a+b&upmbps=50&downmbps=200&hopInterval=30"
        // hopInterval=30 becomes "30s", and the obfs password "a+b" keeps its '+'.
        assertEquals(json("""{"type":"hysteria2","tag":"proxy","server":"h.example","server_port":8443,"password":"secret",
            "tls":{"enabled":true,"server_name":"s.example"},"obfs":{"type":"salamander","password":"a+b"},
            "up_mbps":50,"down_mbps":200,"hop_interval":"30s"}"""), out(hy2, "hysteria2"))
        assertEquals(json("""{"type":"anytls","tag":"proxy","server":"a.example","server_port":443,"password":"secret",
            "tls":{"enabled":true,"server_name":"s.example"}}"""), out("anytls://secret@a.example:443?sni=s.example", "anytls"))
    }

    @Test
    fun rejections() {
        // Each case gives the URI, the protocol and the expected message; the URI is also the
        // assertion message, so a failure names the case.
        listOf(
            Triple("$vless?type=kcp", "vless", "暂不支持此 VLESS 传输方式"),
            Triple("hy2://secret@h.example:443?obfs=salamander", "hysteria2", "HY2 混淆缺少密码"),
            Triple("anytls://secret@a.example:443?pinSHA256=AB", "anytls", "暂不支持证书固定参数"),
            Triple("$vless?flow=xtls-rprx-direct", "vless", "节点参数无效"),
            Triple("vless://not-a-uuid@v.example:443", "vless", "节点参数无效"),
        ).forEach { (uri, protocol, message) ->
            assertEquals(uri, message, assertThrows(ClientFailure::class.java) { out(uri, protocol) }.message)
        }
    }

    private val rules = RoutingRules(1, "t", "", 24, listOf("p.example"), listOf("d.example"), listOf("10.0.0.0/8"))
    private fun create(mode: RoutingMode) =
        json(SingBoxConfig.create(Node("n", "vless", vless), rules, mode)).jsonObject

    /**
     * Counts the rules in a section that match by domain_suffix.
     */
    private fun JsonObject.suffixRules(section: String) =
        getValue(section).jsonObject.getValue("rules").jsonArray.count { "domain_suffix" in it.jsonObject }

    @Test
    fun routingModes() {
        val auto = create(RoutingMode.AUTO)
        assertEquals("direct", auto["route"]!!.jsonObject["final"]!!.jsonPrimitive.content)
        // In AUTO mode both route and DNS get two suffix rules, for the one proxy and the one
        // direct suffix, and the direct CIDR appears in the route.
        assertEquals(2, auto.suffixRules("route"))
        assertEquals(2, auto.suffixRules("dns"))
        assertTrue(auto["route"].toString().contains("10.0.0.0/8"))
        val global = create(RoutingMode.GLOBAL)
        // GLOBAL sends everything to the proxy, so neither suffix rules nor the direct CIDR
        // appear.
        assertEquals("proxy", global["route"]!!.jsonObject["final"]!!.jsonPrimitive.content)
        assertEquals(0, global.suffixRules("route"))
        assertEquals(0, global.suffixRules("dns"))
        assertFalse(global["route"].toString().contains("10.0.0.0/8"))
    }

    @Test
    fun tunInbound() {
        val config = create(RoutingMode.AUTO)
        val tun = config["inbounds"]!!.jsonArray.single().jsonObject
        assertEquals("tun", tun["type"]!!.jsonPrimitive.content)
        assertEquals(1400, tun["mtu"]!!.jsonPrimitive.int)
        // The probe rules match the inbound by the same tag.
        val tag = tun["tag"]!!.jsonPrimitive.content
        assertEquals("vpn-in", tag)
        val inbounds = config["route"]!!.jsonObject["rules"]!!.jsonArray.mapNotNull { it.jsonObject["inbound"]?.jsonPrimitive?.content }
        // Exactly one route rule per ProxyPathProbe destination names an inbound, and each uses
        // the tun inbound's tag.
        assertEquals(List(ProxyPathProbe.destinations.size) { tag }, inbounds)
        // One IPv4 and one IPv6 address, as literals (no lookup).
        val addresses = tun["address"]!!.jsonArray.map { InetAddress.getByName(it.jsonPrimitive.content.substringBefore('/')) }
        // Sorting by class name makes the check independent of address order, since Inet4Address
        // sorts before Inet6Address.
        assertEquals(listOf(Inet4Address::class.java, Inet6Address::class.java), addresses.map { it.javaClass }.sortedBy { it.name })
    }
}

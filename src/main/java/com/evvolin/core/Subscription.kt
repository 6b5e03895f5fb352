package com.evvolin.core

import java.net.URI
import java.net.URLDecoder
import java.util.Base64

object Subscription {
    fun parse(body: String): List<Node> {
        try {
            // The basic decoder rejects line breaks, so whitespace is stripped first.
            val decoded = Base64.getDecoder().decode(body.filterNot(Char::isWhitespace))
            val nodes = decoded
                .utf8()
                .lineSequence()
                .map { it.trim() }
                .filter(String::isNotEmpty)
                .mapNotNull(::parseLine)
                .toList()
            // Empty results or over 10,000 nodes count as failure.
            require(nodes.isNotEmpty() && nodes.size <= 10_000)
            return nodes
        } catch (e: Exception) {
            // Every failure, including one malformed supported line, becomes this ClientFailure.
            throw ClientFailure("节点列表格式异常或没有支持的节点，已保留原有线路")
        }
    }

    // Returns null for unsupported schemes; throws for supported ones that are malformed.
    // The scheme is read from the text, so an unsupported line that is no valid URI is skipped too.
    private fun parseLine(line: String): Node? {
        val scheme = line.substringBefore(':', "").lowercase()
        val protocol = when (scheme) {
            "vless" -> "vless"
            "hysteria2", "hy2" -> "hysteria2"
            "anytls" -> "anytls"
            else -> return null
        }
        val uri = URI(line)
        require(uri.host != null && uri.port in 1..65535 && !uri.rawUserInfo.isNullOrBlank())
        // Escaped so URLDecoder keeps '+' literal, not a space.
        val remark = uri.rawFragment?.replace("+", "%2B")?.let {
            URLDecoder.decode(it, "UTF-8")
        }?.takeIf(String::isNotBlank) ?: "${protocol.uppercase()} 节点"
        return Node(remark, protocol, line)
    }
}

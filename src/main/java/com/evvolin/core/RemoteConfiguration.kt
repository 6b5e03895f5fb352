/*
 * Validates user-entered URLs for the configuration source, update source and login origin, and
 * builds renewal and website links with OkHttp's URL builder. httpsUrl holds the shared HTTPS
 * rules; configurationSourceUrl and validUpdateSource build on it, and validUpdateSource turns any
 * failure into null. configSourceErrorMessage turns a ConfigSourceFailure's stage and cause into a
 * user-facing message.
 */
package com.evvolin.core

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.util.UUID

import javax.net.ssl.SSLException

import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * 校验 HTTPS 地址：必须有主机，不得带用户信息和片段。
 *
 * base 为 true 时还要求没有路径和查询参数，并去掉末尾的斜杠。
 */
fun httpsUrl(value: String, base: Boolean = false): String {
    val uri = URI(value)
    // URI(value) throws URISyntaxException on malformed text, and require throws
    // IllegalArgumentException when any check fails.
    require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null && uri.fragment == null)
    if (base) require((uri.path.isNullOrEmpty() || uri.path == "/") && uri.query == null)
    return if (base) value.trimEnd('/') else value
}

/** 校验登录来源：仅 http/https、有效端口、无路径、查询和片段。 */
fun loginOrigin(value: String): String {
    val uri = URI(value)
    // A port of -1 means the address gives no port.
    require(uri.scheme in setOf("http", "https") && !uri.host.isNullOrBlank() &&
        uri.rawUserInfo == null && (uri.port == -1 || uri.port in 1..65535))
    require((uri.path.isNullOrEmpty() || uri.path == "/") && uri.query == null && uri.fragment == null)
    return value.trimEnd('/')
}

/**
 * 将输入归一到固定配置路径，避免误填入口页或接口路径时下载错误文件。
 *
 * 输入为空时使用默认配置源。
 */
fun configurationSourceUrl(input: String): String {
    // Blank input falls back to the default source; toHttpUrl parses a value httpsUrl has already
    // accepted.
    val base = httpsUrl(input.trim().ifEmpty { "https://config.example/s.json" }).toHttpUrl()
    val path = base.encodedPath.trimEnd('/')
    // Path "/cfg/" trims to "/cfg" and becomes "/cfg/s.json"; "/x/s.json" is kept; a root path "/"
    // gives "/s.json".
    val file = if (path.substringAfterLast('/') == "s.json") path
    else "$path/s.json"
    return base.newBuilder().encodedPath(file).build().toString()
}

/** 更新源格式有效时返回规范化地址，否则返回 null。 */
internal fun validUpdateSource(value: String): String? = runCatching {
    // runCatching catches anything thrown by the checks or by parsing, so invalid input yields
    // null.
    httpsUrl(value.trim()).toHttpUrl().toString()
}.getOrNull()

/**
 * 将低层网络、HTTP 与解析失败收敛为用户可执行的阶段化提示。
 *
 * 非配置源失败返回空字符串；其余提示都附带原配置仍有效的说明。
 */
fun configSourceErrorMessage(error: Exception): String {
    // Any other exception returns the empty string at once, without the trailing note.
    val failure = (error as? ConfigSourceFailure) ?: return ""
    val reason = when (failure.stage) {
        ConfigSourceStage.ADDRESS -> "配置源地址无效，请填写完整的 HTTPS 地址"
        ConfigSourceStage.FORMAT -> "配置文件格式无效，请确认地址指向正确的配置文件"
        ConfigSourceStage.SAVE -> "配置下载和校验成功，但本机保存失败，请检查存储空间"
        // Only the DOWNLOAD stage looks at the cause; causes not matched below get the generic
        // connection message.
        ConfigSourceStage.DOWNLOAD -> when (val cause = failure.cause) {
            is ApiFailure -> when (cause.http) {
                HttpURLConnection.HTTP_FORBIDDEN -> "配置源拒绝访问（HTTP 403），请检查地址或稍后重试"
                HttpURLConnection.HTTP_NOT_FOUND -> "未找到配置文件（HTTP 404），请检查文件路径"
                else -> "配置下载失败（HTTP ${cause.http}）"
            }
            is UnknownHostException -> "无法解析配置源域名，请检查地址或网络"
            is SocketTimeoutException -> "配置下载超时，请检查网络后重试"
            is SSLException -> "配置源证书校验失败，请检查地址或系统时间"
            is ClientFailure -> "配置文件过大或不是有效的 UTF-8 文本"
            else -> "无法连接配置源，请检查网络后重试"
        }
    }
    return "$reason；原配置仍有效"
}

/** 令牌未过期时经商店跳转接口携带令牌登录，否则打开官网。 */
fun renewalUrl(config: DomainConfig, account: Account?, nowSeconds: Long): String {
    // A token that expires exactly at nowSeconds counts as expired.
    if (account == null || account.token_expires_at <= nowSeconds) return websiteUrl(config)
    // encodedPath replaces any path already on the shop address; the builder encodes both query
    // values.
    return config.shop.toHttpUrl().newBuilder()
        .encodedPath("/appApi/redirect")
        .addQueryParameter("target", "${config.shop}/user/shop")
        .addQueryParameter("access_token", account.token)
        .build().toString()
}

/** 官网地址附加一次性随机查询参数。 */
fun websiteUrl(config: DomainConfig): String {
    // Each call adds a new random UUID, so repeated calls give different URLs.
    return config.website.toHttpUrl().newBuilder()
        .addQueryParameter("_", UUID.randomUUID().toString())
        .build().toString()
}

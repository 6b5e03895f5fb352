/*
 * Pins down the user-facing text configSourceErrorMessage builds for each configuration-source
 * failure, and the random query parameter websiteUrl appends to the website address.
 */
package com.evvolin.core

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import javax.net.ssl.SSLException
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class RemoteConfigurationTest {
    private fun message(stage: ConfigSourceStage, cause: Exception) =
        configSourceErrorMessage(ConfigSourceFailure(stage, cause))

    @Test
    fun messagePerStageAndCause() {
        val cause = IllegalArgumentException()
        // For the address, format and save stages the text depends only on the stage, whatever the
        // cause; every message ends with the same suffix.
        mapOf(
            message(ConfigSourceStage.ADDRESS, cause) to "配置源地址无效，请填写完整的 HTTPS 地址",
            message(ConfigSourceStage.FORMAT, cause) to "配置文件格式无效，请确认地址指向正确的配置文件",
            message(ConfigSourceStage.SAVE, cause) to "配置下载和校验成功，但本机保存失败，请检查存储空间",
        ).forEach { (actual, reason) -> assertEquals("$reason；原配置仍有效", actual) }
        // For the download stage the cause picks the text: an ApiFailure by its HTTP status, with
        // statuses other than 403 and 404 getting a generic text that still shows the code, such
        // as 502. The timeout, unknown-host and SSL exceptions are all IOExceptions, so they must
        // be matched before the plain IOException text.
        mapOf(
            ApiFailure(403, "x") to "配置源拒绝访问（HTTP 403），请检查地址或稍后重试",
            ApiFailure(404, "x") to "未找到配置文件（HTTP 404），请检查文件路径",
            ApiFailure(502, "x") to "配置下载失败（HTTP 502）",
            UnknownHostException() to "无法解析配置源域名，请检查地址或网络",
            SocketTimeoutException() to "配置下载超时，请检查网络后重试",
            SSLException("x") to "配置源证书校验失败，请检查地址或系统时间",
            ClientFailure("x") to "配置文件过大或不是有效的 UTF-8 文本",
            IOException() to "无法连接配置源，请检查网络后重试",
        ).forEach { (error, reason) -> assertEquals("$reason；原配置仍有效", message(ConfigSourceStage.DOWNLOAD, error)) }
        // Only configuration source failures get a message.
        assertEquals("", configSourceErrorMessage(IOException()))
    }

    @Test
    fun websiteUrlAddsFreshRandomParameter() {
        val config = DomainConfig.DEFAULT
        // Two calls must differ, and dropping the query gives back the configured website, so the
        // only addition is a "_" parameter holding a UUID.
        val (first, second) = List(2) { websiteUrl(config).toHttpUrl() }
        assertEquals(config.website.toHttpUrl(), first.newBuilder().query(null).build())
        assertEquals(listOf("_"), first.queryParameterNames.toList())
        UUID.fromString(first.queryParameter("_"))
        assertNotEquals(first.queryParameter("_"), second.queryParameter("_"))
    }
}

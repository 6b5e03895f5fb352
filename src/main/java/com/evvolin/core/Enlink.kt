/*
 * Decrypts versioned AES-256-GCM values with a Base64 key and checks that a URL is HTTPS with a
 * host and no user info or fragment. Every failure surfaces as a ClientFailure with a fixed
 * message.
 */
package com.evvolin.core

import java.net.URI
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Enlink {
    // Expects "v1." followed by Base64 of a 12-byte nonce and the AES-GCM ciphertext with its tag.
    fun decrypt(value: String, keyBase64: String): String {
        // A blank key fails before the try block, so it keeps its own message instead of the
        // generic one.
        if (keyBase64.isBlank()) {
            throw ClientFailure("尚未配置 Enlink 密钥，账户已登录，节点暂无法更新")
        }
        try {
            require(value.length <= 8192 && value.startsWith("v1."))
            val key = Base64.getDecoder().decode(keyBase64)
            val data = Base64.getDecoder().decode(value.drop(3))
            // More than 28 bytes leaves room for the 12-byte nonce, the 16-byte tag and at least
            // one byte of ciphertext.
            require(key.size == 32 && data.size > 28)
            return Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, data.copyOfRange(0, 12)))
                // doFinal verifies the tag, so altered data or a wrong key throws into the catch
                // below.
                doFinal(data.copyOfRange(12, data.size)).utf8()
            }
        } catch (_: Exception) {
            throw ClientFailure("订阅地址解密或认证失败")
        }
    }

    fun validateUrl(value: String): String {
        try {
            val url = URI(value)
            require(
                url.scheme == "https" &&
                    url.rawUserInfo == null &&
                    url.fragment == null &&
                    url.host != null,
            )
        } catch (_: Exception) {
            throw ClientFailure("订阅地址无效，请更新节点后重试")
        }
        return value
    }
}

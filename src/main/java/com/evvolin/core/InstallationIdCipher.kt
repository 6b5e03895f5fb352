package com.evvolin.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM with a key derived from keyText by SHA-256. An id is Base64 of a 12-byte nonce and
 * the ciphertext of a 36-character UUID with its 16-byte tag: 88 characters.
 */
class InstallationIdCipher(keyText: String) {
    private val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keyText.toByteArray(Charsets.UTF_8)), "AES")

    fun encrypt(id: String): String {
        val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
        return Base64.getEncoder().encodeToString(nonce + cipher.doFinal(id.toByteArray(Charsets.UTF_8)))
    }

    // Throws when the text is not an id this key encrypted.
    fun decrypt(value: String): String {
        val data = Base64.getDecoder().decode(value)
        require(data.size == 64)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, 12))
        val id = cipher.doFinal(data, 12, data.size - 12).utf8()
        require(UUID.fromString(id).toString() == id)
        return id
    }
}

package com.example.nejat.security

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM over the tactical key: the key text is hashed with SHA-256 into the AES key, and a
 * packet is Base64 of a random 12-byte IV followed by the ciphertext and its tag. A wrong key or
 * an altered packet fails the tag check.
 */
object CryptoEngine {
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    private fun aesKey(key: String): SecretKeySpec =
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)), "AES")

    fun encryptPacket(text: String, key: String): String {
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), GCMParameterSpec(TAG_BITS, iv))
        return Base64.encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun decryptPacket(text: String, key: String): Result<String> = runCatching {
        val bytes = Base64.decode(text.trim(), Base64.NO_WRAP)
        require(bytes.size > IV_BYTES) { "packet too short" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, aesKey(key), GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
    }
}

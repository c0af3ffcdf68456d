/*
 * Encrypts and decrypts strings with AES in GCM mode under one fixed key held by the object.
 * encrypt returns Base64 of the IV followed by the ciphertext and tag. decrypt expects exactly
 * that layout and reads the IV back from the first IV_LENGTH bytes.
 */
package com.example

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object MCrypt {
    private const val ALGORITHM = "AES"
    // Key is truncated or zero-padded to 16 bytes (AES-128)
    private val keyBytes = "PLACEHOLDER_AES_KEY".toByteArray().copyOf(16)
    private val keySpec = SecretKeySpec(keyBytes, ALGORITHM)
    // A random IV per message, sent in front of the ciphertext
    private const val IV_LENGTH = 12
    /**
     * doFinal appends the 128-bit tag, so 3 bytes of text become 12 + 3 + 16 = 31 bytes, or 44
     * Base64 characters.
     */
    private const val TAG_BITS = 128

    fun encrypt(text: String): String {
        // Empty input maps to empty output without touching the cipher.
        if (text.isEmpty()) return ""
        return try {
            val cipher = Cipher.getInstance(ALGORITHM + "/GCM/NoPadding")
            // A fresh IV per call matters because reusing an IV with the same key under GCM breaks
            // its confidentiality.
            val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, GCMParameterSpec(TAG_BITS, iv))
            val plainTextBytes = text.toByteArray(Charsets.UTF_8)
            val cipherBytes = iv + cipher.doFinal(plainTextBytes)
            Base64.encodeToString(cipherBytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            e.printStackTrace()
            text
        }
    }

    fun decrypt(text: String): String {
        if (text.isEmpty()) return ""
        return try {
            val cipher = Cipher.getInstance(ALGORITHM + "/GCM/NoPadding")
            val cipherBytes = Base64.decode(text, Base64.DEFAULT)
            // The IV comes from the first 12 decoded bytes, and the rest goes to doFinal, which
            // also checks the tag, so tampered or truncated input throws.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, GCMParameterSpec(TAG_BITS, cipherBytes, 0, IV_LENGTH))
            val plainTextBytes = cipher.doFinal(cipherBytes, IV_LENGTH, cipherBytes.size - IV_LENGTH)
            String(plainTextBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            text
        }
    }
}

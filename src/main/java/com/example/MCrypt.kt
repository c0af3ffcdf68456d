package com.example

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object MCrypt {
    private const val ALGORITHM = "AES"
    // Key is truncated or zero-padded to 16 bytes (AES-128)
    private val keyBytes = "PLACEHOLDER_AES_KEY".toByteArray().copyOf(16)
    private val keySpec = SecretKeySpec(keyBytes, ALGORITHM)

    fun encrypt(text: String): String {
        if (text.isEmpty()) return ""
        return try {
            val cipher = Cipher.getInstance(ALGORITHM + "/ECB/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, keySpec)
            val plainTextBytes = text.toByteArray(Charsets.UTF_8)
            val cipherBytes = cipher.doFinal(plainTextBytes)
            Base64.encodeToString(cipherBytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            e.printStackTrace()
            text
        }
    }

    fun decrypt(text: String): String {
        if (text.isEmpty()) return ""
        return try {
            val cipher = Cipher.getInstance(ALGORITHM + "/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec)
            val cipherBytes = Base64.decode(text, Base64.DEFAULT)
            val plainTextBytes = cipher.doFinal(cipherBytes)
            String(plainTextBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            text
        }
    }
}

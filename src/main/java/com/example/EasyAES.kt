/*
 * Encrypts and decrypts strings with AES under one fixed 16-byte key, carrying ciphertext as
 * URL-safe Base64 without padding or line breaks. Empty input returns empty. Any failure returns
 * the input unchanged, so the result alone does not show whether the call worked.
 */
package com.example

import android.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object EasyAES {
    private const val ALGORITHM = "AES"
    private val keyBytes = "AES_KEY_PLACEHOLDER"
        .toByteArray(Charsets.UTF_8)
        .copyOf(16)
    private val keySpec = SecretKeySpec(keyBytes, ALGORITHM)

    fun encrypt(strToEncrypt: String): String {
        if (strToEncrypt.isEmpty()) return ""
        return try {
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, keySpec)
            Base64.encodeToString(
                cipher.doFinal(strToEncrypt.toByteArray(Charsets.UTF_8)),
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )
        } catch (e: Exception) {
            e.printStackTrace()
            strToEncrypt
        }
    }

    fun decrypt(strToDecrypt: String): String {
        if (strToDecrypt.isEmpty()) return ""
        return try {
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec)
            String(
                cipher.doFinal(
                    Base64.decode(
                        strToDecrypt,
                        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
                    )
                ),
                Charsets.UTF_8
            )
        } catch (e: Exception) {
            e.printStackTrace()
            strToDecrypt
        }
    }
}

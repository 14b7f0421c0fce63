/*
 * String store over a private SharedPreferences file in which both keys and values are
 * AES-encrypted and Base64-encoded. Keys use the ECB cipher, so a given key always maps to the
 * same stored name and can be looked up again. Values use the CBC pair. All three ciphers are
 * created and initialised once in init from a SHA-256 digest of a passphrase and an IV taken from
 * a constant string; any failure there throws SecurePreferencesException. A value that fails to
 * decrypt on read, or to encrypt on write, is removed.
 */
package io.landaria.player.Helpers

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class SecurePreferences(context: Context) {

    private val preferences: SharedPreferences
    private val encryptCipher: Cipher
    private val decryptCipher: Cipher
    private val ecbCipher: Cipher
    /**
     * This is set to true on the only path through init that returns, so encryptKey always
     * encrypts.
     */
    private val encryptionEnabled: Boolean

    class SecurePreferencesException(e: Throwable) : RuntimeException(e)

    init {
        try {
            encryptCipher = Cipher.getInstance(cbcTransformation)
            decryptCipher = Cipher.getInstance(cbcTransformation)
            ecbCipher = Cipher.getInstance(ecbTransformation)

            // This must follow the Cipher.getInstance calls because initCiphers initialises those
            // same objects.
            initCiphers("secret")

            preferences = context.getSharedPreferences("VkPref", Context.MODE_PRIVATE)
            encryptionEnabled = true
        } catch (e: GeneralSecurityException) {
            throw SecurePreferencesException(e)
        } catch (e: UnsupportedEncodingException) {
            throw SecurePreferencesException(e)
        }
    }

    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    protected fun initCiphers(secretKey: String) {
        // The IV length is the cipher's block size, 16 bytes for AES, so only the first 16 bytes
        // of the string are used.
        val ivSpec = createIv("fldsjfodasjifudslfjdsaofshaufihadsf", encryptCipher)
        // The 32-byte SHA-256 digest becomes the AES key, i.e. AES-256.
        val secretKey = createKey(secretKey)

        encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
        decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)
        ecbCipher.init(Cipher.ENCRYPT_MODE, secretKey)
    }

    /**
     * Lookup re-encrypts the key to find the stored name. If decryption fails, the entry is
     * deleted, so later reads return null without failing again.
     */
    operator fun get(key: String): String? {
        val encryptedKey = encryptKey(key)

        if (preferences.contains(encryptedKey)) {
            val encryptedValue = preferences.getString(encryptedKey, null)

            return try {
                decryptValue(encryptedValue)
            } catch (e: SecurePreferencesException) {
                AppLogger.error(e)
                removeKey(encryptedKey)
                null
            }
        }

        return null
    }

    /**
     * A null value deletes the entry. If encryption fails, the old entry is deleted rather than
     * kept.
     */
    operator fun set(key: String, value: String?) {
        val encryptedKey = encryptKey(key)

        if (value == null) {
            removeKey(encryptedKey)
        } else {
            try {
                putEncryptedString(encryptedKey, value)
            } catch (e: SecurePreferencesException) {
                removeKey(encryptedKey)
            }
        }
    }

    /**
     * Base64-decodes the stored text, decrypts it, and decodes the bytes with the default charset.
     */
    protected fun decryptString(encrypted: String?, cipher: Cipher): String? {
        val seq = Base64.decode(encrypted, Base64.NO_WRAP)
        val cleartext = cipherFinal(cipher, seq)

        if (cleartext != null) {
            try {
                return String(cleartext, Charset.defaultCharset())
            } catch (e: UnsupportedEncodingException) {
                throw SecurePreferencesException(e)
            }

        }

        return null
    }

    protected fun encryptString(cleartext: String, cipher: Cipher): String {
        val result: ByteArray?
        result = try {
            cipherFinal(cipher, cleartext.toByteArray(Charset.forName(charsetName)))
        } catch (e: UnsupportedEncodingException) {
            throw SecurePreferencesException(e)
        }

        return Base64.encodeToString(result, Base64.NO_WRAP)
    }

    private fun encryptKey(key: String): String = if (encryptionEnabled) encryptString(key, ecbCipher) else key

    private fun putEncryptedString(key: String, value: String) {
        val encryptedValue = encryptString(value, encryptCipher)
        preferences.edit().putString(key, encryptedValue).apply()
    }

    private fun decryptValue(encryptedValue: String?) = decryptString(encryptedValue, decryptCipher)

    private fun removeKey(encryptedKey: String) {
        preferences.edit().remove(encryptedKey).apply()
    }

    fun remove(key: String) {
        removeKey(encryptKey(key))
    }

    companion object {

        private var cbcTransformation = "AES/CBC/PKCS5Padding"
        private var ecbTransformation = "AES/ECB/PKCS5Padding"
        private var digestAlgorithm = "SHA-256"
        private var charsetName = "UTF-8"

        /**
         * After doFinal the cipher returns to its initialised state, which is why one cipher
         * object can serve every call. Any failure, such as bad padding, is wrapped so that
         * callers catch a single exception type.
         */
        private fun cipherFinal(cipher: Cipher, seq: ByteArray): ByteArray? {
            return try {
                cipher.doFinal(seq)
            } catch (e: Exception) {
                throw SecurePreferencesException(e)
            }

        }

        @Throws(NoSuchAlgorithmException::class)
        fun createKey(secretKey: String): SecretKeySpec {
            val sha = digest(secretKey)

            return SecretKeySpec(sha, cbcTransformation)
        }

        @Throws(NoSuchAlgorithmException::class)
        protected fun digest(secretKey: String): ByteArray {
            val md = MessageDigest.getInstance(digestAlgorithm)
            md.reset()

            return md.digest(secretKey.toByteArray())
        }

        /**
         * ivValue must encode to at least blockSize bytes, or arraycopy throws; any bytes beyond
         * that are ignored.
         */
        fun createIv(ivValue: String, cipher: Cipher): IvParameterSpec {
            val iv = ByteArray(cipher.blockSize)

            System.arraycopy(ivValue.toByteArray(), 0, iv, 0, cipher.blockSize)

            return IvParameterSpec(iv)
        }
    }
}

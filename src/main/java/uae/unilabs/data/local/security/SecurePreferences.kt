package uae.unilabs.data.local.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * A private SharedPreferences file whose string values are stored encrypted: AES/GCM with a key
 * derived from the password (PBKDF2 with a random salt kept in the same file), each value in Base64
 * as the IV followed by the ciphertext. Keys are stored as they are.
 */
class SecurePreferences(context: Context, password: String, sharedPrefFilename: String) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(sharedPrefFilename, Context.MODE_PRIVATE)

    /**
     * Kotlin runs initializers in declaration order. getSalt reads preferences, so preferences
     * must stay declared above this line.
     */
    private val secretKey: SecretKey = deriveKey(password, getSalt())

    fun contains(key: String): Boolean = preferences.contains(key)

    /**
     * A value that does not decrypt with this password, e.g. one stored under another password,
     * reads as the default.
     */
    fun getString(key: String, defaultValue: String?): String? {
        // A missing key gives the default without any decryption.
        val storedValue = preferences.getString(key, null) ?: return defaultValue
        return try {
            decrypt(storedValue)
        } catch (e: GeneralSecurityException) {
            defaultValue
        } catch (e: IllegalArgumentException) {
            // Base64.decode throws this on malformed text. GCMParameterSpec also throws it when
            // the stored bytes are shorter than the 12-byte IV.
            defaultValue
        }
    }

    fun edit(): Editor = Editor(preferences.edit())

    inner class Editor(private val editor: SharedPreferences.Editor) {

        /**
         * A null value removes the key, as in a plain SharedPreferences file.
         */
        fun putString(key: String, value: String?): Editor {
            editor.putString(key, value?.let { encrypt(it) })
            return this
        }

        fun remove(key: String): Editor {
            editor.remove(key)
            return this
        }

        fun apply() {
            editor.apply()
        }
    }

    private fun encrypt(plainText: String): String {
        // A fresh random IV for every value. GCM must never use the same IV twice under one key.
        val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(TAG_LENGTH_BITS, iv))
        val cipherText = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        // Example: "abc" is 3 UTF-8 bytes, plus the 16-byte GCM tag and the 12-byte IV, giving 31
        // bytes and a 44-character Base64 string.
        return Base64.encodeToString(iv + cipherText, Base64.NO_WRAP)
    }

    private fun decrypt(storedValue: String): String {
        val bytes = Base64.decode(storedValue, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        // The first IV_LENGTH bytes are the IV and the rest is the ciphertext with its tag. A
        // wrong key or changed bytes raise AEADBadTagException, which getString catches as a
        // GeneralSecurityException.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_LENGTH_BITS, bytes, 0, IV_LENGTH))
        return String(cipher.doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH), Charsets.UTF_8)
    }

    /**
     * The salt is made once per file and kept in it, so the same password gives the same key.
     */
    private fun getSalt(): ByteArray {
        preferences.getString(KEY_SALT, null)?.let { return Base64.decode(it, Base64.NO_WRAP) }

        val salt = ByteArray(SALT_LENGTH).also { SecureRandom().nextBytes(it) }
        // commit() writes synchronously, so the salt is on disk before any value is encrypted with
        // a key from it. The salt lives under this key in the same file, so callers must not use
        // that key name, and contains() reports it.
        preferences.edit().putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP)).commit()
        return salt
    }

    private fun deriveKey(password: String, salt: ByteArray): SecretKey {
        // 10000 iterations producing 256 bits, i.e. a 32-byte AES-256 key.
        val keySpec = PBEKeySpec(password.toCharArray(), salt, KEY_ITERATIONS, KEY_LENGTH_BITS)
        val keyBytes = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM).generateSecret(keySpec).encoded
        return SecretKeySpec(keyBytes, KEY_ALGORITHM)
    }

    companion object {
        private const val KEY_SALT = "secure_preferences_salt"
        private const val KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1"
        private const val KEY_ITERATIONS = 10000
        private const val KEY_LENGTH_BITS = 256
        private const val KEY_ALGORITHM = "AES"
        private const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"
        private const val SALT_LENGTH = 16
        private const val IV_LENGTH = 12
        private const val TAG_LENGTH_BITS = 128
    }
}

package uae.unilabs.data.local.security

import android.content.Context
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Calendar
import javax.security.auth.x500.X500Principal
import uae.unilabs.utils.BuildUtils

/**
 * Keeps an RSA key pair in the AndroidKeyStore, whose certificate serves CipherUtils as password.
 * Where there is no AndroidKeyStore, createKeys throws and getSigningKey returns null.
 */
class KeyStoreHelper {

    companion object {

        private val TAG = KeyStoreHelper::class.java.simpleName
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val KEY_ALGORITHM_RSA = "RSA"
        private const val KEY_VALIDITY_YEARS = 30

        /**
         * Creates the key pair under the alias unless it exists already, so the key, and with it
         * the password, stays the same on every call.
         */
        fun createKeys(context: Context, alias: String) {
            // An existing pair is kept. Generating again under the same alias would replace the
            // pair, and with it the certificate this helper hands out.
            if (getKeyStore().containsAlias(alias)) {
                return
            }

            val generator = KeyPairGenerator.getInstance(KEY_ALGORITHM_RSA, ANDROID_KEY_STORE)
            // From API 23 the platform fills in the certificate subject, serial and validity
            // itself. Before that, KeyPairGeneratorSpec needs all four set, or build() throws.
            if (BuildUtils.isMarshmallowMinVersion()) {
                generator.initialize(
                    KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        .build()
                )
            } else {
                val start = Calendar.getInstance()
                // Example: a key made today is valid from now until the same date 30 years later.
                val end = Calendar.getInstance().apply { add(Calendar.YEAR, KEY_VALIDITY_YEARS) }
                generator.initialize(
                    KeyPairGeneratorSpec.Builder(context)
                        .setAlias(alias)
                        .setSubject(X500Principal("CN=$alias"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.time)
                        .setEndDate(end.time)
                        .build()
                )
            }
            generator.generateKeyPair()
        }

        /**
         * The certificate of the key pair under the alias, in Base64; null when there is no such
         * key or no AndroidKeyStore.
         */
        fun getSigningKey(alias: String): String? =
            try {
                // AndroidKeyStore entries take no protection parameter. The safe cast yields null
                // for an entry that is not a private key entry.
                val entry = getKeyStore().getEntry(alias, null) as? KeyStore.PrivateKeyEntry
                entry?.certificate?.encoded?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
            } catch (e: Exception) {
                Log.w(TAG, "No key under $alias in the AndroidKeyStore: ${e.message ?: ""}")
                null
            }

        /**
         * A KeyStore must be loaded before use. AndroidKeyStore takes no stream or password, hence
         * null.
         */
        private fun getKeyStore(): KeyStore =
            KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
    }
}

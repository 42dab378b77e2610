package uae.unilabs.data.local.security

import android.content.Context
import android.util.Log
import uae.unilabs.utils.DeviceUtils

class CipherUtils {

    companion object {

        private val TAG = CipherUtils::class.java.simpleName
        private const val KEYSTORE_ALIAS = "yellow_platypus"
        private const val SECURED_SHARED_PREF_FILENAME = "teal_narwall"
        private var userPrefs: SecurePreferences? = null

        /**
         * A null plainText is passed to putString unchanged.
         */
        fun storeSecureStringPreferences(context: Context, key: String, plainText: String?) {
            val prefs = getPasswordBasedSharedPreferences(context, getPassword(context))
            prefs.edit().putString(key, plainText).apply()
        }

        fun retrieveSecureStringPreference(context: Context, key: String): String? {
            val prefs = getPasswordBasedSharedPreferences(context, getPassword(context))
            return prefs.getString(key, null)
        }

        fun removeSecurePreference(context: Context, key: String) {
            val prefs = getPasswordBasedSharedPreferences(context, getPassword(context))
            // Skips the edit when the key is absent, so removing a missing key writes nothing.
            if (prefs.contains(key)) {
                prefs.edit().remove(key).apply()
            }
        }

        /**
         * This method retrieves the key from the AndroidKeystore storage.
         * If no key is available it falls back to [bitShiftEntireString] of the device serial number.
         *
         * This is used to create an key (password) for cipher.
         *
         * @param context the context of either Activity, Fragment or Service.
         * @return the signing key for the encryption of the message
         */
        private fun getPassword(context: Context): String {
            // Create a private key in the AndroidKeyStore
            try {
                // Runs on every read, write and remove; a failure here is only logged, and the
                // password comes from the keystore lookup or the fallback below.
                KeyStoreHelper.createKeys(context, KEYSTORE_ALIAS)
            } catch (e: Exception) {
                Log.w(TAG, "This should never happen. If it can't create a key then let it flow to the fallback scenario.")
            }

            // A null signing key sends every call to the serial-number fallback; the password must
            // stay the same across calls or values stored earlier will no longer read back.
            var password = KeyStoreHelper.getSigningKey(KEYSTORE_ALIAS)
            if (password == null) {
                password = DeviceUtils.getDeviceSerialNumber(context)
                // A null serial becomes an empty string, so the password is then empty.
                password = bitShiftEntireString(password?:"")
            }
            return password
        }

        /**
         * Not a strong encryption scheme. But in any case better than storing the string as is.
         * Not entirely secure as this is only obfuscation and is prone to the
         * weakness that the data would be decrypted if the "password"/serial number is known.
         *
         * @param str string to be "encrypted".
         * @return the string after being "encrypted".
         */
        private fun bitShiftEntireString(str: String): String {
            val value = StringBuilder(str)
            for (i in 0 until value.length) {
                // Shift value of each character in string.
                value.setCharAt(i,  value[i] + 6)
            }
            return value.toString()
        }

        /**
         * This method provides a SharedPreferences file with Secret Key cipher.
         *
         * @param context the context of either Activity, Fragment or Service.
         * @return the Secured Shared Preferences Wrapper [SecurePreferences] object
         */
        private fun getPasswordBasedSharedPreferences(context: Context, password: String): SecurePreferences {
            // The first password passed in wins: later calls reuse the cached instance and ignore
            // their password argument, so a changed password never reaches the file.
            if (userPrefs == null) {
                userPrefs = SecurePreferences(context, password, SECURED_SHARED_PREF_FILENAME)
            }
            return userPrefs!!
        }
    }

}

package uae.unilabs.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

/**
 * Device identity helpers.
 */
class DeviceUtils {
    /**
     * From Android O the value is scoped to the app's signing key and the user, and a factory
     * reset changes it.
     */
    companion object {
        /**
         * The device's ANDROID_ID: stable for this app on this device and needs no permission;
         * null where the device has none.
         */
        @SuppressLint("HardwareIds")
        fun getDeviceSerialNumber(context: Context): String? =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
}

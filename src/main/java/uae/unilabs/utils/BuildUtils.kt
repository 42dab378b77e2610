/*
 * Static checks of whether the running device's SDK level is at least Marshmallow, Nougat, Oreo or
 * Q, each comparing Build.VERSION.SDK_INT against a version code.
 */
package uae.unilabs.utils

import android.os.Build

class BuildUtils {
    companion object {
        fun isMarshmallowMinVersion(): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

        fun isNougatMinVersion(): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

        fun isOreoMinVersion(): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

        fun isQMinVersion(): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }
}

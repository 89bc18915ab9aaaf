/*
 * Builds one DeviceInfo when first loaded, reading the Android ID through the reflected
 * application context and model and manufacturer from Build.
 */
package ai.belmelor.core.common

import android.annotation.SuppressLint
import android.os.Build
import android.provider.Settings

val deviceInfo: DeviceInfo = object : DeviceInfo {
    @SuppressLint("HardwareIds")
    override val id: String = try {
        val context = currentApplicationContext()
        Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )?.takeIf { it.isNotBlank() } ?: "unknown"
    } catch (e: Exception) {
        "unknown"
    }
    override val model: String = Build.MODEL ?: "Unknown"
    override val manufacturer: String = Build.MANUFACTURER ?: "Unknown"
}

/*
 * Builds a single DeviceInfo from android.os.Build fields, captured once when this file's class
 * initializes.
 */
@file:JvmName("DeviceInfoKt")

package ai.belmelor.core.common

import android.os.Build

/**
 * Global device metadata helper.
 */
val deviceInfo = object : DeviceInfo {
    override val model: String = Build.MODEL ?: "Unknown"
    override val manufacturer: String = Build.MANUFACTURER ?: "Unknown"
}

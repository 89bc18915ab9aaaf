package ai.belmelor.core.versioning

/**
 * Parts are compared as numbers: "1.9" is below "1.10", so the URL is returned.
 */
fun updateUrlIfBelowMinimumVersion(
    currentVersionName: String,
    minimumAppVersion: String,
    updateUrl: String,
): String? {
    val minimumVersionValues = minimumAppVersion.split(".")
    val currentVersionValues = currentVersionName.split(".")

    // Missing parts of the shorter version count as 0
    val maxIndex = maxOf(minimumVersionValues.size, currentVersionValues.size)
    for (i in 0 until maxIndex) {
        // Non-numeric parts such as "3-rc" count as 0, like missing ones.
        val minVersion = minimumVersionValues.getOrNull(i)?.toIntOrNull() ?: 0
        val appVersion = currentVersionValues.getOrNull(i)?.toIntOrNull() ?: 0

        // Appversion is above the minimum, no need to look at the rest
        if (appVersion > minVersion) return null

        // appVersion is smaller than minimum version
        if (appVersion != minVersion) return updateUrl
    }
    // Equal versions, for example "1.2" and "1.2.0", need no update.
    return null
}

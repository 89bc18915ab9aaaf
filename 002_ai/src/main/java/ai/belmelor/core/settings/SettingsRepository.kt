package ai.belmelor.core.settings

/**
 * The SDK's user-facing settings, kept in the preferences the SDK was built with.
 */
interface SettingsRepository {
    var uploadImageCount: Int
    var promptManualDimensions: Boolean

    fun resetToDefaults()
}

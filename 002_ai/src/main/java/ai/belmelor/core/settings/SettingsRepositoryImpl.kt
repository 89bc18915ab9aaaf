/*
 * Persists two user settings in Preferences under fixed keys, and each getter passes a default
 * value (5 images, manual dimensions off) to the Preferences read.
 */
package ai.belmelor.core.settings

import ai.belmelor.core.common.Preferences

class SettingsRepositoryImpl(
    private val preferences: Preferences
) : SettingsRepository {

    override var uploadImageCount: Int
        get() = preferences.getInt(KEY_MAX_IMAGE_UPLOAD_COUNT, 5)
        set(value) = preferences.setInt(KEY_MAX_IMAGE_UPLOAD_COUNT, value)

    override var promptManualDimensions: Boolean
        get() = preferences.getBoolean(KEY_PROMPT_MANUAL_DIMENSIONS, false)
        set(value) = preferences.setBoolean(KEY_PROMPT_MANUAL_DIMENSIONS, value)

    /**
     * Writes the getters' default values back through the setters, so both keys end up holding
     * those values.
     */
    override fun resetToDefaults() {
        uploadImageCount = 5
        promptManualDimensions = false
    }

    companion object {
        private const val TAG = "SettingsRepository"
        private const val KEY_MAX_IMAGE_UPLOAD_COUNT = "max_image_upload_count"
        private const val KEY_PROMPT_MANUAL_DIMENSIONS = "prompt_manual_dimensions"
    }
}

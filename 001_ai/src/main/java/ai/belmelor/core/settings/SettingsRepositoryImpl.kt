/*
 * Stores two user settings in SharedPreferences. Each getter reads the stored value every time,
 * falling back to 5 or false. Each setter writes through apply(). resetToDefaults assigns those
 * same defaults through the setters.
 */
package ai.belmelor.core.settings

import android.content.SharedPreferences

class SettingsRepositoryImpl(
    private val sharedPreferences: SharedPreferences
) : SettingsRepository {

    companion object {
        private const val TAG = "SettingsRepository"
        private const val KEY_MAX_IMAGE_UPLOAD_COUNT = "max_image_upload_count"
        private const val KEY_PROMPT_MANUAL_DIMENSIONS = "prompt_manual_dimensions"
    }

    /**
     * The fallback 5 here must match the value resetToDefaults writes, or a reset would differ
     * from a fresh install.
     */
    override var uploadImageCount: Int
        get() = sharedPreferences.getInt(KEY_MAX_IMAGE_UPLOAD_COUNT, 5)
        set(value) {
            sharedPreferences.edit()
                .putInt(KEY_MAX_IMAGE_UPLOAD_COUNT, value)
                .apply()
        }

    override var promptManualDimensions: Boolean
        get() = sharedPreferences.getBoolean(KEY_PROMPT_MANUAL_DIMENSIONS, false)
        set(value) {
            sharedPreferences.edit()
                .putBoolean(KEY_PROMPT_MANUAL_DIMENSIONS, value)
                .apply()
        }

    /**
     * Each assignment runs its own setter, so this makes two separate apply() edits, not one
     * batched commit.
     */
    override fun resetToDefaults() {
        // Set default values
        uploadImageCount = 5
        promptManualDimensions = false
    }
}

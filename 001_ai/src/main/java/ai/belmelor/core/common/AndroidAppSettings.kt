/*
 * Backs AppSettings with an injected SharedPreferences: each setter, remove and clear opens its
 * own edit block, while getters read the preferences directly.
 */
package ai.belmelor.core.common

import android.content.SharedPreferences
import androidx.core.content.edit

class AndroidAppSettings(
    private val sharedPreferences: SharedPreferences
) : AppSettings {

    override fun setString(key: String, value: String) {
        // edit applies asynchronously by default, so later reads see the change at once but the
        // disk write may finish later.
        sharedPreferences.edit { putString(key, value) }
    }

    override fun getString(key: String, defaultValue: String?): String? {
        return sharedPreferences.getString(key, defaultValue)
    }

    override fun setBoolean(key: String, value: Boolean) {
        sharedPreferences.edit { putBoolean(key, value) }
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    override fun remove(key: String) {
        sharedPreferences.edit { remove(key) }
    }

    override fun clear() {
        sharedPreferences.edit { clear() }
    }
}

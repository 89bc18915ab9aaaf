/*
 * Stores typed key-value settings in an Android SharedPreferences instance, and each write opens
 * its own editor, so separate calls are not grouped into one change.
 */
package ai.belmelor.core.common

import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Android implementation of Preferences using SharedPreferences.
 */
class AndroidPreferences(private val sharedPreferences: SharedPreferences) : Preferences {
    override fun setBoolean(key: String, value: Boolean) {
        // The androidx edit helper applies the change asynchronously by default, so the new value
        // is readable in memory at once but reaches disk later.
        sharedPreferences.edit {
            putBoolean(key, value)
        }
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    override fun setInt(key: String, value: Int) {
        sharedPreferences.edit {
            putInt(key, value)
        }
    }

    override fun getInt(key: String, defaultValue: Int): Int {
        return sharedPreferences.getInt(key, defaultValue)
    }

    override fun setString(key: String, value: String) {
        sharedPreferences.edit {
            putString(key, value)
        }
    }

    override fun getString(key: String, defaultValue: String?): String? {
        // A missing key returns defaultValue, which may itself be null.
        return sharedPreferences.getString(key, defaultValue)
    }

    override fun remove(key: String) {
        sharedPreferences.edit {
            remove(key)
        }
    }

    override fun clear() {
        sharedPreferences.edit {
            clear()
        }
    }
}

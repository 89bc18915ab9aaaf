/*
 * Abstracts typed key-value storage, and getters return their default for an absent key, which is
 * false, zero or null unless given.
 */
package ai.belmelor.core.common

/**
 * Preferences interface for storing key-value pairs.
 */
interface Preferences {
    fun setBoolean(key: String, value: Boolean)
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean
    fun setInt(key: String, value: Int)
    fun getInt(key: String, defaultValue: Int = 0): Int
    fun setString(key: String, value: String)
    fun getString(key: String, defaultValue: String? = null): String?
    fun remove(key: String)
    fun clear()
}

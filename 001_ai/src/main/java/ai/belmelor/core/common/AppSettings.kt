package ai.belmelor.core.common

/**
 * Key-value settings interface for storing simple preferences and flags.
 */
interface AppSettings {
    fun setString(key: String, value: String)
    /**
     * Returns the default, which is null unless given, when the key is absent.
     */
    fun getString(key: String, defaultValue: String? = null): String?

    fun setBoolean(key: String, value: Boolean)
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean

    fun remove(key: String)
    fun clear()
}

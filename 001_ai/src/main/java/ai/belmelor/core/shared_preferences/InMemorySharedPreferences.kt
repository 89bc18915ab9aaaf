/*
 * Holds preference values in an in-process map behind Android's SharedPreferences interface, so
 * code that reads and writes preferences runs without disk storage. Getters read the shared map
 * directly, while edits gather in a separate editor and reach the map only when commit or apply
 * runs, so nothing is visible before then.
 */
package ai.belmelor.core.shared_preferences

import android.content.SharedPreferences

class InMemorySharedPreferences : SharedPreferences {
    private val data: MutableMap<String, Any?> = mutableMapOf()

    override fun getAll(): Map<String, *> = data.toMap()

    /**
     * A stored value of another type fails the safe cast and yields the default, so getString on a
     * key holding the Int 5 returns def.
     */
    override fun getString(key: String?, def: String?): String? = data[key] as? String ?: def

    override fun getStringSet(key: String?, def: Set<String>?): Set<String>? =
        data[key] as? Set<String> ?: def

    override fun getInt(key: String?, def: Int): Int = data[key] as? Int ?: def

    override fun getLong(key: String?, def: Long): Long = data[key] as? Long ?: def

    override fun getFloat(key: String?, def: Float): Float = data[key] as? Float ?: def

    override fun getBoolean(key: String?, def: Boolean): Boolean = data[key] as? Boolean ?: def

    override fun contains(key: String?): Boolean = data.containsKey(key)

    override fun edit(): SharedPreferences.Editor = object : SharedPreferences.Editor {
        private val tempMap = mutableMapOf<String, Any?>()
        // Removed keys are tracked apart from tempMap so commit can delete them from the shared
        // map even though this editor never held them.
        private val removed = mutableSetOf<String?>()
        private var cleared = false
        override fun putString(k: String?, v: String?): SharedPreferences.Editor {
            tempMap[k!!] = v
            return this
        }

        override fun putStringSet(k: String?, v: Set<String>?): SharedPreferences.Editor {
            tempMap[k!!] = v
            return this
        }

        override fun putInt(k: String?, v: Int): SharedPreferences.Editor {
            tempMap[k!!] = v
            return this
        }

        override fun putLong(k: String?, v: Long): SharedPreferences.Editor {
            tempMap[k!!] = v
            return this
        }

        override fun putFloat(k: String?, v: Float): SharedPreferences.Editor {
            tempMap[k!!] = v
            return this
        }

        override fun putBoolean(k: String?, v: Boolean): SharedPreferences.Editor {
            tempMap[k!!] = v
            return this
        }

        override fun remove(k: String?): SharedPreferences.Editor {
            tempMap.remove(k)
            removed.add(k)
            return this
        }

        override fun clear(): SharedPreferences.Editor {
            cleared = true
            return this
        }

        // Clear runs first, then removals, then puts, so puts from the same editor survive: with
        // data {a=1}, putInt("b",2) plus clear commits to {b=2}.
        override fun commit(): Boolean {
            if (cleared) data.clear()
            removed.forEach { data.remove(it) }
            data.putAll(tempMap)
            return true
        }

        override fun apply() {
            // Writes happen synchronously on the map, so apply behaves exactly like commit.
            commit()
        }
    }

    override fun registerOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener?) {}
    override fun unregisterOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener?) {}
}

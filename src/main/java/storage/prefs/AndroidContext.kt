/*
 * Typed access to one private preferences file, keyed by the names of the PreferenceKey constants;
 * writes go through apply.
 */
package storage.prefs

import android.content.Context

/**
 * The SDK's stored values, in one SharedPreferences file.
 */
class AndroidContext(context: Context) {
    private val preferences = context.getSharedPreferences("sdk_preferences", Context.MODE_PRIVATE)

    /**
     * A missing key, or a stored null, gives the default, which is empty unless another is passed.
     */
    fun getString(key: PreferenceKey, defaultValue: String = ""): String =
        preferences.getString(key.name, defaultValue) ?: defaultValue

    fun getBoolean(key: PreferenceKey, defaultValue: Boolean = false): Boolean =
        preferences.getBoolean(key.name, defaultValue)

    /**
     * apply() returns at once and writes to disk later; reads in this process see the new value
     * straight away.
     */
    fun put(key: PreferenceKey, value: String) = preferences.edit().putString(key.name, value).apply()

    fun put(key: PreferenceKey, value: Boolean) = preferences.edit().putBoolean(key.name, value).apply()

    fun contains(key: PreferenceKey): Boolean = preferences.contains(key.name)

    fun remove(key: PreferenceKey) = preferences.edit().remove(key.name).apply()
}

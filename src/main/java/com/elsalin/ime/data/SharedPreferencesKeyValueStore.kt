/*
 * Implements the key-value store on Android SharedPreferences: reads go straight to the
 * preferences, while each write opens its own editor and commits it asynchronously with apply, so
 * putEntries writes its whole batch in one commit.
 */
package com.elsalin.ime.data

import android.content.SharedPreferences

/**
 * [KeyValueStore] backed by Android [SharedPreferences].
 */
class SharedPreferencesKeyValueStore(
    private val prefs: SharedPreferences,
) : KeyValueStore {

    override fun getString(key: String, defaultValue: String?): String? =
        prefs.getString(key, defaultValue)

    override fun putString(key: String, value: String?) {
        prefs.edit().run {
            // A null value removes the key instead of storing null, so a later getString returns
            // the caller's default.
            if (value == null) remove(key) else putString(key, value)
        }.apply()
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        prefs.getBoolean(key, defaultValue)

    override fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    override fun putEntries(entries: Map<String, String?>) {
        prefs.edit().apply {
            for ((k, v) in entries) {
                // Unlike putString, an empty string also removes the key here, so mapping "a" to
                // "" deletes "a".
                if (!v.isNullOrEmpty()) putString(k, v) else remove(k)
            }
        }.apply()
    }

    override fun getAllKeys(): Set<String> = prefs.all.keys.toSet()

    override fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    override fun clearAll() {
        prefs.edit().clear().apply()
    }
}

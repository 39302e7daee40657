package com.elsalin.ime.data

/**
 * Small string/boolean key-value storage, so settings and secrets can live in SharedPreferences on
 * the device and in memory in tests. A null or empty value in [putEntries] removes that key.
 */
interface KeyValueStore {
    fun getString(key: String, defaultValue: String?): String?
    fun putString(key: String, value: String?)
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun putEntries(entries: Map<String, String?>)
    fun getAllKeys(): Set<String>
    fun remove(key: String)
    fun clearAll()
}

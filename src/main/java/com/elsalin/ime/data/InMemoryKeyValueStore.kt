/*
 * Keeps strings and booleans in two separate concurrent maps in memory, so the same key can hold
 * one of each and nothing outlives the process.
 */
package com.elsalin.ime.data

import java.util.concurrent.ConcurrentHashMap

class InMemoryKeyValueStore : KeyValueStore {
    private val strings = ConcurrentHashMap<String, String>()
    private val booleans = ConcurrentHashMap<String, Boolean>()

    override fun getString(key: String, defaultValue: String?): String? = strings[key] ?: defaultValue

    override fun putString(key: String, value: String?) {
        // Null means delete, because ConcurrentHashMap cannot hold null values.
        if (value == null) {
            strings.remove(key)
        } else {
            strings[key] = value
        }
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = booleans[key] ?: defaultValue

    override fun putBoolean(key: String, value: Boolean) {
        booleans[key] = value
    }

    override fun putEntries(entries: Map<String, String?>) {
        entries.forEach { (key, value) ->
            if (!value.isNullOrEmpty()) strings[key] = value else strings.remove(key)
        }
    }

    /**
     * Gives a copy of the string keys only; keys that hold only a boolean are not listed.
     */
    override fun getAllKeys(): Set<String> = strings.keys.toSet()

    override fun remove(key: String) {
        // The key is cleared from both maps, since it may be set in either.
        strings.remove(key)
        booleans.remove(key)
    }

    override fun clearAll() {
        strings.clear()
        booleans.clear()
    }
}

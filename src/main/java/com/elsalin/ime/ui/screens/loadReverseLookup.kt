/*
 * Builds a reverse lookup map from the bundled flypy_dz.tsv asset, read as UTF-8 lines.
 */
package com.elsalin.ime.ui.screens

import android.content.Context

import com.elsalin.core.ime.enhancer.DirectCommandEngine

internal fun loadReverseLookup(context: Context): Map<String, List<String>> {
    return try {
        // use closes the reader even if parsing throws.
        context.assets.open("flypy_dz.tsv").bufferedReader(Charsets.UTF_8).use { r ->
            DirectCommandEngine.loadReverseLookupFromDictLines(r.lineSequence())
        }
    } catch (e: Throwable) {
        // Any failure, including a missing asset, yields an empty map.
        emptyMap()
    }
}

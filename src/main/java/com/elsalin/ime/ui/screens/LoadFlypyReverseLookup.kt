package com.elsalin.ime.ui.screens

import android.content.Context
import com.elsalin.core.ime.enhancer.DirectCommandEngine

// Returns an empty map when the dictionary asset can't be read or parsed.
internal fun loadFlypyReverseLookup(context: Context): Map<String, List<String>> {
    return runCatching {
        // use closes the reader even when parsing throws; runCatching then turns that failure into
        // the empty map.
        context.assets.open("flypy_dz.tsv").bufferedReader(Charsets.UTF_8).use {
            DirectCommandEngine.loadReverseLookupFromDictLines(it.lineSequence())
        }
    }.getOrDefault(emptyMap())
}

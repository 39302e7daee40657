/*
 * Bundles what a schema import yields: identity and mode, the profile, install directory, brief
 * index with an optional snapshot file, symbol trie, and lists of stripped, sanitized or generated
 * files; hash and probe time default to null and 0.
 */
package com.elsalin.core.ime.importer

import com.elsalin.core.ime.enhancer.BriefPrefixIndex
import com.elsalin.core.ime.overlay.SymbolTrie
import com.elsalin.core.ime.profile.SchemaProfile
import java.io.File

data class SchemaImportResult(
    val schemaId: String,
    val displayName: String,
    val importMode: ImportMode,
    val profile: SchemaProfile,
    val installedDir: File,
    val briefIndex: BriefPrefixIndex,
    val briefIndexSnapshotFile: File?,
    val quickSymbolTrie: SymbolTrie,
    val strippedDesktopFiles: List<String>,
    val sanitizedLuaTranslators: List<String>,
    val generatedPlaceholderFiles: List<String>,
    /**
     * 可选的预编译表 SHA-256。
     */
    val precompiledTableSha256: String? = null,
    /**
     * 预探测耗时（毫秒）。
     */
    val probeDurationMs: Long = 0L,
)

/*
 * Bundles bigram and trigram backup lists, both empty by default.
 */
package com.elsalin.ime.data.stats

data class PredictionBackupArchive(
    val bigrams: List<BigramBackupItem> = emptyList(),
    val trigrams: List<TrigramBackupItem> = emptyList(),
) {
    /**
     * False as soon as either list has an entry.
     */
    val isEmpty: Boolean get() = bigrams.isEmpty() && trigrams.isEmpty()
}

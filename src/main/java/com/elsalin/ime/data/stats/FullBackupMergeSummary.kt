/*
 * Counts of items merged per category when a full backup is restored; every count defaults to
 * zero.
 */
package com.elsalin.ime.data.stats

data class FullBackupMergeSummary(
    val mergedHistoryCount: Int = 0,
    val mergedDailyStatsDays: Int = 0,
    val mergedBigramCount: Int = 0,
    val mergedTrigramCount: Int = 0,
    val mergedPinnedClipboardCount: Int = 0
) {
    /**
     * True when at least one category merged something, so an all-zero summary reports false.
     */
    val hasExtendedData: Boolean
        get() = mergedHistoryCount > 0 || mergedDailyStatsDays > 0 ||
            mergedBigramCount > 0 || mergedTrigramCount > 0 ||
            mergedPinnedClipboardCount > 0
}

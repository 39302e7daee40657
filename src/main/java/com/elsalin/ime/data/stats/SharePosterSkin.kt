/*
 * Defines three poster skins, and each one carries a display label.
 */
package com.elsalin.ime.data.stats

enum class SharePosterSkin(val label: String) {
    OBSIDIAN_DARK("曜石黑"),
    PAPER_LIGHT("纸感白"),
    EMERALD_NIGHT("暗夜翠"),
}

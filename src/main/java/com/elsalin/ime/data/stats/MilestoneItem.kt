/*
 * Display data for one milestone: glyph, texts, unlock flag and progress.
 */
package com.elsalin.ime.data.stats

data class MilestoneItem(
    val id: String,
    val glyph: String,
    val title: String,
    val description: String,
    val unlocked: Boolean,
    val progressPercent: Int,
    val progressText: String,
)

/*
 * Groups history records under one date key and its display header.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.data.HistoryRecord

internal data class HistoryDateGroup(
    val dateKey: String,
    val dateHeader: String,
    val records: List<HistoryRecord>,
)

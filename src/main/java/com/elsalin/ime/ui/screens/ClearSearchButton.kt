/*
 * Shows an icon button that writes an empty string into the caller's shared search query state
 * when tapped.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ClearSearchButton(searchQuery: MutableState<String>) {
    IconButton(onClick = { searchQuery.value = "" }) {
        ClearIcon()
    }
}

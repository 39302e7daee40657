/*
 * Provides a close icon button that empties a search query held in caller-owned state. Because it
 * implements a composable function type, it can fill any slot that expects a composable lambda.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ClearSearchIconButton(
    private val searchQuery: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Setting the shared state to the empty string recomposes everything that reads
        // searchQuery.
        IconButton(onClick = { searchQuery.value = "" }) {
            Icon(Icons.Default.Close, contentDescription = null)
        }
    }
}

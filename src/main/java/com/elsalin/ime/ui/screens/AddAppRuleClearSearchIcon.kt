/*
 * Wraps the given icon content in a button that clears the shared app search query by setting its
 * state to an empty string.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AddAppRuleClearSearchIcon(
    appSearchQueryDelegate: MutableState<String>,
    content: @Composable () -> Unit,
) {
    IconButton(
        onClick = { appSearchQueryDelegate.value = "" },
        content = content,
    )
}

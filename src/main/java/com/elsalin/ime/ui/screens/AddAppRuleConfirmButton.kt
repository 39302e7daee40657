/*
 * Confirm button for an app rule that trims the entered package and app names and passes them with
 * the selected style id to the callback.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AddAppRuleConfirmButton(
    onConfirmRule: (String, String, String) -> Unit,
    packageNameDelegate: MutableState<String>,
    appNameDelegate: MutableState<String>,
    selectedStyleIdDelegate: MutableState<String>,
    content: @Composable RowScope.() -> Unit,
) {
    // Enabled only when the trimmed package name is non-empty, so input made only of spaces cannot
    // be confirmed.
    Button(
        onClick = {
            val pkg = packageNameDelegate.value.trim()
            // Fall back to the package name when no app name was entered.
            val name = appNameDelegate.value.trim().ifBlank { packageNameDelegate.value.trim() }
            onConfirmRule(pkg, name, selectedStyleIdDelegate.value)
        },
        enabled = packageNameDelegate.value.trim().isNotEmpty(),
        content = content,
    )
}

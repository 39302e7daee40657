package com.elsalin.ime.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.elsalin.ime.i18n.tr

@Composable
fun ToggleShowKeyButton(
    onToggleShowKey: () -> Unit,
    showApiKeyPlain: Boolean,
) {
    TextButton(onClick = onToggleShowKey) {
        // The label names what a tap will do: Hide while the key is plain, Show while it is
        // masked.
        Text(
            if (showApiKeyPlain) tr("隐藏", "Hide", "隱藏") else tr("显示", "Show", "顯示"),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

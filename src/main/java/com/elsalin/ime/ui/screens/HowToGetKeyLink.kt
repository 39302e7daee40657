/*
 * Renders a small label asking how to get a free or cheap API key.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

/**
 * As a RowScope extension it only fits inside a Row, and it handles no clicks itself.
 */
@Composable
internal fun RowScope.HowToGetKeyLink() {
    Text(
        tr(
            "如何获取免费/低价 Key？",
            "How to get a free Gemini / API Key?",
            "如何取得免費/低價 Key？",
        ),
        style = MaterialTheme.typography.labelMedium,
    )
}

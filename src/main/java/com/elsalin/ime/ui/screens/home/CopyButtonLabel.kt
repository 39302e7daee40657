/*
 * Renders the copy button's text, switching on one flag between a copy prompt and a "Copied"
 * confirmation.
 */
package com.elsalin.ime.ui.screens.home

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.elsalin.ime.i18n.tr

@Suppress("FunctionNaming")
internal data class CopyButtonLabel(val copyFeedback: Boolean) {
    @Composable
    operator fun invoke(composer: Composer? = null, changed: Int = 0) {
        // A true copyFeedback picks the confirmation wording; each branch gives tr three language
        // variants.
        val copyActionLabel = if (copyFeedback) tr("已复制", "Copied", "已複製") else tr("复制", "Copy", "複製")
        Text(
            text = copyActionLabel,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

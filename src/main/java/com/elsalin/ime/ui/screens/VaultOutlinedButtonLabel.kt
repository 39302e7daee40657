/*
 * Shows the label for one outlined button, choosing between an "active mixed" confirmation and an
 * offer to keep the current speech engine while using DeepSeek only for text. A single flag set at
 * construction decides which text appears.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.elsalin.ime.i18n.tr

// Label of the outlined button that keeps the third-party ASR and uses DeepSeek only for text.
internal class VaultOutlinedButtonLabel(
    private val isDeepSeekLlmWithThirdPartyStt: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The label uses labelLarge typography at SemiBold weight. Each tr call gets its three
        // variants in the same order: simplified Chinese, English, traditional Chinese.
        Text(
            text =
                when {
                    // The check-mark text appears only when the flag is true, and false falls to
                    // the else branch.
                    isDeepSeekLlmWithThirdPartyStt -> {
                        tr(
                            "✓ 当前混搭中：保留第三方听音 + DeepSeek 文本大脑",
                            "✓ Mixed Active: Current ASR + DeepSeek Text Brain",
                            "✓ 目前混搭中：保留第三方聽音 + DeepSeek 文字大腦",
                        )
                    }

                    else -> {
                        tr(
                            "🧠 保留当前第三方听音引擎，仅将 DeepSeek 设为文本大脑",
                            "🧠 Keep Current ASR & Use DeepSeek for Text Brain Only",
                            "🧠 保留目前第三方聽音引擎，僅將 DeepSeek 設為文字大腦",
                        )
                    }
                },
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

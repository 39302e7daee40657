/*
 * Picks the bold label text for the primary provider button from three values captured at
 * construction. The when branches are checked from top to bottom, so the DeepSeek full-loop flag
 * outranks the selected provider id, and the id outranks the already-primary flag. The generic
 * set-as-primary text appears only when none of them match.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.elsalin.ime.data.UnifiedProviderSpec
import com.elsalin.ime.i18n.tr

// Label of the primary provider button; the text depends on the current DeepSeek / primary state.
internal class VaultPrimaryButtonLabel(
    private val isDeepSeekFullLoop: Boolean,
    private val selectedSpec: UnifiedProviderSpec,
    private val isAlreadyPrimary: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            text =
                when {
                    isDeepSeekFullLoop -> {
                        tr(
                            "✓ 已启用 DeepSeek 单 Key 方案（语音识别 + 润色与军师）",
                            "✓ DeepSeek 1-Key Active (ASR + Polish & Copilot)",
                            "✓ 已啟用 DeepSeek 單 Key 方案（語音識別 + 潤飾與軍師）",
                        )
                    }

                    // This is an exact match on the id string, so a DeepSeek spec that is not in
                    // full-loop mode always gets the enable text. For example, with
                    // isDeepSeekFullLoop false, id "deepseek" and isAlreadyPrimary true, this
                    // branch wins and the reset text is not shown.
                    selectedSpec.id ==
                        "deepseek"
                    -> {
                        tr(
                            "🚀 一键启用 DeepSeek 单 Key 方案（语音识别 + 润色与军师）",
                            "🚀 Enable DeepSeek 1-Key (ASR + Polish & Copilot)",
                            "🚀 一鍵啟用 DeepSeek 單 Key 方案（語音識別 + 潤飾與軍師）",
                        )
                    }

                    // This branch is reached only for specs whose id is not "deepseek", and its
                    // text offers a tap to reset to the default models.
                    isAlreadyPrimary -> {
                        tr(
                            "✓ 当前已是主力方案（点击重置为官方推荐模型）",
                            "✓ Active Primary (Tap to Reset Default Models)",
                            "✓ 目前已是主力方案（點擊重置為官方推薦模型）",
                        )
                    }

                    else -> {
                        tr(
                            "🚀 一键设为当前主力方案",
                            "🚀 Set as Primary Provider",
                            "🚀 一鍵設為目前主力方案",
                        )
                    }
                },
            fontWeight = FontWeight.Bold,
        )
    }
}

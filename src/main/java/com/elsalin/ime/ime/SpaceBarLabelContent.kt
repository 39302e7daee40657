/*
 * Builds the space bar caption and draws it through SpacebarMascotContent. First it resolves a
 * display name for the active input scheme. Then it picks the caption by priority: voice
 * listening, then cursor sliding, then ImeLogic's label. Colour and weight follow the same voice,
 * sliding and composing flags. isCursorSlidingState is a MutableState read during composition, so
 * the caption recomposes whenever its value changes.
 */
package com.elsalin.ime.ime

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.SpacebarMascotContent
import com.elsalin.ime.ui.theme.ThemeVisualEffectBus
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

internal class SpaceBarLabelContent(
    private val activeInputScheme: InputScheme,
    private val customSchemaDisplayName: String?,
    private val doublePinyinLayout: DoublePinyinLayout,
    private val activeSpaceVoice: Boolean,
    private val hasComposing: Boolean,
    private val isFlypyChineseMode: Boolean,
    private val fiveKeyBottomRow: Boolean,
    private val palette: TypeFreeKeyboardPalette,
    private val effectBus: ThemeVisualEffectBus,
    private val isCursorSlidingState: MutableState<Boolean>
) {
    @Composable
    operator fun BoxScope.invoke() {
            val lang = LocalAppLanguage.current
            val schemeLabel = run {
                // A blank custom name counts as absent and takes the else branch, where
                // RIME_CUSTOM gets a fixed translated label.
                if (activeInputScheme == InputScheme.RIME_CUSTOM && !customSchemaDisplayName.isNullOrBlank()) {
                    val raw = customSchemaDisplayName.trim()
                    // The trimmed name is shown unchanged, except that for English any name
                    // containing 小鹤 becomes Flypy.
                    if (lang == AppLang.EN && raw.contains("小鹤")) "Flypy" else raw
                } else {
                    when (activeInputScheme) {
                        InputScheme.RIME_CUSTOM -> tr("自定义码表", "Rime", "自訂碼表")
                        else ->
                            if (lang == AppLang.EN) {
                                // English uses the full AppStrings label, while other languages
                                // use the shorter label.
                                AppStrings.inputSchemeLabel(activeInputScheme, lang, doublePinyinLayout)
                            } else {
                                shortInputSchemeLabel(activeInputScheme, doublePinyinLayout)
                            }
                    }
                }
            }

            // Voice and sliding are handled here first, so ImeLogic always gets both flags as
            // false. For example, with text composing while sliding, the slide hint still shows.
            val spaceBarLabel = when {
                activeSpaceVoice -> tr("🎙 聆听中 · 松手上屏", "🎙 Listening · Release", "🎙 聆聽中 · 放開上屏")
                isCursorSlidingState.value -> tr("‹ 滑动移光标 ›", "‹ Slide cursor ›", "‹ 滑動移游標 ›")
                else -> ImeLogic.resolveQwertySpaceBarLabel(
                    lang = lang,
                    isSpaceVoiceActive = false,
                    isCursorSliding = false,
                    hasComposing = hasComposing,
                    isFlypyChineseMode = isFlypyChineseMode,
                    fiveKeyBottomRow = fiveKeyBottomRow,
                    resolvedChineseSchemeName = schemeLabel
                )
            }
            
            SpacebarMascotContent(
                label = spaceBarLabel,
                color = when {
                    // Voice mode uses a fixed green that ignores the palette text tokens: lighter
                    // on dark palettes, deeper on light ones.
                    activeSpaceVoice -> Color(if (palette.isDark) 0xFF6EE7B7 else 0xFF047857)
                    // An explicit space bar text colour in the palette wins over the key-text tokens.
                    palette.spaceBarText != Color.Unspecified -> palette.spaceBarText
                    // The idle state (nothing composing, not sliding) gets the muted text colour.
                    // Composing or sliding switches to the primary colour.
                    !hasComposing && !isCursorSlidingState.value -> palette.keyTextMuted
                    else -> palette.keyTextPrimary
                },
                fontSize = 12.sp,
                fontWeight = if (activeSpaceVoice || hasComposing || isCursorSlidingState.value) {
                    // Composing makes the text SemiBold but does not set bold; only voice or
                    // sliding set bold.
                    FontWeight.SemiBold
                } else {
                    FontWeight.Medium
                },
                bold = activeSpaceVoice || isCursorSlidingState.value,
                palette = palette,
                keystrokeCounter = effectBus.keystrokeCounter,
                modifier = Modifier.align(Alignment.Center),
            )
    }
}

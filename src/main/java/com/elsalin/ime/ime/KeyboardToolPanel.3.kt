package com.elsalin.ime.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.typeFreeEmerald

// Quick-switch strip that lets the user pick an input scheme or a double pinyin layout,
// or go back from the layouts.
@Composable
private fun ToolPanelSchemeQuickStrip(
    scheme: InputScheme,
    layout: DoublePinyinLayout,
    showingLayouts: Boolean,
    extended: Boolean,
    customLabel: String?,
    onSchemeClick: (InputScheme) -> Unit,
    onLayoutClick: (DoublePinyinLayout) -> Unit,
    onBack: () -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val lang = LocalAppLanguage.current
    val shape = RoundedCornerShape(10.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .height(30.dp)
            .clip(shape)
            .background(palette.capsuleTrackBg)
            .border(1.dp, palette.keyBorder, shape)
            .padding(horizontal = 3.dp, vertical = 2.5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.5.dp),
    ) {
        if (!showingLayouts) {
            // The helper decides which schemes appear, from the extended flag and the current
            // scheme.
            ToolPanelSchemeHelper.visiblePrimarySchemes(extended, false, scheme).forEach { s ->
                val selected = scheme == s
                // This is the short name of the current layout in the app language. Only the
                // double pinyin label uses it.
                val flyLabel = AppStrings.doublePinyinLayoutShortLabel(layout, lang)
                val label = when (s) {
                    InputScheme.RIME_PINYIN ->
                        tr("全拼", "Pinyin", "全拼")
                    InputScheme.RIME_T9_PINYIN ->
                        tr("九键", "9-Key", "九鍵")
                    InputScheme.RIME_DOUBLE_PINYIN_FLYPY ->
                        tr("$flyLabel双拼 ▾", "$flyLabel ▾", "$flyLabel雙拼 ▾")
                    InputScheme.FLYPY_TABLE ->
                        tr("小鹤音形", "Flypy", "小鶴音形")
                    // A null, empty or whitespace-only custom label falls back to the localized
                    // "Custom" text. Otherwise the trimmed label is shown.
                    InputScheme.RIME_CUSTOM ->
                        customLabel?.trim()?.takeIf { it.isNotEmpty() }
                            ?: tr("自定义", "Custom", "自訂")
                }
                val w = when (s) {
                    // The double pinyin label is longer because it carries the layout's short name
                    // plus "双拼 ▾", so it gets extra weight. For example, with three other schemes
                    // at 1f it takes 1.28/4.28 ≈ 30% of the row instead of 25%.
                    InputScheme.RIME_DOUBLE_PINYIN_FLYPY -> 1.28f
                    else -> 1f
                }
                Box(
                    Modifier
                        .weight(w)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(7.dp))
                        .background(if (selected) palette.primaryMicSolid else Color.Transparent)
                        .clickable(onClick = { onSchemeClick(s) })
                        .padding(horizontal = 3.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Turning off font padding keeps the glyphs centred in the 25dp inner height,
                    // which is the 30dp strip minus 2.5dp of padding top and bottom. Long labels
                    // are cut to one line with an ellipsis.
                    Text(
                        label,
                        color = if (selected) palette.onPrimaryMic else palette.keyTextPrimary,
                        fontSize = 10.5.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                    )
                }
            }
        } else {
            // Layout sub-picker with a small "←" to return.
            Box(
                Modifier
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(7.dp))
                    .background(palette.keyCapBg)
                    .border(1.dp, palette.keyBorder, RoundedCornerShape(7.dp))
                    .clickable(onClick = { onBack() })
                    .padding(horizontal = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "←",
                    color = palette.keyTextPrimary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                )
            }
            DoublePinyinLayout.entries.forEach { l ->
                val selected = scheme == InputScheme.RIME_DOUBLE_PINYIN_FLYPY && layout == l
                val short = AppStrings.doublePinyinLayoutShortLabel(l, lang)
                // The back button has no weight and takes only its own width. The layouts split
                // the remaining width evenly.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(7.dp))
                        .background(if (selected) typeFreeEmerald else Color.Transparent)
                        .clickable(onClick = { onLayoutClick(l) })
                        .padding(horizontal = 2.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The selected layout uses emerald with white text rather than the mic
                    // colours, so it reads apart from the scheme highlight.
                    Text(
                        short,
                        color = if (selected) Color.White else palette.keyTextPrimary,
                        fontSize = 10.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                    )
                }
            }
        }
    }
}

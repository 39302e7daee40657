/*
 * Draws the main pad of a nine-key keyboard as three weighted columns: a left column with a
 * scrolling list above one function key, a middle column with the digit grid from T9_GRID_ROWS and
 * a bottom row around the space key, and a right column with backspace, retype or emoji, and
 * enter. The composable keeps no state of its own. Every tap, long press and gesture is passed
 * straight to a caller lambda. The flags selecting, syllables and pendingText pick which variant
 * fills each slot, and languageKeyAlignment swaps where the language toggle, the "123" key and the
 * symbol key sit. List sizes scale with the keyboard metrics, and colours come from the theme
 * palette local.
 */
package com.elsalin.ime.ime

import androidx.compose.ui.geometry.Offset
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.SpaceLongPressAction
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.LocalThemeVisualEffectBus
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette


/** 主盘区（左栏待选/标点 + 中栏数字网格与底部功能行 + 右功能列）。
 *
 *  选词模式且有待选时左侧为待选列表；否则左侧为标点候选列表。
 */
@Composable
internal fun T9MainPad(
    info: EnterActionInfo,
    selecting: Boolean,
    pendingText: String,
    syllables: List<String>,
    digitColor: Color,
    onDigitGesture: (digit: String, dx: Float, dy: Float) -> Long,
    onDigitPress: (Long) -> Unit,
    onDigitInput: (digit: String) -> Unit,
    onSyllableTap: (digit: String) -> Unit,
    onPunctuationTap: (symbol: String, codeName: String?) -> Unit,
    onSyllableSelect: (String) -> Unit,
    onSpaceFlick: (Int) -> Unit,
    onSpaceTap: () -> Unit,
    onToggleLanguage: () -> Unit,
    onRetype: () -> Unit,
    onNumberKey: () -> Unit,
    onSymbolTap: () -> Unit,
    onEmojiTap: () -> Unit,
    onBackspaceTap: () -> Unit,
    onBackspaceLongPress: () -> Unit,
    onEnterTap: () -> Unit,
    onEnterLongPress: () -> Unit,
    onDelimiterTap: () -> Unit,
    spaceLongPressAction: SpaceLongPressAction,
    spaceEnabled: Boolean,
    onSpaceLongPress: () -> Unit,
    onSpaceSwipe: () -> Unit,
    // 左对齐默认布局：中/英切换放在底部空格行左端，左功能列显示「123」。
    languageKeyAlignment: LanguageKeyAlignment = LanguageKeyAlignment.LEFT_ALIGNED,
    // Window position of the pad, so key previews are placed relative to it.
    popupAnchor: Offset = Offset.Zero,
) {
    // 三栏：左栏 = 待选/标点区(3份) + 左功能键(1份)；
    //       中栏 = 数字网格 + 底部功能行；右栏 = 退格(1份) + 重输/表情(1份) + 回车(2份)。
    val palette = LocalTypeFreeKeyboardPalette.current
    val bus = LocalThemeVisualEffectBus.current
    // Only widthScale is read from the metrics, and both list dimensions below scale with it
    // linearly.
    val metrics = LocalKeyboardMetrics.current
    // Candidate rows and punctuation rows share this height. For example, widthScale 1.2 gives 38
    // × 1.2 = 45.6 dp per row, so fewer rows fit in the box before it scrolls.
    val itemH = (metrics.widthScale * 38f).dp
    // The font scales with the row height. With widthScale 1.2 it is 16.5 × 1.2 = 19.8 sp.
    val itemFont = (metrics.widthScale * 16.5f).sp

    // The column weights 0.92, 3.15 and 0.95 add up to 5.02. The middle grid therefore gets about
    // 63% of the width, and the left and right columns get about 18% and 19%.
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // 左栏：待选/标点区(3份) + 左功能键(1份)
        Column(
            modifier = Modifier
                .weight(0.92f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 待选/标点区（3份）
            Box(
                modifier = Modifier
                    .weight(3f)
                    .fillMaxWidth()
                    .padding(T9_CELL_PAD)
                    .clip(RoundedCornerShape(T9_KEY_CORNER))
                    .background(palette.keyCapSecondaryBg)
                    .border(0.8.dp, palette.keyBorder, RoundedCornerShape(T9_KEY_CORNER)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Both conditions must hold. If the pad is selecting but syllables is empty, the
                // else branch shows the punctuation list instead.
                if (selecting && syllables.isNotEmpty()) {
                    // Inside the left box, a weight of 3 against 1 for the key below gives this
                    // list three quarters of the column height.
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Each key joins the index and the text, so repeated syllables stay
                        // distinct, as Compose requires for lazy list keys. For example, "ni" at
                        // positions 0 and 3 becomes "syl_0_ni" and "syl_3_ni".
                        itemsIndexed(
                            syllables,
                            key = { i, s -> "syl_${i}_$s" },
                        ) { i, s ->
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(itemH)
                                    .clickable { onSyllableSelect(s) },
                                contentAlignment = Alignment.Center,
                            ) {
                                // Only the entry at index 0 is drawn bold in the primary mic
                                // colour. All other rows use medium weight and the primary text
                                // colour.
                                val isFirst = i == 0
                                // A tap anywhere on the full-width row sends the syllable string
                                // itself to onSyllableSelect. The index is not sent.
                                Text(
                                    s,
                                    style = if (isFirst) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium,
                                    fontSize = itemFont,
                                    fontWeight = if (isFirst) FontWeight.Bold else FontWeight.Medium,
                                    color = if (isFirst) palette.primaryMicSolid else palette.keyTextPrimary,
                                )
                            }
                        }
                    }
                } else {
                    // 空闲态：标点候选列表（紧密排列无空隙）
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Each punctuation item is a pair. The first element is the symbol, and it
                        // is used both as the label and in the key. The second element is a
                        // nullable code name. The "punct_" prefix keeps these keys apart from the
                        // "syl_" keys.
                        itemsIndexed(
                            T9_IDLE_PUNCTUATIONS,
                            key = { i, item -> "punct_${i}_${item.first}" },
                        ) { i, item ->
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(itemH)
                                    .clickable { onPunctuationTap(item.first, item.second) },
                                contentAlignment = Alignment.Center,
                            ) {
                                // Only the symbol is drawn. The code name reaches the caller only
                                // through onPunctuationTap.
                                Text(
                                    item.first,
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontSize = itemFont,
                                    fontWeight = FontWeight.SemiBold,
                                    color = palette.keyTextPrimary,
                                )
                            }
                        }
                    }
                }
            }
            // 左功能键（1份）：LEFT_ALIGNED 为「123」，否则为「符号」
            if (languageKeyAlignment == LanguageKeyAlignment.LEFT_ALIGNED) {
                // In the left-aligned layout, this key shows "123" with the badge "↑☺". A tap goes
                // to onNumberKey, and onEmojiTap is handed over as onOpenEmoji for
                // T9SymbolEmojiKey to trigger.
                T9SymbolEmojiKey(
                    label = "123",
                    topBadge = "↑☺",
                    background = palette.keyCapSecondaryBg,
                    contentColor = palette.keyTextPrimary,
                    onTap = onNumberKey,
                    onOpenEmoji = onEmojiTap,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                )
            } else {
                // For any other alignment, the same slot becomes the symbol key with no badge. tr
                // is given three labels, and the emoji callback is still wired.
                T9SymbolEmojiKey(
                    label = tr("符号", "Sym", "符號"),
                    topBadge = "",
                    background = palette.keyCapSecondaryBg,
                    contentColor = palette.keyTextPrimary,
                    onTap = onSymbolTap,
                    onOpenEmoji = onEmojiTap,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                )
            }
        }

        // 中栏：数字网格 + 底部功能行
        Column(
            modifier = Modifier
                .weight(3.15f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 数字网格：每行 1 份
            for (row in T9_GRID_ROWS) {
                // Every grid row and the bottom function row has weight 1. If T9_GRID_ROWS held
                // four rows, each row would get one fifth of the middle column height.
                Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Keys within a row all have weight 1, so a row shares its width equally among
                    // its specs.
                    for (spec in row) {
                        // The pad's window offset is passed down so that key previews can be
                        // placed in window space. The Long returned by onDigitGesture and the Long
                        // given to onDigitPress are both opaque here. A long press calls
                        // onSyllableTap with the key's digit, whatever the value of selecting.
                        T9DigitCharKey(
                            spec = spec,
                            isComposing = selecting,
                            keyboardOffsetInWindow = popupAnchor,
                            onSwipe = onDigitGesture,
                            onPositionChanged = onDigitPress,
                            onTap = {
                                when {
                                    // The delimiter key acts differently by mode. While selecting,
                                    // it feeds an apostrophe through the same onDigitInput path as
                                    // the digits. When not selecting, it calls onDelimiterTap.
                                    spec.isDelimiterKey -> {
                                        if (selecting) onDigitInput("'") else onDelimiterTap()
                                    }
                                    else -> onDigitInput(spec.digit)
                                }
                            },
                            onLongPress = { onSyllableTap(spec.digit) },
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                    }
                }
            }
            // 底部功能行（1份）：LEFT_ALIGNED 时「中/英」在左端，否则在右端
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Only LEFT_ALIGNED takes this branch, and every other value gets the
                // right-aligned order. Both branches use the weights 0.92, 1.42 and 0.86, so
                // switching alignment moves keys between slots without changing slot widths.
                if (languageKeyAlignment == LanguageKeyAlignment.LEFT_ALIGNED) {
                    // ── 左对齐布局：「中/英」+ 空格 + 「符号」 ──
                    T9ActionKey(
                        label = "中/英",
                        background = palette.keyCapSecondaryBg,
                        contentColor = palette.keyTextPrimary,
                        modifier = Modifier.weight(0.92f).fillMaxHeight(),
                        onClick = onToggleLanguage,
                    )
                    // The space label follows selecting. Horizontal flicks report an Int to
                    // onSpaceFlick, and release is wired to onSpaceSwipe. spaceEnabled is passed
                    // as voiceEnabled, next to the long-press action setting.
                    T9SpaceKey(
                        label = if (selecting) "选词" else "九键",
                        isComposing = selecting,
                        action = spaceLongPressAction,
                        voiceEnabled = spaceEnabled,
                        onTap = onSpaceTap,
                        onCursor = onSpaceFlick,
                        onLongPress = onSpaceLongPress,
                        onRelease = onSpaceSwipe,
                        modifier = Modifier.weight(1.42f).fillMaxHeight(),
                    )
                    // This symbol key has an empty badge but keeps onEmojiTap, like the
                    // left-column variant.
                    T9SymbolEmojiKey(
                        label = tr("符号", "Sym", "符號"),
                        topBadge = "",
                        background = palette.keyCapSecondaryBg,
                        contentColor = palette.keyTextPrimary,
                        onTap = onSymbolTap,
                        onOpenEmoji = onEmojiTap,
                        modifier = Modifier.weight(0.86f).fillMaxHeight(),
                    )
                } else {
                    // ── 右对齐布局：「123」+ 空格 + 「中/英」────────────────
                    T9ActionKey(
                        label = "123",
                        background = palette.keyCapSecondaryBg,
                        contentColor = palette.keyTextPrimary,
                        modifier = Modifier.weight(0.92f).fillMaxHeight(),
                        onClick = onNumberKey,
                    )
                    // This space key setup copies the left-aligned branch exactly, so any change
                    // to one needs the same change in the other.
                    T9SpaceKey(
                        label = if (selecting) "选词" else "九键",
                        isComposing = selecting,
                        action = spaceLongPressAction,
                        voiceEnabled = spaceEnabled,
                        onTap = onSpaceTap,
                        onCursor = onSpaceFlick,
                        onLongPress = onSpaceLongPress,
                        onRelease = onSpaceSwipe,
                        modifier = Modifier.weight(1.42f).fillMaxHeight(),
                    )
                    // In this layout the language toggle is a plain action key, so there is no
                    // emoji path from the right end of the row.
                    T9ActionKey(
                        label = "中/英",
                        background = palette.keyCapSecondaryBg,
                        contentColor = palette.keyTextPrimary,
                        modifier = Modifier.weight(0.86f).fillMaxHeight(),
                        onClick = onToggleLanguage,
                    )
                }
            }
        }
        // 右功能列：退格(1份) + 重输/☺表情(1份) + 回车(2份)
        Column(
            modifier = Modifier
                .weight(0.95f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A tap deletes through onBackspaceTap. The long-press callback arrives under the
            // parameter name onUndo.
            T9BackspaceKey(
                onUndo = onBackspaceLongPress,
                onBackspace = onBackspaceTap,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
            // This check ignores syllables. While selecting with pending text but an empty
            // syllable list, retype shows here while the left column shows punctuation.
            if (selecting && pendingText.length > 0) {
                // 选词模式 + 待选非空 → 显示重输
                T9ActionKey(
                    label = "重输",
                    background = palette.keyCapSecondaryBg,
                    contentColor = palette.keyTextPrimary,
                    onClick = onRetype,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
            } else {
                // 否则 → 显示☺表情
                T9ActionKey(
                    // 语言化：☺ + 中文「表情」/「Emoji」。
                    label = tr("☺ 表情", "☺ Emoji", "☺ 表情"),
                    background = palette.keyCapSecondaryBg,
                    contentColor = palette.keyTextPrimary,
                    fontSizeSp = 13.5f,
                    onClick = onEmojiTap,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
            }
            // Weights 1, 1 and 2 give enter half of the right column height. The label comes from
            // info.label, and a long press goes to onEnterLongPress.
            T9ActionKey(
                label = info.label,
                background = palette.primaryMicSolid,
                contentColor = palette.onPrimaryMic,
                fontWeight = FontWeight.Bold,
                onClick = onEnterTap,
                modifier = Modifier.weight(2f).fillMaxWidth(),
                onLongClick = onEnterLongPress,
            )
        }
    }
}

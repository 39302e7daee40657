/*
 * Draws the expression panel as three stacked rows: a horizontally scrolling category strip, a
 * content area for the active tab, and a bottom row of back, tab and backspace keys. The active
 * tab comes from uiState and changes only through SelectExpressionTab. Each tab's chosen category
 * lives in state remembered here, so it persists while the panel stays composed. Emoji grid cells
 * and the skin-tone popup receive the same skinTonePopupItem holder and onCommitEmoji callback,
 * and a non-null item shows the popup over the grid. Commits, deletes and closing leave the panel
 * only as ImeUiAction values passed to onAction.
 */
package com.elsalin.ime.ime.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.ExpressionTab
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.ImeUiAction
import com.elsalin.ime.ime.ImeUiState
import com.elsalin.ime.ime.LocalKeyFeedbackTrigger
import com.elsalin.ime.ime.expression.EmojiCategory
import com.elsalin.ime.ime.expression.EmojiItem
import com.elsalin.ime.ime.expression.ExpressionCatalog
import com.elsalin.ime.ime.expression.KaomojiCategory
import com.elsalin.ime.ime.expression.SymbolCategory
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

/**
 * Emoji, kaomoji and symbol panel shown over the keys. Tabs switch through [ImeUiAction.SelectExpressionTab];
 * picks go out as [ImeUiAction.CommitExpressionEmoji], [ImeUiAction.CommitText] and
 * [ImeUiAction.InsertPairedSymbol]; the bottom row closes the panel or deletes backwards.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ExpressionSymbolPanelHost(
    uiState: ImeUiState,
    settings: AppSettings,
    onAction: (ImeUiAction) -> Unit,
) {
    // The palette colours every key. feedback and view are passed down to the cell helpers and to
    // the backspace gesture detector.
    val palette = LocalTypeFreeKeyboardPalette.current
    val feedback = LocalKeyFeedbackTrigger.current
    val view = LocalView.current
    // Evaluated once per composition of the panel. The panel opens on RECENT only if recent emojis
    // existed at that moment, and later changes to recentEmojis do not move the selection.
    var emojiCategory by remember {
        mutableStateOf(if (settings.recentEmojis.isEmpty()) EmojiCategory.SMILEYS else EmojiCategory.RECENT)
    }
    var kaomojiCategory by remember { mutableStateOf(KaomojiCategory.HAPPY) }
    var symbolCategory by remember { mutableStateOf(SymbolCategory.COMMON_CN) }
    // Kept as a MutableState object rather than a delegated var, so the holder itself can be
    // handed to grid cells and popup actions.
    val skinTonePopupItem = remember { mutableStateOf<EmojiItem?>(null) }
    // Takes the glyph to commit and a nullable second string, and passes both unchanged into
    // CommitExpressionEmoji.
    val onCommitEmoji: (String, String?) -> Unit = { glyph, base -> onAction(ImeUiAction.CommitExpressionEmoji(glyph, base)) }

    Column(modifier = Modifier.fillMaxSize().background(palette.keyboardCanvas)) {
        // Category strip of the current tab.
        Row(
            modifier = Modifier.fillMaxWidth().height(34.dp).horizontalScroll(rememberScrollState()).padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Chip labels are the emoji category's icon, the category's first kaomoji, or the
            // first two symbols joined, e.g. ，。 for COMMON_CN and +− for MATH.
            when (uiState.activeExpressionTab) {
                ExpressionTab.EMOJI -> EmojiCategory.entries.forEach { c ->
                    CategoryChip(c.icon, c == emojiCategory) { emojiCategory = c }
                }
                // first() throws NoSuchElementException for a kaomoji category with no catalogue
                // list, so every KaomojiCategory needs at least one entry.
                ExpressionTab.KAOMOJI -> KaomojiCategory.entries.forEach { c ->
                    CategoryChip(ExpressionCatalog.kaomojisFor(c).first(), c == kaomojiCategory) { kaomojiCategory = c }
                }
                ExpressionTab.SYMBOL -> SymbolCategory.entries.forEach { c ->
                    CategoryChip(ExpressionCatalog.symbolsFor(c).take(2).joinToString("") { it.display }, c == symbolCategory) {
                        symbolCategory = c
                    }
                }
            }
        }
        // weight(1f) gives this box all the height left after the 34dp strip and the 40dp bottom
        // row. The popup is drawn after the grid inside the same Box, so it appears on top of it.
        Box(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 6.dp)) {
            when (uiState.activeExpressionTab) {
                ExpressionTab.EMOJI -> {
                    // Rebuilt on every recomposition, so RECENT reflects settings.recentEmojis as
                    // soon as new settings arrive.
                    val items = ExpressionCatalog.emojisFor(emojiCategory, settings.recentEmojis)
                    // Adaptive(40.dp) fits as many columns of at least 40dp as the width allows,
                    // e.g. six in a 250dp-wide box.
                    LazyVerticalGrid(columns = GridCells.Adaptive(40.dp), modifier = Modifier.fillMaxSize()) {
                        items(items.size) { index ->
                            EmojiGridItemContent(
                                index,
                                items,
                                settings.emojiSkinTonePrefs,
                                feedback,
                                view,
                                onCommitEmoji,
                                skinTonePopupItem,
                                palette,
                            )
                        }
                    }
                }
                ExpressionTab.KAOMOJI -> {
                    // The helper's result is invoked with the FlowRow's scope to emit its content.
                    // Its callback commits the chosen string as plain text.
                    val row = ExpressionSymbolPanelKaomojiRow(
                        ExpressionCatalog.kaomojisFor(kaomojiCategory),
                        palette,
                        feedback,
                        view,
                    ) { onAction(ImeUiAction.CommitText(it)) }
                    // FlowRow wraps pieces of uneven width onto new lines, and verticalScroll lets
                    // a long category scroll inside the weighted box.
                    FlowRow(
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) { row.invoke(this) }
                }
                ExpressionTab.SYMBOL -> {
                    val items = ExpressionCatalog.symbolsFor(symbolCategory)
                    val cell = SymbolItemCell(items, palette, feedback, view) { sym ->
                        if (sym.isPaired) {
                            // A paired item must have both pairedOpen and pairedClose set, or the
                            // !! throws. It inserts both halves in one action, while other items
                            // commit commitText.
                            onAction(ImeUiAction.InsertPairedSymbol(sym.pairedOpen!!, sym.pairedClose!!))
                        } else {
                            onAction(ImeUiAction.CommitText(sym.commitText))
                        }
                    }
                    // Symbol cells use a 44dp minimum width with 5dp gaps in both directions.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(44.dp),
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        // SymbolCell is reached through with(cell), in the scope of the object
                        // that SymbolItemCell returned.
                        items(items.size) { index -> with(cell) { SymbolCell(index) } }
                    }
                }
            }
            // Skin tone variants of the long-pressed emoji, over the grid.
            val popupItem = skinTonePopupItem.value
            // The popup lists the base glyph first, then the item's variants, aligned to the top
            // centre of the content box. It stays visible until something sets skinTonePopupItem
            // back to null.
            if (popupItem != null) {
                Row(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .clip(RoundedCornerShape(10.dp))
                        .background(palette.keyCapBg)
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    (listOf(popupItem.glyph) + popupItem.skinVariants).forEach { glyph ->
                        val commit = remember(popupItem, glyph) {
                            // Keyed on popupItem and glyph, so a new popup item rebuilds each
                            // click action instead of reusing the previous item's.
                            SkinTonePopupCommitAction(feedback, view, onCommitEmoji, glyph, true, popupItem, skinTonePopupItem)
                        }
                        Box(
                            modifier = Modifier.width(38.dp).height(38.dp).clickable(onClick = commit),
                            contentAlignment = Alignment.Center,
                        ) { Text(glyph, fontSize = 21.sp) }
                    }
                }
            }
        }
        // Bottom row: back to the keyboard, the three tabs, backspace.
        Row(
            modifier = Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 6.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Weights of 1.2, 1, 1, 1 and 1.2 share the width left after the four 5dp gaps. Back
            // and backspace each take 1.2/5.4, about 22%, and each tab about 18.5%.
            BottomKey(tr("返回", "Back", "返回"), false, Modifier.weight(1.2f)) { onAction(ImeUiAction.CloseExpressionPanel) }
            ExpressionTab.entries.forEach { tab ->
                val label = when (tab) {
                    ExpressionTab.EMOJI -> tr("表情", "Emoji", "表情")
                    ExpressionTab.KAOMOJI -> tr("颜文字", "Kaomoji", "顏文字")
                    ExpressionTab.SYMBOL -> tr("符号", "Symbols", "符號")
                }
                // The highlight follows uiState rather than the tap itself, so it moves only once
                // SelectExpressionTab has been applied upstream.
                BottomKey(label, tab == uiState.activeExpressionTab, Modifier.weight(1f)) {
                    onAction(ImeUiAction.SelectExpressionTab(tab))
                }
            }
            val pressed = remember { mutableStateOf(false) }
            // pointerInput(Unit) starts its coroutine once and never restarts it on recomposition.
            // Reading the handler through rememberUpdatedState makes it always send through the
            // latest onAction.
            val currentOnBackspace = rememberUpdatedState<() -> Unit> { onAction(ImeUiAction.Backspace) }
            Box(
                modifier = Modifier
                    .weight(1.2f)
                    .fillMaxSize()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (pressed.value) palette.keyCapPressedBg else palette.keyCapSecondaryBg)
                    .pointerInput(Unit) {
                        // coroutineScope opens a scope tied to the pointer-input block and waits
                        // for its children. detectBackspaceGestures receives the pointer scope and
                        // pressed, whose value selects the key background above.
                        kotlinx.coroutines.coroutineScope {
                            detectBackspaceGestures(this@pointerInput, feedback, view, pressed, currentOnBackspace)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) { Text("⌫", color = palette.keyTextPrimary, fontSize = 16.sp) }
        }
    }
}

/**
 * Unselected chips use keyCapBg and the selected chip keyCapPressedBg. Clipping before background
 * and clickable keeps both the fill and the touch ripple inside the 12dp rounded shape.
 */
@Composable
private fun CategoryChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val palette = LocalTypeFreeKeyboardPalette.current
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) palette.keyCapPressedBg else palette.keyCapBg)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = palette.keyTextPrimary, fontSize = 14.sp, maxLines = 1) }
}

/**
 * fillMaxSize after the caller's weight makes each key fill its weighted slot within the 34dp
 * interior of the 40dp row. Selection changes both the fill colour and the text weight.
 */
@Composable
private fun BottomKey(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val palette = LocalTypeFreeKeyboardPalette.current
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) palette.keyCapPressedBg else palette.keyCapSecondaryBg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = palette.keyTextPrimary,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}

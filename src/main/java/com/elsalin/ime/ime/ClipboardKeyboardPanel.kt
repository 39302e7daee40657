/*
 * Builds the input method's clipboard panel in Jetpack Compose. The panel has a top toolbar, a
 * body and a bottom row of keyboard keys; the body is either a two-column grid of clipboard cards,
 * an empty or paused card, or a token picker. ClipboardKeyboardPanel owns the local UI state: the
 * active filter tab, the armed clear confirmation and the entry being split. It sends every data
 * change back to the caller through callbacks, so the list only changes when the caller passes new
 * items. Cards are drawn by ClipboardGridItemContent and ClipboardItemCard, and tapping split
 * swaps the grid for ClipboardBigBangSubPanel until a paste or dismissal clears the selected
 * entry. Two pointer handlers give a held backspace that repeats until release.
 */
package com.elsalin.ime.ime

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.ClipboardEntry
import com.elsalin.ime.ime.chrome.repeatBackspace
import com.elsalin.ime.ime.clipboard.ClipboardBigBangTokenizer
import com.elsalin.ime.ime.clipboard.ClipboardFilterTab
import com.elsalin.ime.ime.clipboard.ClipboardSmartExtractor
import com.elsalin.ime.ime.clipboard.SmartClipExtraction
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeRose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pointer handler for a backspace key that deletes once on touch and keeps deleting while the same
 * finger stays down. It sets pressed to true for the whole hold, so a key using it highlights at
 * once rather than after a delay. coroutineScope gives the gesture a parent for the repeat job, so
 * launch is available inside the pointer scope and the job cannot outlive this handler.
 */
internal suspend fun PointerInputScope.clipboardRepeatingBackspaceGestures(
    pressed: MutableState<Boolean>,
    currentOnBackspace: State<() -> Unit>,
) {
    coroutineScope {
        awaitEachGesture {
            // requireUnconsumed = false lets the gesture start even when another modifier has
            // already consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            pressed.value = true
            // The first call happens on touch, before the repeat job starts, so even the shortest
            // tap calls the callback at least once.
            currentOnBackspace.value()
            // The job reads the callback through State, so the repeat loop can call whichever
            // callback is latest rather than the one captured when the gesture began.
            val repeatJob = launch { repeatBackspace(currentOnBackspace) }
            try {
                // Keep repeating until the pointer that started the gesture is released or gone.
                do {
                    val event = awaitPointerEvent()
                    // Tracks only the pointer that opened the gesture. If that pointer's change is
                    // missing from an event, the loop ends as though it were released, and other
                    // fingers on the key do not extend the hold.
                    val pointer = event.changes.firstOrNull { it.id == down.id } ?: break
                } while (pointer.pressed)
            } finally {
                // finally runs on normal release and also when the gesture coroutine is cancelled,
                // for example when the pointerInput leaves composition. Either way the repeat job
                // stops and pressed cannot stay stuck at true.
                repeatJob.cancel()
                pressed.value = false
            }
        }
    }
}

/**
 * Whole clipboard panel. items is the full unfiltered list and filtering happens here. Every
 * change to the data goes out through the callbacks. enabled = false shows the paused card, and
 * selectedEditorText drives both the save-selection button and the action on the empty-state card.
 */
@Composable
fun ClipboardKeyboardPanel(
    items: List<ClipboardEntry>,
    enabled: Boolean,
    selectedEditorText: String,
    onPasteText: (String) -> Unit,
    onTogglePin: (String) -> Unit,
    onDeleteItem: (String) -> Unit,
    onClearUnpinned: () -> Unit,
    onSaveSelectionToClipboard: () -> Unit,
    onEnableClipboard: () -> Unit,
    onOpenClipboardSettings: () -> Unit,
    onClose: () -> Unit,
    onHideKeyboard: () -> Unit,
    onInsertSpace: () -> Unit,
    onBackspace: () -> Unit
) {
    // Colors come from a composition local, so everything here follows whichever palette the
    // enclosing keyboard theme provides, including its isDark switch.
    val palette = LocalTypeFreeKeyboardPalette.current
    // Tab and confirmation live in remember, so they survive recomposition but reset to ALL and
    // disarmed whenever the panel leaves composition.
    var filterTab by remember { mutableStateOf(ClipboardFilterTab.ALL) }
    var confirmClear by remember { mutableStateOf(false) }
    /** 大爆炸拆词：当前展开的卡片 */
    var selectedEntry by remember { mutableStateOf<ClipboardEntry?>(null) }
    // These counts are keyed on items, so they are recomputed only when the caller passes a list
    // that is not equal to the previous one; switching tabs does not recount. Pinned plus unpinned
    // always equals items.size.
    val pinnedCount = remember(items) { items.count { it.isPinned } }
    val unpinnedCount = remember(items) { items.count { !it.isPinned } }
    // Runs the extractor over every entry and counts those with a primary extraction. With 5 items
    // of which 2 yield one, the SMART pill reads with 2; with 0 the number is left off the label.
    val smartCount = remember(items) {
        items.count { ClipboardSmartExtractor.extractPrimary(it.text) != null }
    }
    // The grid, the empty-state check and the timestamp base all read this list. It is recomputed
    // whenever either the items or the tab change.
    val filtered = remember(items, filterTab) {
        ClipboardSmartExtractor.filterItems(items, filterTab)
    }
    // The clear confirmation disarms itself after 3 seconds.
    LaunchedEffect(confirmClear) {
        // LaunchedEffect restarts each time confirmClear changes. Arming starts a fresh 3 s timer;
        // disarming, by the timer or by the confirming tap, cancels any running timer and does
        // nothing else. Example: a tap at 0 s arms and a tap at 2 s clears; with no second tap the
        // flag drops back at 3 s.
        if (confirmClear) {
            delay(3_000)
            confirmClear = false
        }
    }
    // Only the body takes weight, so the toolbar keeps its 34 dp and the bottom bar its 28 dp, and
    // the body gets whatever height remains.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // ── 工具条：标签胶囊（全部/常用/提取）+ 右侧设置图标 + 关闭 ──
        Row(
            modifier = Modifier.fillMaxWidth().height(34.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // While a card is being split, the filter pills give way to a back capsule and a
            // title, since the filter plays no part in the token picker.
            if (selectedEntry != null) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Clearing selectedEntry returns the body to the grid without pasting
                    // anything.
                    Box(
                        modifier = Modifier
                            .height(28.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(palette.keyCapBg)
                            .border(1.dp, palette.keyBorder, RoundedCornerShape(14.dp))
                            .clickable { selectedEntry = null }
                            .padding(horizontal = 9.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "← 列表",
                            color = palette.keyTextPrimary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1
                        )
                    }
                    Icon(
                        TypeFreeIcons.splitWord,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = TypeFreeEmerald
                    )
                    Text(
                        "大爆炸拆词 · 点选词块自由组合粘贴",
                        color = palette.keyTextPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            } else {
            // Filter capsule track. Each pill sets filterTab, which re-keys the filtered list.
            Row(
                modifier = Modifier
                    .height(32.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(palette.capsuleTrackBg)
                    .border(1.dp, palette.keyBorder, RoundedCornerShape(16.dp))
                    .padding(3.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Labels show a count only when it is non-zero. The ALL label uses the unfiltered
                // size, so it reads the same on every tab.
                ClipboardFilterPill(
                    label = if (items.isNotEmpty()) "全部 ${items.size}" else "全部",
                    active = filterTab == ClipboardFilterTab.ALL
                ) { filterTab = ClipboardFilterTab.ALL }
                ClipboardFilterPill(
                    label = if (pinnedCount > 0) "常用 $pinnedCount" else "常用",
                    icon = TypeFreeIcons.pin,
                    active = filterTab == ClipboardFilterTab.PINNED
                ) { filterTab = ClipboardFilterTab.PINNED }
                ClipboardFilterPill(
                    label = if (smartCount > 0) "提取 $smartCount" else "提取",
                    icon = TypeFreeIcons.copilotStar,
                    active = filterTab == ClipboardFilterTab.SMART
                ) { filterTab = ClipboardFilterTab.SMART }
                }
            }
            // Settings and close are always shown here. The enable, save-selection and clear
            // buttons appear only under the conditions below.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // 紧凑文字按钮：开启/存选区/清空
                if (!enabled) {
                    // When recording is off, only the enable button is offered in this slot, even
                    // if editor text is selected or a card is being split.
                    Box(
                        modifier = Modifier
                            .height(28.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(TypeFreeEmerald.copy(alpha = 0.16f))
                            .border(1.dp, TypeFreeEmerald.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
                            .clickable { onEnableClipboard() }
                            .padding(horizontal = 9.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "开启记录",
                            color = if (palette.isDark) Color(0xFF6EE7B7) else Color(0xFF047857),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                } else if (selectedEditorText.isNotBlank() && selectedEntry == null) {
                    // Appears only when recording is on, the editor selection has a non-whitespace
                    // character and no card is being split; a selection of only spaces hides it.
                    Box(
                        modifier = Modifier
                            .height(28.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(TypeFreeEmerald.copy(alpha = 0.15f))
                            .border(1.dp, TypeFreeEmerald.copy(alpha = 0.48f), RoundedCornerShape(14.dp))
                            .clickable { onSaveSelectionToClipboard() }
                            .padding(horizontal = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "+ 存选区",
                            color = if (palette.isDark) Color(0xFF6EE7B7) else Color(0xFF047857),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1
                        )
                    }
                }
                // 清空未置顶 needs a two-tap confirm; hidden when none unpinned.
                if (enabled && unpinnedCount > 0 && selectedEntry == null) {
                    // The background animates over 140 ms between the neutral key color and the
                    // warning tint as the confirmation arms and disarms.
                    val clearBg by animateColorAsState(
                        if (confirmClear) TypeFreeRose.copy(alpha = 0.16f) else palette.keyCapBg,
                        tween(140),
                        label = "clearBg"
                    )
                    Row(
                        modifier = Modifier
                            .height(28.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(clearBg)
                            .border(
                                1.dp,
                                if (confirmClear) TypeFreeRose.copy(alpha = 0.6f) else palette.keyBorder,
                                RoundedCornerShape(14.dp)
                            )
                            .clickable {
                                // Two-tap rule. The first tap only arms; onClearUnpinned runs on a
                                // second tap inside the 3 s window. confirmClear is reset before
                                // the call, so the next press starts again from the disarmed
                                // state.
                                if (confirmClear) {
                                    confirmClear = false
                                    onClearUnpinned()
                                } else confirmClear = true
                            }
                            .padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        Icon(
                            TypeFreeIcons.trash,
                            contentDescription = "清空未置顶",
                            modifier = Modifier.size(12.5.dp),
                            tint = if (confirmClear) TypeFreeRose else palette.keyTextMuted
                        )
                        // The confirm label shows only while armed, so the button widens on the
                        // first tap and shrinks again when it disarms.
                        if (confirmClear) {
                            Text(
                                "确认?",
                                color = TypeFreeRose,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1
                            )
                        }
                    }
                }
                // Settings button. The same callback also backs the empty-state action when
                // nothing is selected in the editor.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(palette.keyCapBg)
                        .border(1.dp, palette.keyBorder, CircleShape)
                        .clickable { onOpenClipboardSettings() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        TypeFreeIcons.tune,
                        contentDescription = "剪贴板与常用语设置",
                        modifier = Modifier.size(14.dp),
                        tint = palette.keyTextMuted
                    )
                }
                // Returns to the keyboard. The text button in the bottom bar calls the same
                // onClose.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(palette.capsuleSelectedBg)
                        .border(1.dp, palette.keyBorder, CircleShape)
                        .clickable { onClose() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        TypeFreeIcons.close,
                        contentDescription = "返回键盘",
                        modifier = Modifier.size(14.dp),
                        tint = palette.keyTextPrimary
                    )
                }
            }
        }

        // ── Big-bang panel, disabled/empty card, or the two-column grid of clipboard items ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // The value is copied into a local val so the null check smart casts. selectedEntry is
            // a delegated property and cannot be smart cast directly.
            val detail = selectedEntry
            // Branch order sets priority: first the split view, even when recording is off; then
            // the paused card; then the empty state for the current tab; and only then the grid.
            when {
                // Pasting from the split view also clears selectedEntry, so after one paste the
                // panel is back on the grid.
                detail != null -> ClipboardBigBangSubPanel(
                    entry = detail,
                    onPaste = { text ->
                        onPasteText(text)
                        selectedEntry = null
                    },
                    onDismiss = { selectedEntry = null }
                )
                // While recording is off the grid stays hidden even if items is non-empty.
                !enabled -> ClipboardEmptyOrDisabledCard(
                    title = "剪贴板历史记录已暂停",
                    message = "开启后自动收纳复制的文本、短信验证码与链接，100% 仅保存在本机沙盒",
                    actionLabel = "开启剪贴板记录",
                    onAction = onEnableClipboard
                )
                filtered.isEmpty() -> {
                    // Titles and hints depend on the tab, because PINNED or SMART can be empty
                    // while ALL still holds entries.
                    val (emptyTitle, emptyBody) = when (filterTab) {
                        ClipboardFilterTab.ALL ->
                            "剪贴板暂无记录" to
                                "复制任意文字、验证码或网址会自动出现在这里；也可点右上角 ⚙ 添加置顶常用语"
                        ClipboardFilterTab.PINNED ->
                            "暂无置顶常用语" to
                                "点击任意卡片右上角 📌 即可固定（清空时永不丢失），或点 ⚙ 添加地址/邮箱/常用回复"
                        ClipboardFilterTab.SMART ->
                            "暂无智能提取内容" to
                                "复制含验证码、菜鸟/丰巢取件码、快递单号、网址或手机号的消息时，将自动提取一键填入胶囊"
                    }
                    // The action depends on the editor. With a non-blank selection it saves that
                    // text; otherwise it opens settings so a phrase can be added.
                    ClipboardEmptyOrDisabledCard(
                        title = emptyTitle,
                        message = emptyBody,
                        actionLabel = if (selectedEditorText.isNotBlank()) {
                            "📌 将当前选中文字存为常用语"
                        } else {
                            "+ 添加常用短语"
                        },
                        onAction = if (selectedEditorText.isNotBlank()) {
                            onSaveSelectionToClipboard
                        } else {
                            onOpenClipboardSettings
                        }
                    )
                }
                else -> {
                    // The base time is captured once per filtered list. Relative times on the
                    // cards stay fixed while the list is unchanged and refresh when the items or
                    // the tab change; they do not tick on their own.
                    val nowMillis = remember(filtered) { System.currentTimeMillis() }
                    // Two fixed columns, so each cell is half the width minus half the 7 dp gap.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(vertical = 2.dp),
                        verticalArrangement = Arrangement.spacedBy(7.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp)
                    ) {
                        // Entry ids are the item keys, so cards keep their per-item state across
                        // reorders. Compose lazy layouts require these keys to be unique within
                        // the grid.
                        items(filtered, key = { it.id }) { entry ->
                            ClipboardGridItemContent(
                                entry = entry,
                                nowMillis = nowMillis,
                                onPasteText = onPasteText,
                                onTogglePin = onTogglePin,
                                onDeleteItem = onDeleteItem,
                                onExpand = { selectedEntry = it }
                            )
                        }
                    }
                }
            }
        }

        // ── 底部功能键 ──
        Row(
            modifier = Modifier.fillMaxWidth().height(28.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The left group takes the remaining width, so the hint text ellipsizes instead of
            // pushing the space and backspace keys off the row.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Hides the keyboard itself, unlike the back button beside it, which only leaves
                // the clipboard panel.
                Box(
                    modifier = Modifier
                        .width(34.dp)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(9.dp))
                        .background(palette.keyCapSecondaryBg)
                        .border(1.dp, palette.keyBorder, RoundedCornerShape(9.dp))
                        .clickable { onHideKeyboard() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        TypeFreeIcons.chevronDown,
                        contentDescription = "收起键盘",
                        modifier = Modifier.size(15.dp),
                        tint = palette.keyTextPrimary
                    )
                }
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(9.dp))
                        .background(palette.keyCapBg)
                        .border(1.dp, palette.keyBorder, RoundedCornerShape(9.dp))
                        .clickable { onClose() }
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "← 返回键盘",
                        color = palette.keyTextPrimary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                }
                // The hint follows the mode: token picking while a card is split, card actions
                // otherwise.
                Text(
                    text = if (selectedEntry != null) "点选词块组合 · 点「粘贴已选」上屏"
                    else "点卡片粘贴 · 拆词 · 置顶",
                    color = palette.keyTextMuted,
                    fontSize = 10.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Space acts on a single tap and has no repeat.
                Box(
                    modifier = Modifier
                        .width(52.dp)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(9.dp))
                        .background(palette.keyCapBg)
                        .border(1.dp, palette.keyBorder, RoundedCornerShape(9.dp))
                        .clickable { onInsertSpace() },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "空格",
                        color = palette.keyTextPrimary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                // Uses the delayed-repeat key defined below rather than
                // clipboardRepeatingBackspaceGestures.
                ClipboardRepeatingBackspaceKey(onBackspace)
            }
        }
    }
}

// Chip panel for clipboard tokens: selectable word chips,
// select-all, strip-punctuation, clear and paste actions.
@Composable
internal fun ClipboardBigBangSubPanel(
    entry: ClipboardEntry,
    onPaste: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // Tokens are recomputed only when the entry text changes. Each token carries an index, and
    // that index is what the selection set stores.
    val tokens = remember(entry.text) { ClipboardBigBangTokenizer.tokenize(entry.text) }
    // Default: select all entity tokens.
    val selected = remember(entry.id) {
        // Starts with every entity token's index selected. Because remember is keyed on entry.id,
        // opening a different entry starts a fresh selection.
        mutableStateOf<Set<Int>>(
            tokens.filter { it.isEntity }.map { it.index }.toSet(),
        )
    }
    // Rebuilt whenever the token list or the selection set changes. The tokenizer's join decides
    // the order and separators of the pasted text.
    val joined = remember(tokens, selected.value) {
        ClipboardBigBangTokenizer.joinSelectedTokens(tokens, selected.value)
    }
    // Paste is enabled only when the joined text has a non-whitespace character. An empty
    // selection, or one that joins to blanks, leaves the button disabled.
    val hasSelection = joined.isNotBlank()

    // SpaceBetween plus a weighted chip area keeps the action bar at the bottom while the chips
    // scroll above it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(12.dp))
            .background(palette.keyCapBg)
            .border(1.dp, palette.keyBorder, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // Chips container with scroll
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            // FlowRow wraps chips onto new lines. The enclosing Box's vertical scroll handles
            // texts whose chips exceed the available height.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                tokens.forEach { token ->
                    val isSelected = selected.value.contains(token.index)
                    // Style precedence is selection over entity, and entity over punctuation, so a
                    // selected punctuation chip looks like any other selected chip.
                    val bg = when {
                        isSelected -> TypeFreeEmerald
                        token.isEntity -> TypeFreeEmerald.copy(alpha = 0.12f)
                        token.isPunctuation -> palette.keyboardCanvas.copy(alpha = 0.6f)
                        else -> palette.cardElevatedBg
                    }
                    val border = when {
                        isSelected -> TypeFreeEmerald
                        token.isEntity -> TypeFreeEmerald.copy(alpha = 0.45f)
                        else -> palette.keyBorder
                    }
                    val fg = when {
                        isSelected -> Color.White
                        token.isEntity -> Color(if (palette.isDark) 0xFF6EE7B7 else 0xFF047857L)
                        token.isPunctuation -> palette.keyTextMuted
                        else -> palette.keyTextPrimary
                    }
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(bg)
                            .border(1.dp, border, RoundedCornerShape(8.dp))
                            .clickable {
                                // Toggling builds a new immutable set instead of mutating the old
                                // one, which is what makes the MutableState see a change and
                                // recompose. isSelected was read in this composition, so each tap
                                // flips exactly the state shown.
                                selected.value = if (isSelected) {
                                    selected.value - token.index
                                } else {
                                    selected.value + token.index
                                }
                            }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    ) {
                        Text(
                            text = token.text,
                            color = fg,
                            fontSize = 11.5.sp,
                            fontWeight = if (isSelected || token.isEntity) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(5.dp))

        // Bottom action bar
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Select all
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(palette.cardElevatedBg)
                        .border(1.dp, palette.keyBorder, RoundedCornerShape(8.dp))
                        .clickable {
                            // Select-all replaces the set with every token index, punctuation
                            // included.
                            selected.value = tokens.map { it.index }.toSet()
                        }
                        .padding(horizontal = 7.dp, vertical = 4.dp),
                ) {
                    Text("全选", color = palette.keyTextPrimary, fontSize = 10.5.sp, fontWeight = FontWeight.Medium)
                }
                // Strip punctuation
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(palette.cardElevatedBg)
                        .border(1.dp, palette.keyBorder, RoundedCornerShape(8.dp))
                        .clickable {
                            // Replaces the selection rather than narrowing it. For tokens 0 word,
                            // 1 comma, 2 word the result is {0, 2}, even if only 0 was selected
                            // before.
                            selected.value = tokens.filter { !it.isPunctuation }.map { it.index }.toSet()
                        }
                        .padding(horizontal = 7.dp, vertical = 4.dp),
                ) {
                    Text("去标点", color = palette.keyTextPrimary, fontSize = 10.5.sp, fontWeight = FontWeight.Medium)
                }
                // Clear
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(palette.cardElevatedBg)
                        .border(1.dp, palette.keyBorder, RoundedCornerShape(8.dp))
                        .clickable { selected.value = emptySet() }
                        .padding(horizontal = 7.dp, vertical = 4.dp),
                ) {
                    Text("清空", color = palette.keyTextMuted, fontSize = 10.5.sp, fontWeight = FontWeight.Medium)
                }
            }

            // Paste button (main action)
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // clickable(enabled = hasSelection) ignores taps while there is nothing to paste.
                // After onPaste, the caller leaves the split view.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (hasSelection) TypeFreeEmerald else palette.cardElevatedBg)
                        .clickable(enabled = hasSelection) { onPaste(joined) }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                ) {
                    // The number is the count of selected tokens, not characters, so three chips
                    // show 3 whatever their length.
                    Text(
                        text = if (hasSelection) "✓ 粘贴已选 (${selected.value.size})" else "请点选词块",
                        color = if (hasSelection) Color.White else palette.keyTextMuted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// Reads the set of selected ids held in the Big Bang sub-panel state.
internal fun bigBangSubPanelSelection(state: MutableState<Set<Int>>): Set<Int> {
  // Returns the set currently held. Reading it during composition subscribes the caller to later
  // changes.
  return state.value
}

// ── Filter pill — label with an optional icon, highlighted background
// when active ──────────────────────────────────────────────────────────
@Composable
internal fun ClipboardFilterPill(
  label: String,
  icon: ImageVector? = null,
  active: Boolean,
  onClick: () -> Unit,
) {
  val palette = LocalTypeFreeKeyboardPalette.current
  // fillMaxHeight makes each pill 26 dp: the 32 dp track minus 3 dp padding on each side. Inactive
  // pills are transparent, so the track color shows through.
  Row(
    modifier = Modifier
      .fillMaxHeight()
      .clip(RoundedCornerShape(13.dp))
      .background(if (active) palette.capsuleSelectedBg else Color.Transparent)
      .clickable(onClick = onClick)
      .padding(horizontal = 9.dp, vertical = 0.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(3.dp),
  ) {
    // The icon is optional; the ALL pill passes none.
    if (icon != null) {
      Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(11.dp),
        tint = if (active) palette.keyTextPrimary else palette.keyTextMuted,
      )
    }
    Text(
      text = label,
      color = if (active) palette.keyTextPrimary else palette.keyTextMuted,
      fontSize = 11.sp,
      fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
      maxLines = 1,
    )
  }
}

/**
 * Card for one entry. A tap on the body calls onClick. Split, pin and delete each have their own
 * click target inside the card, and a chip tap passes its extracted value to onChipClick.
 */
@Composable
internal fun ClipboardItemCard(
    entry: ClipboardEntry,
    now: Long,
    onClick: () -> Unit,
    onChipClick: (String) -> Unit,
    onSplitWord: () -> Unit,
    onTogglePin: () -> Unit,
    onDelete: () -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // One interaction source feeds both the clickable and collectIsPressedAsState, so the card
    // shrinks to 97.5% while pressed. indication = null leaves this scale as the only press
    // feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.975f else 1f,
        animationSpec = tween(90),
        label = "clipCardScale",
    )
    val fulltext = entry.text
    // All extractions of the text, recomputed only when the text changes.
    val extractions = remember(fulltext) { ClipboardSmartExtractor.extractAll(entry.text) }
    // Extractions that differ from the whole clip are offered as separate chips.
    val smartPicksVisible: List<SmartClipExtraction> =
        remember(entry.text, extractions) { extractions.filter { it.extractedValue != entry.text.trim() } }

    // The first extraction. It supplies the badge only when no chips are shown.
    val topExtract = extractions.firstOrNull()
    // Recomputed when either the entry timestamp or the base time passed in changes.
    val timestampFmt = remember(entry.timestamp, now) { ClipboardSmartExtractor.formatRelativeTime(entry.timestamp, now) }
    // Trims the whole clip, trims the end of each line and drops empty lines. Example: "  hello
    // \n\n world \n" becomes "hello\n world".
    val labelLines = remember(fulltext) { entry.text.trim().lines().map { it.trimEnd() }.filter { it.isNotEmpty() }.joinToString("\n") }

    // Pinned cards use a fixed tint for each theme instead of the palette's key color.
    val cardBg =
        when {
            entry.isPinned && palette.isDark -> Color(0xFF282621)
            entry.isPinned && !palette.isDark -> Color(0xFFFFFCF5)
            else -> palette.keyCapBg
        }
    // Pinned cards get an amber border, stronger in the light theme (0.65 alpha against 0.55).
    val borderBase = if (entry.isPinned) TypeFreeAmber.copy(alpha = if (palette.isDark) 0.55f else 0.65f) else palette.keyBorder

    val shape = RoundedCornerShape(12.dp)

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .scale(scale)
                .clip(shape)
                .background(cardBg)
                .border(1.dp, borderBase, shape)
                .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
                .padding(horizontal = 9.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.weight(1f),
            ) {
                // Badge precedence: the pinned label comes first. Otherwise the kind badge of the
                // first extraction shows, but only when there are no chips, that is, when every
                // extraction equals the whole trimmed text.
                if (entry.isPinned) {
                    Box(
                        modifier =
                            Modifier
                                .clip(RoundedCornerShape(5.dp))
                                .background(TypeFreeAmber.copy(alpha = 0.18f))
                                .padding(horizontal = 4.dp, vertical = 1.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            text = "置顶",
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.Bold,
                            color = if (palette.isDark) Color(0xFFFCD34D) else Color(0xFFB45309),
                            maxLines = 1,
                        )
                    }
                } else if (topExtract != null && smartPicksVisible.isEmpty()) {
                    Box(
                        modifier =
                            Modifier
                                .clip(RoundedCornerShape(5.dp))
                                .background(TypeFreeEmerald.copy(alpha = 0.15f))
                                .padding(horizontal = 4.dp, vertical = 1.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            text = topExtract.kind.badgePrefix,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = if (palette.isDark) Color(0xFF6EE7B7) else Color(0xFF047857),
                            maxLines = 1,
                        )
                    }
                }
                Text(
                    text = timestampFmt,
                    fontSize = 10.5.sp,
                    color = palette.keyTextMuted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The split control has its own clickable, so a tap here calls onSplitWord and
                // does not also paste the card.
                Row(
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(palette.cardElevatedBg)
                            .clickable(onClick = onSplitWord)
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Icon(
                        imageVector = TypeFreeIcons.splitWord,
                        contentDescription = "拆词",
                        tint = palette.keyTextMuted,
                        modifier = Modifier.size(11.dp),
                    )
                    Text(
                        text = "拆词",
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = palette.keyTextMuted,
                        maxLines = 1,
                    )
                }
                // Pin toggle. The amber background reflects the current pinned state.
                Box(
                    modifier =
                        Modifier
                            .size(22.dp)
                            .clip(CircleShape)
                            .background(
                                if (entry.isPinned)
                                    TypeFreeAmber.copy(alpha = 0.18f)
                                else Color.Transparent,
                            )
                            .clickable(onClick = onTogglePin),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = TypeFreeIcons.pin,
                        contentDescription = if (entry.isPinned) "取消置顶" else "置顶常用",
                        tint = if (entry.isPinned) TypeFreeAmber else palette.keyTextMuted,
                        modifier = Modifier.size(12.5.dp),
                    )
                }
                // Delete target, reporting through onDelete.
                Box(
                    modifier =
                        Modifier
                            .size(22.dp)
                            .clip(CircleShape)
                            .clickable(onClick = onDelete),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = TypeFreeIcons.close,
                        contentDescription = "删除此条",
                        tint = palette.keyTextMuted.copy(alpha = 0.8f),
                        modifier = Modifier.size(12.dp),
                    )
                }
            }
        }

        // maxLines drops to 2 when a chip row follows, keeping card heights similar. minLines = 2
        // makes one-line clips as tall as two-line ones, so grid rows line up.
        Text(
            text = labelLines,
            modifier = Modifier.fillMaxWidth(),
            fontSize = 12.5.sp,
            lineHeight = 16.5.sp,
            color = palette.keyTextPrimary,
            maxLines = if (smartPicksVisible.isNotEmpty()) 2 else 3,
            minLines = 2,
            overflow = TextOverflow.Ellipsis,
            fontWeight = FontWeight.Normal,
        )

        // Chips appear only for extractions that differ from the whole clip. Example: a clip "
        // 123456 " whose only extraction is "123456" gets no chip and shows the badge instead.
        if (smartPicksVisible.isNotEmpty()) {
            // Horizontal scroll keeps every chip on a single line, however many there are.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Each chip pastes its own extractedValue. The text shown is chipLabel, which need
                // not equal the pasted value.
                smartPicksVisible.forEach { extract ->
                    Row(
                        modifier =
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(TypeFreeEmerald.copy(alpha = 0.14f))
                                .border(1.dp, TypeFreeEmerald.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
                                .clickable(onClick = { onChipClick(extract.extractedValue) })
                                .padding(horizontal = 7.dp, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(
                            text = extract.chipLabel,
                            color = if (palette.isDark) Color(0xFF6EE7B7) else Color(0xFF047857),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }
        }
    }
}

// Passes the extracted value of a smart clip to the given callback.
internal fun onExtractionSelected(onValue: (String) -> Unit, extraction: SmartClipExtraction) {
    // Forwards only the extracted value; the extraction's kind and label are not passed on.
    onValue(extraction.extractedValue)
}

/**
 * Fills the panel body for the paused state and the empty filter views. It shows an icon, a title,
 * a message capped at two lines and one action button.
 */
@Composable
internal fun ClipboardEmptyOrDisabledCard(title: String, message: String, actionLabel: String, onAction: () -> Unit) {
    val kbd = LocalTypeFreeKeyboardPalette.current
    val columnModifier =
        Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp)).background(kbd.keyCapBg)
            .border(1.dp, kbd.keyBorder, RoundedCornerShape(14.dp))
            .padding(horizontal = 20.dp, vertical = 14.dp)
    Column(
        modifier = columnModifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = TypeFreeIcons.clipboard,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = kbd.keyTextMuted
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = title,
            color = kbd.keyTextPrimary,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(3.dp))
        Text(
            text = message,
            color = kbd.keyTextMuted,
            fontSize = 11.5.sp,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Spacer(Modifier.height(10.dp))
        // The action button calls onAction directly.
        Box(
            modifier = Modifier.height(30.dp).clip(RoundedCornerShape(15.dp))
                .background(kbd.primaryMicSolid).clickable(onClick = onAction)
                .padding(horizontal = 14.dp, vertical = 0.dp), contentAlignment = Alignment.Center
        ) {
            Text(
                text = actionLabel,
                color = kbd.onPrimaryMic,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
    }
}

/**
 * Backspace key with a delay before repeating. A tap deletes once on release; a hold deletes at
 * 360 ms and then every 50 ms until release.
 */
@Composable
internal fun ClipboardRepeatingBackspaceKey(onBackspace: () -> Unit) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // pointerInput(Unit) never restarts, so its coroutine would keep the callback from the first
    // composition. rememberUpdatedState lets it always call the latest onBackspace.
    val currentOnBackspace by rememberUpdatedState(onBackspace)
    // pressed turns true only once repeating starts, so the key highlights during a hold but not
    // during a short tap.
    var pressed by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .width(46.dp)
            .fillMaxHeight()
            .clip(RoundedCornerShape(9.dp))
            .background(if (pressed) palette.capsuleSelectedBg else palette.keyCapSecondaryBg)
            .border(1.dp, palette.keyBorder, RoundedCornerShape(9.dp))
            .pointerInput(Unit) {
                coroutineScope {
                    // A short tap deletes once; holding the key keeps deleting until release.
                    awaitEachGesture {
                        // With default arguments, awaitFirstDown ignores downs that were already
                        // consumed elsewhere.
                        val down = awaitFirstDown()
                        var isLongPress = false
                        // Example: a 200 ms tap cancels this job during its first delay, so
                        // isLongPress stays false and one deletion runs on release. A 500 ms hold
                        // calls at 360, 410 and 460 ms, three calls, with none on release.
                        val loopJob = launch {
                            delay(KeyLongPressDelayMs)
                            isLongPress = true
                            pressed = true
                            currentOnBackspace()
                            while (true) {
                                delay(RepeatIntervalMs)
                                currentOnBackspace()
                            }
                        }
                        // Returns on release or on cancellation, and both lead to the same cleanup
                        // below.
                        waitForUpOrCancellation()
                        // Cancelling stops the loop at its next delay, so no calls follow release.
                        loopJob.cancel()
                        pressed = false
                        // A short press deletes here, on release rather than on touch, and only
                        // when the repeat never started.
                        if (!isLongPress) {
                            currentOnBackspace()
                        }
                        down.consume()
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            TypeFreeIcons.backspace,
            contentDescription = "退格删除",
            modifier = Modifier.size(16.dp),
            tint = palette.keyTextPrimary
        )
    }
}

/**
 * Reads the current flag from the given state.
 */
internal fun readPressed(state: MutableState<Boolean>): Boolean =
    state.value

/**
 * Reads the current color, for example from an animateColorAsState result.
 */
internal fun readColor(color: State<Color>): Color =
    color.value

/**
 * Assigns the tab, and readers of this state recompose.
 */
internal fun setFilterTab(state: MutableState<ClipboardFilterTab>, value: ClipboardFilterTab) {
    state.value = value
}

/**
 * The state type is a non-null ClipboardEntry, so this can set an entry but cannot clear one,
 * whereas the panel's own selectedEntry is nullable.
 */
fun setSelectedEntry(state: MutableState<ClipboardEntry>, value: ClipboardEntry) {
    state.value = value
}

internal fun setSelectedIndices(state: MutableState<Set<Int>>, value: Set<Int>) {
    state.value = value
}

internal fun readFlag(state: State<Boolean>): Boolean =
    state.value

/**
 * Reads the current float, for example an animated scale.
 */
internal fun readFloat(state: State<Float>): Float =
    state.value

/**
 * Returns the callback held at the moment of reading, so calling the result runs whichever value
 * was current then.
 */
fun readOnBackspace(state: State<() -> Unit>): () -> Unit = state.value

fun setPressed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Delay before a held clipboard backspace starts repeating, and the repeat interval. */
private const val KeyLongPressDelayMs = 360L
/**
 * Worked timing: a one-second hold gives one deletion at 360 ms and twelve more at 50 ms steps up
 * to 960 ms, thirteen in all, before scheduling delay.
 */
private const val RepeatIntervalMs = 50L

/** One clipboard card in the grid: tap pastes the entry, chips paste their part, split opens big-bang. */
@Composable
internal fun ClipboardGridItemContent(
    entry: ClipboardEntry,
    nowMillis: Long,
    onPasteText: (String) -> Unit,
    onTogglePin: (String) -> Unit,
    onDeleteItem: (String) -> Unit,
    onExpand: (ClipboardEntry) -> Unit,
) {
    // Pin and delete report entry.id, while paste sends text: the whole entry text for a card tap,
    // or the chip's extracted value passed straight to onPasteText.
    ClipboardItemCard(
        entry = entry,
        now = nowMillis,
        onClick = { onPasteText(entry.text) },
        onChipClick = onPasteText,
        onSplitWord = { onExpand(entry) },
        onTogglePin = { onTogglePin(entry.id) },
        onDelete = { onDeleteItem(entry.id) },
    )
}

package com.elsalin.ime.ime

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.ClipboardEntry
import com.elsalin.ime.ime.clipboard.ClipboardFilterTab
import com.elsalin.ime.ime.clipboard.ClipboardSmartExtractor
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.typeFreeEmerald
import com.elsalin.ime.ui.theme.typeFreeRose
import kotlinx.coroutines.delay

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
    val palette = LocalTypeFreeKeyboardPalette.current
    // Plain remember: the tab, the confirm arm and the open entry all reset when the panel leaves
    // composition.
    var filterTab by remember { mutableStateOf(ClipboardFilterTab.ALL) }
    var confirmClear by remember { mutableStateOf(false) }
    /** 大爆炸拆词：当前展开的卡片 */
    var selectedEntry by remember { mutableStateOf<ClipboardEntry?>(null) }
    // These counts run only when items changes, not when the tab changes. The badges always
    // describe the whole history, not the filtered view.
    val pinnedCount = remember(items) { items.count { it.isPinned } }
    val unpinnedCount = remember(items) { items.count { !it.isPinned } }
    // Runs the extractor over every entry, so its cost grows with history size. It stays
    // consistent with the SMART tab only if filterItems uses the same extractPrimary test.
    val smartCount = remember(items) {
        items.count { ClipboardSmartExtractor.extractPrimary(it.text) != null }
    }
    val filtered = remember(items, filterTab) {
        ClipboardSmartExtractor.filterItems(items, filterTab)
    }
    // The clear confirmation disarms itself after 3 seconds.
    LaunchedEffect(confirmClear) {
        if (confirmClear) {
            delay(3_000)
            confirmClear = false
        }
    }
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
            // With an entry open, the filter pills give way to a back chip and a header. filterTab
            // is kept, so going back restores the same list.
            if (selectedEntry != null) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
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
                        tint = typeFreeEmerald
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
                // Badges are dropped at zero so an empty tab reads as a bare label rather than
                // "0".
                ClipboardFilterPill(
                    label = if (items.isNotEmpty()) "全部 ${items.size}" else "全部",
                    selected = filterTab == ClipboardFilterTab.ALL
                ) { filterTab = ClipboardFilterTab.ALL }
                ClipboardFilterPill(
                    label = if (pinnedCount > 0) "常用 $pinnedCount" else "常用",
                    icon = TypeFreeIcons.pin,
                    selected = filterTab == ClipboardFilterTab.PINNED
                ) { filterTab = ClipboardFilterTab.PINNED }
                ClipboardFilterPill(
                    label = if (smartCount > 0) "提取 $smartCount" else "提取",
                    icon = TypeFreeIcons.copilotStar,
                    selected = filterTab == ClipboardFilterTab.SMART
                ) { filterTab = ClipboardFilterTab.SMART }
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // 紧凑文字按钮：开启/存选区/清空
                if (!enabled) {
                    Box(
                        modifier = Modifier
                            .height(28.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(typeFreeEmerald.copy(alpha = 0.16f))
                            .border(1.dp, typeFreeEmerald.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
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
                    Box(
                        modifier = Modifier
                            .height(28.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(typeFreeEmerald.copy(alpha = 0.15f))
                            .border(1.dp, typeFreeEmerald.copy(alpha = 0.48f), RoundedCornerShape(14.dp))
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
                    // Created only while the button is shown, so its animation restarts from the
                    // current colour each time the button reappears.
                    val clearBg by animateColorAsState(
                        if (confirmClear) typeFreeRose.copy(alpha = 0.16f) else palette.keyCapBg,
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
                                if (confirmClear) typeFreeRose.copy(alpha = 0.6f) else palette.keyBorder,
                                RoundedCornerShape(14.dp)
                            )
                            .clickable {
                                // Disarming before the callback returns the button to its one-tap
                                // state once the unpinned entries are gone.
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
                            tint = if (confirmClear) typeFreeRose else palette.keyTextMuted
                        )
                        if (confirmClear) {
                            Text(
                                "确认?",
                                color = typeFreeRose,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1
                            )
                        }
                    }
                }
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
            // Copied into a local val because selectedEntry is a delegated var and cannot be
            // smart-cast to non-null.
            val detail = selectedEntry
            // Order sets precedence. An open big-bang entry shows even when recording is off, and
            // the paused card shows before any empty-state card.
            when {
                // A paste from the sub-panel also closes it, returning to the list.
                detail != null -> ClipboardBigBangSubPanel(
                    entry = detail,
                    onPaste = { text ->
                        onPasteText(text)
                        selectedEntry = null
                    },
                    onBack = { selectedEntry = null }
                )
                // Shown only when no entry is open, so disabling recording does not interrupt an
                // open big-bang panel.
                !enabled -> ClipboardEmptyOrDisabledCard(
                    title = "剪贴板历史记录已暂停",
                    body = "开启后自动收纳复制的文本、短信验证码与链接，100% 仅保存在本机沙盒",
                    actionLabel = "开启剪贴板记录",
                    onClick = onEnableClipboard
                )
                // The empty text depends on filterTab because the list can be empty for one tab
                // while other entries exist.
                filtered.isEmpty() -> {
                    // Exhaustive over the enum, so adding a tab will not compile until it gets its
                    // own empty text.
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
                    ClipboardEmptyOrDisabledCard(
                        title = emptyTitle,
                        body = emptyBody,
                        actionLabel = if (selectedEditorText.isNotBlank()) {
                            "📌 将当前选中文字存为常用语"
                        } else {
                            "+ 添加常用短语"
                        },
                        onClick = if (selectedEditorText.isNotBlank()) {
                            onSaveSelectionToClipboard
                        } else {
                            onOpenClipboardSettings
                        }
                    )
                }
                else -> {
                    // Captured once each time the filtered list changes, so every card measures
                    // its age from the same instant. Relative times do not advance while the list
                    // stays the same, and they refresh on the next copy, pin, delete or tab
                    // switch.
                    val nowMillis = remember(filtered) { System.currentTimeMillis() }
                    // Fixed two columns regardless of width. The 7dp gaps apply both between rows
                    // and between columns.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(vertical = 2.dp),
                        verticalArrangement = Arrangement.spacedBy(7.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp)
                    ) {
                        // Keying by id keeps each card's grid state attached to its entry when
                        // pinning or deleting reorders the list. Ids must be unique within the
                        // filtered list, or the lazy grid rejects the duplicate key.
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
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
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
                // The hint follows the mode, matching the toolbar header shown while an entry is
                // open.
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
                // Backspace stays usable in the panel so text can be corrected without leaving the
                // clipboard view.
                ClipboardRepeatingBackspaceKey(onBackspace)
            }
        }
    }
}

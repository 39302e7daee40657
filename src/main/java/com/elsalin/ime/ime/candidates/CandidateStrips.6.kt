package com.elsalin.ime.ime.candidates

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.ime.flypy.FlypyCandidate

// ── Dropdown menu for a single candidate item ────────────────────────────────

@Composable
private fun CandidateActionDropdownMenu(
    expanded: Boolean,
    isPinned: Boolean,
    onDismiss: () -> Unit,
    onPin: () -> Unit,
    onUnpin: () -> Unit,
    onBlock: () -> Unit,
) {
    // Every item calls onDismiss before its own action, so the menu closes whatever the action
    // then does.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // Pin and unpin are exclusive: only the one matching isPinned is shown.
        if (isPinned) {
            DropdownMenuItem(
                text = { Text("取消置顶") },
                onClick = { onDismiss(); onUnpin() },
            )
        } else {
            DropdownMenuItem(
                text = { Text("置顶候选") },
                onClick = { onDismiss(); onPin() },
            )
        }
        // Blocking is offered whether or not the candidate is pinned.
        DropdownMenuItem(
            text = { Text("屏蔽此候选") },
            onClick = { onDismiss(); onBlock() },
        )
    }
}

/** Flypy-specific composing candidate bar. */
@Composable
fun FlypyComposingCandidateBar(
    composingCode: String,
    candidates: List<FlypyCandidate>,
    sheetExpanded: Boolean,
    onSelectCandidate: (Int) -> Unit,
    onToggleSheet: () -> Unit,
    onClearCode: () -> Unit,
) {
    // The composing code is shown both as raw code and as display text.
    CandidateStrip(
        composingCode,
        composingCode,
        InputScheme.FLYPY_TABLE,
        candidates,
        sheetExpanded = sheetExpanded,
        onSelectCandidate = onSelectCandidate,
        onToggleSheet = onToggleSheet,
        onClearCode = onClearCode,
    )
}

@Composable
private fun ChipItem(label: String, state: ChipItemState, onToggle: () -> Unit) {
    val bg = when (state) {
        ChipItemState.ACTIVE -> KbColors.AccentPrimary.copy(alpha = 0.16f)
        ChipItemState.PRESSED -> Color(0x10FFFFFF)
        ChipItemState.NORMAL -> KbColors.KeySpecialBg.copy(alpha = 0.8f)
    }
    // Only ACTIVE changes the text colour and weight; PRESSED differs from NORMAL by background
    // alone.
    val textColor = if (state == ChipItemState.ACTIVE) KbColors.AccentPrimary else Color(0xFF282830)
    val fontWeight = if (state == ChipItemState.ACTIVE) FontWeight.Bold else FontWeight.Medium
    // Modifier order matters here. The outer 12dp padding sits outside the clip and the click
    // area, so that margin cannot be tapped. The 48dp minimum height, background and border apply
    // only to the inner box, and the final 4dp padding stays inside the tap area.
    Box(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 12.dp)
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(bg, RoundedCornerShape(14.dp))
            .then(
                if (state == ChipItemState.ACTIVE) Modifier.border(1.dp, Color(0x55BF6C3A), RoundedCornerShape(14.dp))
                else Modifier
            )
            .clickable(onClick = onToggle)
            .padding(horizontal = 4.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            fontSize = 14.sp,
            fontWeight = fontWeight,
            fontFamily = FontFamily.Default,
            color = textColor,
        )
    }
}

/**
 * ACTIVE is the only state that adds a border.
 */
private enum class ChipItemState { NORMAL, PRESSED, ACTIVE }

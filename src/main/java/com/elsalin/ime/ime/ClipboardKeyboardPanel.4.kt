package com.elsalin.ime.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

// Reads the set of selected ids held in the Big Bang sub-panel state.
private fun bigBangSubPanelSelection(state: MutableState<Set<Int>>): Set<Int> {
  return state.value
}

// ── Filter pill — label with an optional icon, highlighted background
// when active ──────────────────────────────────────────────────────────
@Composable
private fun ClipboardFilterPill(
  label: String,
  icon: ImageVector? = null,
  active: Boolean,
  onClick: () -> Unit,
) {
  val palette = LocalTypeFreeKeyboardPalette.current
  // The clip comes before background and clickable so the highlight and the press ripple both
  // follow the 13dp rounded shape. Vertical padding is zero because fillMaxHeight takes the
  // parent's full height.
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
    if (icon != null) {
      // contentDescription is null because the label Text beside it already gives the pill its
      // accessible name.
      Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(11.dp),
        tint = if (active) palette.keyTextPrimary else palette.keyTextMuted,
      )
    }
    // Color follows the same active rule as the icon tint so both switch together. maxLines = 1
    // keeps the pill a single row.
    Text(
      text = label,
      color = if (active) palette.keyTextPrimary else palette.keyTextMuted,
      fontSize = 11.sp,
      fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
      maxLines = 1,
    )
  }
}

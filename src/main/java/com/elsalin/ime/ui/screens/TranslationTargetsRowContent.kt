/*
 * Renders a one-line summary of quick-translation targets, with a globe icon and the active target
 * on the left and a count of all targets on the right. The instance keeps the list and active name
 * given at construction, and calling it emits the row; nothing checks that the active target is in
 * the list.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.TypeFreeIcons

internal class TranslationTargetsRowContent(
  private val targets: List<String>,
  private val activeTarget: String,
) {
  @Composable
  operator fun invoke() {
    // Full width plus SpaceBetween keeps the inner group at the start and the count at the end.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 9.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // A null description makes accessibility services skip the icon, leaving the adjacent
        // label to carry the meaning.
        Icon(
          imageVector = TypeFreeIcons.globe,
          contentDescription = null,
          modifier = Modifier.size(16.dp),
          tint = MaterialTheme.colorScheme.primary,
        )
        Text(
          text = tr(
            "默认快译目标：$activeTarget",
            "Default Target: $activeTarget",
            "預設快譯目標：$activeTarget",
          ),
          color = MaterialTheme.colorScheme.onSurface,
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.labelLarge,
        )
      }
      // The count is the list size, so three targets show "3 active" and an empty list shows zero.
      Text(
        text = tr(
          "共 ${targets.size} 种激活语言",
          "${targets.size} active",
          "共 ${targets.size} 種啟用語言",
        ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
      )
    }
  }
}

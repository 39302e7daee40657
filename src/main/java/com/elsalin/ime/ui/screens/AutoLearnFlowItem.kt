/*
 * Lays out the title line of the auto-learn setting inside a FlowRow: a sparkle icon, a bold
 * localized title and an amber-bordered experimental badge. Each of the three is centered
 * vertically, so the smaller icon and badge line up with the text. Because the function extends
 * FlowRowScope, it can only be called from a FlowRow's content, which supplies align.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.TypeFreeAmber

@Composable
internal fun FlowRowScope.AutoLearnFlowItem(isDark: Boolean) {
    // One shared modifier centers both the title and the badge surface on the row's line.
    val trailingTextModifier = Modifier.align(Alignment.CenterVertically)
    Icon(
        TypeFreeIcons.sparkles,
        contentDescription = null,
        modifier = Modifier.size(17.dp).align(Alignment.CenterVertically),
        tint = MaterialTheme.colorScheme.primary
    )
    Text(
        tr("自动学习打字改错", "Auto-Learn Typing Corrections", "自動學習打字改錯"),
        modifier = trailingTextModifier,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleSmall
    )
    // The fill is amber at 16% alpha, with a 0.8dp amber border at 65% alpha; isDark is passed on
    // only to the badge text inside.
    Surface(
        modifier = trailingTextModifier,
        shape = RoundedCornerShape(6.dp),
        color = TypeFreeAmber.copy(alpha = 0.16f),
        border = BorderStroke(0.8.dp, TypeFreeAmber.copy(alpha = 0.65f))
    ) {
        ExperimentalBadge(isDark)
    }
}

/*
 * Holds small, stateless leaf composables for the insights cards. Each one fixes padding and
 * typography around one piece of text. The only state touched is the hide-app-names flag, which
 * belongs to the caller and is only read here.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.stats.JevStyleDnaItem
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr

/*
 * Small labels of the insights cards.
 */

// ---- Insights --------------------------------------------------------------------------------

@Composable
internal fun ProAccessLockBadgeText(text: String) {
    // The lock icon has no content description, so screen readers rely on the badge text. The 12
    // dp icon and 4 dp gap keep the badge at label height.
    Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(12.dp))
        Spacer(Modifier.width(4.dp))
        Text(text, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
    }
}

/**
 * maxLines = 1 keeps every chip one line tall in a wrapping row.
 */
@Composable
internal fun JevStyleDnaChipLabel(text: String) {
    Text(text, modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp), style = MaterialTheme.typography.labelMedium, maxLines = 1)
}

/** The opened style trait: how far it has been learned and what it means. */
@Composable
internal fun SmoothDisclosureContent(item: JevStyleDnaItem, emerald: Color, lang: AppLang) {
    // The headline joins title, progress and percentage. For example, title "Concise" with 3 of 5
    // and an EMA of 60 reads "Concise · 3/5 · 60%".
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            "${item.title} · ${item.currentCount}/${item.requiredCount} · ${item.emaPercent}%",
            color = emerald,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
        // The explanation is drawn in the surface-variant colour under the emerald headline.
        Text(item.explanation, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Text of the hide-app-names switch on the share poster. */
@Composable
internal fun AppNamesToggleContent(hideAppNames: androidx.compose.runtime.MutableState<Boolean>) {
    // The label reports the current state, not the action. Flipping the state is left to whoever
    // owns the MutableState.
    Text(
        if (hideAppNames.value) tr("已隐藏应用名", "App names hidden", "已隱藏應用名") else tr("显示应用名", "App names shown", "顯示應用名"),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        style = MaterialTheme.typography.labelMedium,
    )
}

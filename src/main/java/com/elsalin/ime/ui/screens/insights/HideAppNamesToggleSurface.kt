/*
 * Shows a full-width tappable card that flips the shared hideAppNames flag on each tap and tints
 * its fill and border with TypeFreeEmerald while the flag is true, muted colours otherwise.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elsalin.ime.ui.components.ContinuousRoundedCornerShape
import com.elsalin.ime.ui.theme.TypeFreeEmerald

@Composable
internal fun hideAppNamesToggleSurface(hideAppNames: MutableState<Boolean>) {
    // Reading hideAppNames.value here ties the surface to that state, so each tap recomposes it
    // and swaps the 10% emerald fill and 45% border for 45% surfaceVariant and 35% outline.
    Surface(
        onClick = { hideAppNames.value = !hideAppNames.value },
        shape = ContinuousRoundedCornerShape(12.dp),
        color = if (hideAppNames.value) TypeFreeEmerald.copy(alpha = 0.10f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
        border = BorderStroke(
            0.8.dp,
            if (hideAppNames.value) TypeFreeEmerald.copy(alpha = 0.45f) else MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
        ),
        modifier = Modifier.fillMaxWidth()
    ) {
        AppNamesToggleContent(hideAppNames)
    }
}

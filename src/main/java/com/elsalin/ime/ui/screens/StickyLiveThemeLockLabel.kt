/*
 * Shows the button text for a live theme: a Pro label when it is locked and an enable label
 * otherwise. The simplified Chinese, English and traditional Chinese text all go to tr.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

@Composable
internal fun StickyLiveThemeLockLabel(
    isLocked: Boolean,
    palette: TypeFreeKeyboardPalette,
) {
    Text(
        text = tr(
            zhCn = if (isLocked) "Pro\u542f\u7528" else "\u542f\u7528",
            en = if (isLocked) "Pro" else "Enable",
            zhHant = if (isLocked) "Pro\u555f\u7528" else "\u555f\u7528",
        ),
        color = palette.onPrimaryMic,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
    )
}

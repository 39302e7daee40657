/*
 * Wraps the inline style selector strip in a rounded, bordered, nearly opaque box in palette
 * colours and passes the auto and manual style callbacks straight through. The strip's last
 * callback becomes an OpenHostApp action sent to onAction.
 */
package com.elsalin.ime.ime

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.ime.chrome.InlineStyleSelectorStrip
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

@Composable
fun AnimatedVisibilityScope.InlineStyleSelectorPanel(
    palette: TypeFreeKeyboardPalette,
    settings: AppSettings,
    onSelectAutoStyle: () -> Unit,
    onSelectManualStyle: (ToneStyle) -> Unit,
    onAction: (ImeUiAction) -> Unit,
) {
    // clip and border share the same 14dp rounded shape so the background and outline corners line
    // up, and padding is applied last so it insets the strip inside the border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(palette.keyboardCanvas.copy(alpha = 0.96f))
            .border(1.dp, palette.keyBorder, RoundedCornerShape(14.dp))
            .padding(horizontal = 6.dp, vertical = 4.dp),
    ) {
        InlineStyleSelectorStrip(
            settings,
            onSelectAutoStyle,
            onSelectManualStyle,
            {
                // The caller cannot supply this handler; it always dispatches OpenHostApp with
                // these fixed arguments.
                onAction(ImeUiAction.OpenHostApp(2, 1))
            },
        )
    }
}

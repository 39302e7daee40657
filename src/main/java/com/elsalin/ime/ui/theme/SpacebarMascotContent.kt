/*
 * Renders the spacebar text, leaving the choice of what to show to
 * SpacebarMascotHelper.resolveDisplay, based on the label, theme settings and recent typing. The
 * keystroke counter drives a short-lived typing flag: each change after the first composition sets
 * the flag, and it clears ACTIVE_HOLD_MS after the last change. The resolved display supplies the
 * main text, an optional dot before it and an optional dimmer suffix after it. All three are laid
 * out in one centred row in the theme font.
 */
package com.elsalin.ime.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.LocalAppLanguage
import kotlinx.coroutines.delay

/**
 * 空格键文案：按 [SpacebarMascotHelper.resolveDisplay] 在主文案、吉祥物与连击计数之间切换。
 * [bold] 为覆盖状态（聆听中、滑动移光标），此时原样显示 [label]。
 */
@Composable
fun SpacebarMascotContent(
    label: String,
    color: Color,
    fontSize: TextUnit,
    fontWeight: FontWeight,
    bold: Boolean,
    palette: TypeFreeKeyboardPalette,
    keystrokeCounter: Long,
    modifier: Modifier = Modifier,
) {
    // Only EN counts as English here; every other language takes the same branch.
    val isEnglishUi = LocalAppLanguage.current == AppLang.EN
    // The count seen at first composition does not count as typing, so the ticker only follows
    // new keystrokes.
    val initialCount = remember { keystrokeCounter }
    var recentlyTyping by remember { mutableStateOf(false) }
    // A new count cancels the pending delay and starts a fresh one. The flag therefore stays true
    // until ACTIVE_HOLD_MS after the most recent keystroke, not after the first.
    LaunchedEffect(keystrokeCounter) {
        // The run at first composition sees the remembered count, so opening the keyboard does not
        // show the typing state.
        if (keystrokeCounter != initialCount) {
            recentlyTyping = true
            delay(SpacebarMascotHelper.ACTIVE_HOLD_MS)
            recentlyTyping = false
        }
    }
    // The constraints scope supplies maxWidth in dp, which the helper uses as the width it has to
    // fit.
    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        val display = SpacebarMascotHelper.resolveDisplay(
            mascot = palette.overhangMascot,
            baseLabel = label,
            keystrokeCount = keystrokeCounter,
            isRecentlyTyping = recentlyTyping,
            isOverrideState = bold,
            availableWidthDp = maxWidth.value,
            isEnglishUi = isEnglishUi,
            customIdleLabel = palette.spaceBarLabel,
            customTickerPrefix = palette.spaceBarTicker,
            hideDefaultText = palette.hideSpaceBarText,
            maxLines = palette.spaceBarMaxLines,
        )
        // A theme font size above 0 replaces the caller's size.
        val size = if (palette.spaceBarFontSizeSp > 0f) palette.spaceBarFontSizeSp.sp else fontSize
        // The optional dot and suffix sit 4 dp from the main text.
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (display.showCyberDot) {
                Box(
                    Modifier
                        .size(4.dp)
                        .background(color, CircleShape),
                )
            }
            // The active ticker is drawn SemiBold. maxLines is forced to at least 1 even when the
            // theme gives zero or less. Line height is 1.1 times the size, so 14 sp text gets 15.4
            // sp lines.
            Text(
                text = display.primaryText,
                color = color,
                fontSize = size,
                fontWeight = if (display.isActiveTicker) FontWeight.SemiBold else fontWeight,
                fontFamily = palette.fontFamily,
                textAlign = TextAlign.Center,
                maxLines = palette.spaceBarMaxLines.coerceAtLeast(1),
                overflow = TextOverflow.Ellipsis,
                lineHeight = size * 1.1f,
            )
            // The suffix is drawn on one line at 62% of the text alpha and 85% of its size.
            display.idleSuffix?.let { suffix ->
                Text(
                    text = suffix,
                    color = color.copy(alpha = color.alpha * 0.62f),
                    fontSize = size * 0.85f,
                    fontWeight = FontWeight.Medium,
                    fontFamily = palette.fontFamily,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

package com.elsalin.ime.ime

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

/**
 * Padding is applied before clickable, so this gap between cells is outside the touch area.
 */
private val T9_CELL_PAD = 1.8.dp

/**
 * T9 action key: draws a keycap, tracks its press state and sends key feedback on presses.
 */
@Composable
private fun T9ActionKey(
    label: String,
    background: Color,
    contentColor: Color,
    fontSizeSp: Number = 14.2f,
    fontWeight: FontWeight = FontWeight.Medium,
    consumeUpAck: Boolean = true,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    val feedbackTrigger = LocalKeyFeedbackTrigger.current
    val view = LocalView.current
    // Wrapped so the long-lived collector below reads the latest consumeUpAck without restarting
    // the effect when the parameter changes.
    val latestConsumeUpAck = rememberUpdatedState(consumeUpAck)
    val interactionSource = remember { MutableInteractionSource() }
    // The only press visual, since the clickable sets indication to null and draws no ripple.
    val isKeyPressed by interactionSource.collectIsPressedAsState()

    // Keyed on the remembered source, so one collector runs for the key's lifetime and forwards
    // press interactions to feedback.
    LaunchedEffect(interactionSource) {
        interactionSource.interactions.collect(t9ActionKeyCollector(feedbackTrigger, view, latestConsumeUpAck))
    }

    // 按键化为"几何分割"：每格留垫圈作缝隙，按键胶囊在垫圈内堆叠。
    Box(
        modifier = modifier
            .padding(T9_CELL_PAD)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        ThemedKeycapSurface(
            isPressed = isKeyPressed,
            enabled = true,
            false,
            background = if (isKeyPressed && background != palette.primaryMicSolid) palette.keyCapPressedBg else background,
            // 麦克风键去掉描边。
            borderColor = if (background == palette.primaryMicSolid) Color.Transparent else palette.keyBorder.copy(alpha = 0.7f),
            shadowColor = palette.keyShadow
        ) {
            Text(
                text = label,
                color = contentColor,
                fontSize = (fontSizeSp.toFloat() * metrics.keyFontScale).sp,
                fontWeight = fontWeight,
                fontFamily = palette.fontFamily,
                maxLines = 1,
                style = androidx.compose.ui.text.TextStyle(
                    platformStyle = androidx.compose.ui.text.PlatformTextStyle(includeFontPadding = false)
                ),
                modifier = Modifier.align(Alignment.Center)
            )
        }
    }
}

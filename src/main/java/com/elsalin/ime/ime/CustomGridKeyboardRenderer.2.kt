package com.elsalin.ime.ime

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

/**
 * Function key with a centered label and optional corner badge. Primary keys use the mic palette
 * instead of the secondary keycap colors.
 */
@Composable
private fun GridSimpleFunctionCell(
    label: String,
    topBadge: String? = null,
    isPrimary: Boolean = false,
    horizontalPadding: Dp,
    verticalPadding: Dp,
    onPressAt: () -> Unit,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val p = LocalTypeFreeKeyboardPalette.current
    val feedbackTrigger = LocalKeyFeedbackTrigger.current
    val hapticView = LocalView.current
    // One source feeds the click handler, the pressed state and the feedback collector, so all
    // three see the same press.
    val interactionSource = remember {
        androidx.compose.foundation.interaction.MutableInteractionSource()
    }
    val isPressed by interactionSource.collectIsPressedAsState()

    // Reacts to press interactions with the press callback and key feedback.
    LaunchedEffect(interactionSource) {
        interactionSource.interactions.collect(
            KeyPressFeedbackCollector(
                onPressAt = onPressAt,
                feedbackTrigger = feedbackTrigger,
                hapticView = hapticView
            )
        )
    }

    // A pressed primary key keeps its mic color at 85% alpha rather than switching to the shared
    // pressed background.
    val simpleBg = if (isPrimary && isPressed) {
        p.primaryMicSolid.copy(alpha = 0.85f)
    } else if (isPrimary) {
        p.primaryMicSolid
    } else if (isPressed) {
        p.keyCapPressedBg
    } else {
        p.keyCapSecondaryBg
    }
    val simpleFg = if (isPrimary) p.onPrimaryMic else p.keyCapSecondaryText
    val simpleBorder = if (isPrimary) {
        Color.Transparent
    } else {
        p.keyBorder.copy(alpha = 0.65f)
    }
    // Clickable comes before padding, so the padded gutter around the keycap also takes touches.
    // The ripple is off, so press styling comes only from isPressed.
    Box(
        modifier = modifier
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onLongClick = onLongClick,
                onClick = onClick
            )
            .padding(horizontal = horizontalPadding, vertical = verticalPadding)
    ) {
        ThemedKeycapSurface(
            isPressed = isPressed,
            showShadow = true,
            bodyColor = simpleBg,
            borderColor = simpleBorder,
            shadowColor = p.keyShadow,
        ) {
            // Null and empty badges both draw nothing.
            if (!topBadge.isNullOrEmpty()) {
                Text(
                    text = topBadge,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 1.5.dp, end = 3.dp),
                    color = simpleFg.copy(alpha = 0.68f),
                    fontSize = 8.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = p.fontFamily,
                    maxLines = 1
                )
            }
            // Long labels are cut off at one line with no ellipsis.
            Text(
                text = label,
                modifier = Modifier.align(Alignment.Center),
                color = simpleFg,
                fontSize = 12.2.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = p.fontFamily,
                maxLines = 1,
                overflow = TextOverflow.Clip,
            )
        }
    }
}

package com.elsalin.ime.ime

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

// Key that shows either the shift state icon or, in clear-code mode, a "Clear" label.
@Composable
private fun SharedShiftOrClearCell(
    shiftState: ShiftKeyState,
    isClearCodeMode: Boolean,
    horizontalPadding: Dp,
    verticalPadding: Dp,
    onPressAt: () -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val triggerFeedback = LocalKeyFeedbackTrigger.current
    val hosterView = LocalView.current
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Runs once per interaction source and reacts to the raw Press event, so onPressAt and key
    // feedback fire at touch-down, before the gesture resolves into a click or a long click.
    LaunchedEffect(interactionSource) {
        interactionSource.interactions.collect { interaction ->
            if (interaction is PressInteraction.Press) {
                onPressAt()
                triggerFeedback.trigger(hosterView, isClearCodeMode)
            }
        }
    }
    // Order matters: clear-code mode overrides every shift color, and CAPS_LOCK and ONCE keep
    // their fill while pressed, so the pressed shade shows only for OFF or clear-code mode.
    val background = when {
        isClearCodeMode -> if (isPressed) palette.keyCapPressedBg else palette.keyCapSecondaryBg
        shiftState == ShiftKeyState.CAPS_LOCK -> palette.primaryMicSolid
        shiftState == ShiftKeyState.ONCE -> palette.keyCapBg
        isPressed -> palette.keyCapPressedBg
        else -> palette.keyCapSecondaryBg
    }
    val iconContentColor = when {
        isClearCodeMode -> palette.keyCapSecondaryText
        shiftState == ShiftKeyState.CAPS_LOCK -> palette.onPrimaryMic
        shiftState == ShiftKeyState.ONCE -> palette.keyTextPrimary
        else -> palette.keyCapSecondaryText
    }
    // The clickable sits before the padding, so the padding gap still takes touches. The default
    // indication is off because the keycap surface draws the pressed look from isPressed.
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
            isPressed,
            true,
            background = background,
            borderColor = palette.keyBorder.copy(alpha = 0.65f),
            shadowColor = palette.keyShadow
        ) {
            if (isClearCodeMode) {
                Text(
                    text = tr("清码", "Clear", "清碼"),
                    modifier = Modifier.align(Alignment.Center),
                    color = iconContentColor,
                    fontSize = 11.2.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = palette.fontFamily
                )
            } else {
                // This when over ShiftKeyState has no else branch, so adding a state will not
                // compile until it gets an icon here.
                Icon(
                    imageVector = when (shiftState) {
                        ShiftKeyState.OFF -> TypeFreeIcons.shiftOff
                        ShiftKeyState.ONCE -> TypeFreeIcons.shiftOnce
                        ShiftKeyState.CAPS_LOCK -> TypeFreeIcons.shiftCapsLock
                    },
                    contentDescription = "Shift",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(18.dp),
                    tint = iconContentColor
                )
            }
        }
    }
}

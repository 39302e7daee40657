/*
 * Draws a small rounded pill for the keyboard top bar, holding a mic icon and a one-word label.
 * The pill shows an active look (emerald background, white icon and text, a release prompt)
 * whenever either the caller's listening flag or the local press flag is set. Press handling is
 * handed, once per gesture, to holdVoiceGesture. That helper gets a coroutine scope, the host
 * view, the press-flag state and the latest tap, start and stop callbacks. The app language also
 * changes the side padding and the font size.
 */
package com.elsalin.ime.ime.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.localAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.localTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.typeFreeEmerald

/**
 * The three callbacks are never called here directly; they reach only the gesture helper, through
 * their rememberUpdatedState aliases.
 */
@Composable
private fun QwertyTopBarHoldVoiceCapsule(
    listening: Boolean,
    onTap: () -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    val palette = localTypeFreeKeyboardPalette.current
    // The host View is forwarded to the gesture helper; nothing else in this composable uses it.
    val view = LocalView.current
    // This scope is tied to the composable's lifetime, so any coroutine the gesture helper
    // launches with it ends when the pill leaves composition.
    val scope = rememberCoroutineScope()
    // Hoist the latest callbacks so the Unit-keyed gesture coroutine
    // never captures a stale lambda.
    val currentOnTap by rememberUpdatedState(onTap)
    val currentOnStart by rememberUpdatedState(onStart)
    val currentOnStop by rememberUpdatedState(onStop)
    // Tracks the user's own press for immediate visual feedback. The
    // "active" visual is a logical OR of this press and [listening].
    val isHoldingState = remember { mutableStateOf(false) }
    // The delegate is for local reads. The gesture helper is given isHoldingState itself, because
    // a captured Boolean copy would never change.
    var isHolding by isHoldingState
    // Example: listening is false and a finger is down, so active is true. The background turns
    // emerald and the label shows the release prompt before the caller reports listening.
    val active = isHolding || listening
    val bg = if (active) typeFreeEmerald else palette.primaryMicSolid
    val bodyColor = if (active) Color.White else palette.onPrimaryMic
    Row(
        modifier = Modifier
            .height(28.dp)
            .clip(
                RoundedCornerShape(
                    14.dp,
                ),
            )
            .background(bg)
            // Keyed by Unit so the gesture coroutine is not restarted on
            // recomposition. Callback reads go through the current*
            // aliases inside so we always hit the latest onStart/onStop.
            .pointerInput(
                Unit,
                PointerInputEventHandler {
                    awaitEachGesture {
                        // This runs once per gesture, starting from the first down.
                        // awaitEachGesture starts it again for the next gesture after all pointers
                        // lift.
                        holdVoiceGesture(
                            scope = scope,
                            view = view,
                            isHolding = isHoldingState,
                            currentOnStart = currentOnStart,
                            currentOnStop = currentOnStop,
                            currentOnTap = currentOnTap,
                        )
                    }
                },
            )
            .padding(
                horizontal = if (localAppLanguage.current == AppLang.EN) {
                    // English gets 7.dp of side padding and other languages get 8.5.dp; the font
                    // size at 114 changes the same way.
                    7.dp
                } else {
                    8.5.dp
                },
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(
            3.dp,
        ),
    ) {
        // The content description names both the tap and the hold action. The tint follows
        // bodyColor, so the icon inverts together with the background.
        Icon(
            imageVector = TypeFreeIcons.mic,
            contentDescription = tr(
                zh = "\u8f7b\u70b9\u5207\u8bed\u97f3 / \u6309\u4f4f\u8bf4\u4e0a\u5c4f",
                en = "Tap for Voice / Hold to dictate",
                zhHant = "\u8f15\u9ede\u5207\u8a9e\u97f3 / \u6309\u4f4f\u8aaa\u4e0a\u5c4f",
            ),
            modifier = Modifier.size(11.5.dp),
            tint = bodyColor,
        )
        // The label depends only on active, so it changes at the same moment as the colours.
        val label = if (active) tr(
            zh = "\u677e\u624b\u4e0a\u5c4f",
            en = "Release",
            zhHant = "\u653e\u958b\u4e0a\u5c4f",
        ) else tr(zh = "\u8bed\u97f3", en = "Voice", zhHant = "\u8a9e\u97f3")
        // With softWrap off and maxLines at 1, this keeps the label on a single line inside the
        // fixed 28.dp height.
        val fontSize = if (localAppLanguage.current == AppLang.EN) 10.5.sp else 11.sp
        Text(
            text = label,
            color = bodyColor,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/*
 * Shows inline autofill suggestions inside the keyboard as one row: regular chips in a
 * horizontally scrolling strip, then pinned action chips, then a small circular dismiss button.
 * Each chip's platform InlineContentView is hosted through AndroidView in a FrameLayout. The
 * factory and update lambdas detach the view from any earlier parent before adding it, so a view
 * can move between containers without being attached twice. Chips whose view is null are skipped.
 */
package com.elsalin.ime.ime.chrome

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.inline.InlineContentView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.autofill.InlineAutofillUiState
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

internal object Api30InlineAutofillViewHost {

    /**
     * All items are spaced 4dp apart. The scrolling strip uses weight(1f, fill = false), so it
     * only takes the width its chips need. That width is capped by what is left after the pinned
     * chips and the 22dp button; beyond the cap the strip scrolls.
     */
    @Composable
    fun InlineAutofillBannerRow(
        autofillState: InlineAutofillUiState,
        height: Dp,
        onDismiss: () -> Unit,
        modifier: Modifier = Modifier,
    ) {
        val colors = LocalTypeFreeKeyboardPalette.current
        val scrollState = rememberScrollState()
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The scroll strip is only composed when regular chips exist. With an empty list, only
            // the pinned chips and the button remain.
            if (autofillState.regularChips.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .height(height)
                        .horizontalScroll(scrollState),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    autofillState.regularChips.forEach { chip ->
                        val inlineView = chip.view ?: return@forEach
                        // Keying by sessionId and descriptor index ties each AndroidView to one
                        // chip in one session. A new session recreates the containers instead of
                        // reusing one from an earlier session.
                        key(autofillState.sessionId, chip.descriptor.index) {
                            InlineChipAndroidView(
                                view = inlineView,
                                heightPx = chip.heightPx,
                            )
                        }
                    }
                }
            }
            // Pinned chips sit outside the scroll strip, so they stay visible however far the
            // regular chips are scrolled.
            autofillState.pinnedActionChips.forEach { chip ->
                val inlineView = chip.view ?: return@forEach
                key(autofillState.sessionId, chip.descriptor.index) {
                    InlineChipAndroidView(
                        view = inlineView,
                        heightPx = chip.heightPx,
                    )
                }
            }
            // requiredSize keeps the button at 22dp even when the row's constraints are tighter.
            Box(
                modifier = Modifier
                    .requiredSize(22.dp)
                    .clip(CircleShape)
                    .background(colors.keyCapBg)
                    .border(1.dp, colors.keyBorder, CircleShape)
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = TypeFreeIcons.close,
                    contentDescription = tr(
                        zhCn = "关闭自动填充建议",
                        en = "Dismiss autofill",
                        zhHant = "關閉自動填入建議",
                    ),
                    modifier = Modifier.size(10.dp),
                    tint = colors.keyTextMuted,
                )
            }
        }
    }

    @Composable
    private fun InlineChipAndroidView(
        view: InlineContentView,
        heightPx: Int,
    ) {
        // Both lambdas are remembered per view and height. They stay the same across
        // recompositions and are rebuilt only when the chip's view or height changes.
        val factory = remember(view, heightPx) {
            { ctx: Context ->
                val layout = FrameLayout(ctx).apply {
                    clipChildren = true
                    clipToPadding = true
                }
                (view.parent as? ViewGroup)?.removeView(view)
                // The view is removed from its old parent first because a View may have only one
                // parent, and addView would otherwise throw. runCatching discards any exception
                // from setZOrderedOnTop so the chip is still attached.
                runCatching { view.setZOrderedOnTop(true) }
                // Width wraps content. A heightPx of 96 gives a 96px-tall child, while 0 or a
                // negative value falls back to WRAP_CONTENT.
                layout.addView(
                    view,
                    FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        heightPx.takeIf { it > 0 } ?: ViewGroup.LayoutParams.WRAP_CONTENT,
                    ),
                )
                layout
            }
        }
        // AndroidView calls update after the factory and again on recomposition. The attach steps
        // are repeated only when the view is no longer a child of this container.
        val update: (FrameLayout) -> Unit = remember(view, heightPx) {
            { container: FrameLayout ->
                // Re-attach the inline view if it has been moved to another parent
                if (view.parent !== container) {
                    (view.parent as? ViewGroup)?.removeView(view)
                    runCatching { view.setZOrderedOnTop(true) }
                    container.addView(
                        view,
                        FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            heightPx.takeIf { it > 0 } ?: ViewGroup.LayoutParams.WRAP_CONTENT,
                        ),
                    )
                } else {
                    // Even when the view is already in place, z-ordering is applied again on every
                    // update.
                    runCatching { view.setZOrderedOnTop(true) }
                }
            }
        }
        AndroidView(factory = factory, update = update)
    }
}

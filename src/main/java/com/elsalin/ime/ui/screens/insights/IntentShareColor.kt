/*
 * Wraps the intent colour lookup as a composable function object that maps an IntentShareItem to
 * its dot colour using the item's mode.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.elsalin.ime.data.stats.IntentShareItem

internal class IntentShareColor(
    private val emerald: Color,
    private val helpWriteColor: Color,
) : @Composable (IntentShareItem) -> Color {
    @Composable
    override fun invoke(it: IntentShareItem): Color = scenesAndIntentsCardIntentColor(
            emerald,
            helpWriteColor,
            it.mode,
        )
}

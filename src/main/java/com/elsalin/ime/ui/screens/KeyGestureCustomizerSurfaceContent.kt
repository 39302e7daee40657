/*
 * Draws the QWERTY rows as a grid of key tiles, each showing that key's swipe-up and long-press
 * bindings from the profile. A key with no binding in a map is treated as a NONE binding, both
 * when drawing its label and when comparing it with the defaults to pick the highlighted style.
 * Tapping a tile stores its character in the caller-supplied editingKeyState. This composable only
 * writes that state and never reads it.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.elsalin.ime.i18n.AppLang

/**
 * Takes profile as the bindings to show and defaults as the baseline that decides highlighting.
 * Nothing is remembered locally, so the grid follows whatever profile and defaults the caller
 * passes.
 */
@Composable
internal fun KeyGestureCustomizerSurface(
    profile: KeyGestureProfileSpec,
    defaults: KeyGestureProfileSpec,
    editingKeyState: MutableState<Char?>,
    appLang: AppLang,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only rowIndex values 1 and 2 get indentation. Any other index, including a possible
            // fourth row, falls through to zero padding.
            KeyGestureConfigCodec.QWERTY_ROWS.forEachIndexed { rowIndex, row ->
                Row(
                    // The second and third rows are indented on both sides.
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = when (rowIndex) {
                                // Tiles split the padded width equally, so matching start and end
                                // padding narrows the row evenly on both sides.
                                1 -> 10.dp
                                2 -> 24.dp
                                else -> 0.dp
                            },
                            end = when (rowIndex) {
                                1 -> 10.dp
                                2 -> 24.dp
                                else -> 0.dp
                            },
                        ),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { key ->
                        val swipe = profile.swipeUp[key] ?: KeyGestureBindingSpec(KeyGestureActionKind.NONE)
                        val long = profile.longPress[key] ?: KeyGestureBindingSpec(KeyGestureActionKind.NONE)
                        // Resolved bindings are compared with the defaults resolved the same way, so a key
                        // counts as customized when either gesture differs from its default.
                        val isCustomized =
                            swipe != (defaults.swipeUp[key] ?: KeyGestureBindingSpec(KeyGestureActionKind.NONE)) ||
                                long != (defaults.longPress[key] ?: KeyGestureBindingSpec(KeyGestureActionKind.NONE))
                        // Every tile has weight 1f, so all tiles in a row get equal widths. The
                        // clip comes before clickable so the press ripple stays inside the rounded
                        // corners.
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .height(52.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { editingKeyState.value = key },
                            shape = RoundedCornerShape(8.dp),
                            color = if (isCustomized) {
                                // A customized tile is marked three ways: this tinted fill, a
                                // thicker 1.2dp border and a primary border colour.
                                MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.72f)
                            } else {
                                MaterialTheme.colorScheme.surface
                            },
                            tonalElevation = 0.dp,
                            shadowElevation = 0.dp,
                            border = BorderStroke(
                                width = if (isCustomized) 1.2.dp else 0.8.dp,
                                color = if (isCustomized) {
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)
                                } else {
                                    MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
                                },
                            ),
                        ) {
                            // The label gets the already-resolved bindings.
                            KeyGestureKeyLabel(
                                rawKey = key,
                                swipe = swipe,
                                long = long,
                                appLang = appLang,
                            )
                        }
                    }
                }
            }
        }
    }
}

/*
 * Draws a keyboard-shaped grid for picking a key whose gesture bindings should be edited. Rows
 * come from KeyGestureConfigCodec.QWERTY_ROWS, and each key resolves its swipe-up and long-press
 * bindings from profile, falling back to a NONE binding. Each key is compared with the same lookup
 * in defaults to choose its highlight. Tapping a key only writes that character into the caller's
 * editingKeyState; nothing else is changed here.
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

@Composable
internal fun KeyGestureSurfaceContent(
	profile: KeyGestureProfileSpec,
	defaults: KeyGestureProfileSpec,
	editingKeyState: MutableState<Char?>,
	appLang: AppLang,
) {
	Surface(
		modifier = Modifier.fillMaxWidth(),
		shape = RoundedCornerShape(14.dp),
		color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
		border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.30f)),
	) {
		Column(
			modifier = Modifier
				.fillMaxWidth()
				.padding(vertical = 8.dp, horizontal = 6.dp),
			verticalArrangement = Arrangement.spacedBy(6.dp),
			horizontalAlignment = Alignment.Start,
		) {
			KeyGestureConfigCodec.QWERTY_ROWS.forEachIndexed { rowIndex, row ->
				Row(
					modifier = Modifier
						.fillMaxWidth()
						.padding(
							// Lower rows are indented to mimic a staggered keyboard layout
							horizontal = when (rowIndex) {
								// Row 0 and any row past index 2 fall through to the else branch
								// and get no indent.
								1 -> 10.dp
								2 -> 24.dp
								else -> 0.dp
							},
						),
					horizontalArrangement = Arrangement.spacedBy(4.dp),
					verticalAlignment = Alignment.Top,
				) {
					row.forEach { key ->
						val swipeUp = profile.swipeUp[key] ?: KeyGestureBindingSpec(KeyGestureActionKind.NONE)
						// A key missing from a map counts as NONE, so a key absent from both
						// profile and defaults is treated as unchanged, and a key explicitly bound
						// to NONE equals one that is absent.
						val longPress = profile.longPress[key] ?: KeyGestureBindingSpec(KeyGestureActionKind.NONE)
						// Keys whose bindings differ from the defaults are highlighted
						val isChanged = swipeUp != (defaults.swipeUp[key] ?: KeyGestureBindingSpec(KeyGestureActionKind.NONE)) ||
							longPress != (defaults.longPress[key] ?: KeyGestureBindingSpec(KeyGestureActionKind.NONE))
						val keyShape = RoundedCornerShape(8.dp)
						// weight(1f) gives every key in a row an equal share of that row's width
						// after its indent, so keys in shorter rows come out wider.
						Surface(
							modifier = Modifier
								.weight(1f)
								.height(52.dp)
								.clip(keyShape)
								.clickable { editingKeyState.value = key },
							shape = keyShape,
							color =
								if (isChanged) {
									MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.72f)
								} else {
									MaterialTheme.colorScheme.surface
								},
							border = BorderStroke(
								width = if (isChanged) 1.2.dp else 0.8.dp,
								color = if (isChanged) MaterialTheme.colorScheme.primary.copy(alpha = 0.70f) else MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
							),
						) {
							// The details receive the resolved bindings, so a missing entry is
							// shown as NONE.
							KeyGestureBindingKeyDetails(key, swipeUp, longPress, appLang)
						}
					}
				}
			}
		}
	}
}

/*
 * Composable building blocks for the key-gesture editor: text labels, a hint icon, a frame and
 * QWERTY preview for the keyboard, a swipe-up/long-press tab switch, chip rows for picking an
 * action kind, preset text or editing shortcut, and the per-key badge display. Each piece is
 * stateless apart from the preview keyboard, and it reports a choice only through the callbacks
 * its caller passes in. The preview keyboard passes a tapped key through a local state holder to a
 * launched effect, which clears the holder and then calls onKeyTap. Key labels show the swipe-up
 * and long-press bindings as small badges built by localizedPreviewKeycapBadge.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwipeUp
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr

/** A label with an optional second line, as the gesture editor titles use. */
internal data class BilingualLabel(val primary: String, val stacked: Boolean = false, val secondary: String? = null)

/**
 * The stacked parameter, not label.stacked, chooses the layout, and centered sets both the column
 * alignment and the text alignment.
 */
@Composable
internal fun KeyboardLabelText(
    label: BilingualLabel,
    primaryFontSize: TextUnit,
    secondaryFontSize: TextUnit,
    stacked: Boolean,
    centered: Boolean,
) {
    val align = if (centered) TextAlign.Center else TextAlign.Start
    /**
     * Two lines are drawn only when stacking is asked for and a secondary text exists. Otherwise
     * the texts are joined with one space, so primary "A" and secondary "B" give a single bold
     * line "A B".
     */
    if (stacked && label.secondary != null) {
        Column(horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start) {
            Text(label.primary, fontSize = primaryFontSize, fontWeight = FontWeight.Bold, textAlign = align)
            Text(label.secondary, fontSize = secondaryFontSize, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = align)
        }
    } else {
        Text(
            if (label.secondary != null) "${label.primary} ${label.secondary}" else label.primary,
            fontSize = primaryFontSize,
            fontWeight = FontWeight.Bold,
            textAlign = align,
        )
    }
}

@Composable
internal fun EdgeMiniSwipeHintIcon(size: Dp) {
    // The icon is a square of the given size, tinted with the theme's tertiary color.
    Icon(Icons.Default.SwipeUp, contentDescription = null, tint = MaterialTheme.colorScheme.tertiary, modifier = Modifier.size(size))
}

/** Frame of the keyboard preview in the gesture card. */
@Composable
internal fun EdgeKeyboardPreviewHost(content: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxWidth()) { content() }
}

/** The QWERTY preview; a tapped key is handed to [onKeyTap]. */
@Composable
internal fun GestureBoardPreviewKeyboard(
    profile: KeyGestureProfileSpec,
    defaults: KeyGestureProfileSpec,
    badgeText: (KeyGestureBindingSpec) -> String,
    onKeyTap: (Char) -> Unit,
) {
    // Holds the key last handed over by the customizer surface. It starts as null, meaning no tap
    // is pending.
    val editingKey = remember { mutableStateOf<Char?>(null) }
    KeyGestureCustomizerSurface(profile, defaults, editingKey, LocalAppLanguage.current)
    // The effect restarts whenever the held key changes. It sets the holder back to null before
    // calling onKeyTap, so a second tap on the same key moves the value from null to that key
    // again and fires once more. The restart caused by the reset sees null and does nothing.
    LaunchedEffect(editingKey.value) {
        editingKey.value?.let { key ->
            editingKey.value = null
            onKeyTap(key)
        }
    }
}

/** Swipe-up / long-press switch of the binding dialog: 0 swipe up, 1 long press. */
@Composable
internal fun GestureTabSelector(gestureTab: Int, onSelect: (Int) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Tab 0 is swipe up and tab 1 is long press. Each button has weight 1f, so the two share
        // the row width equally.
        SegmentedTabButton(label = tr("上滑", "Swipe up", "上滑"), selected = gestureTab == 0, onClick = { onSelect(0) }, modifier = Modifier.weight(1f))
        SegmentedTabButton(label = tr("长按", "Long press", "長按"), selected = gestureTab == 1, onClick = { onSelect(1) }, modifier = Modifier.weight(1f))
    }
}

@Composable
internal fun FlowRowScope.KeyGestureKindChips(activeKind: KeyGestureActionKind, onSelect: (KeyGestureActionKind) -> Unit, lang: AppLang) {
    // One chip per enum entry, in declaration order. Only the entry equal to activeKind shows as
    // selected.
    KeyGestureActionKind.entries.forEach { kind ->
        FilterChip(selected = kind == activeKind, onClick = { onSelect(kind) }, label = { Text(kind.titleFor(lang), fontSize = 12.sp) })
    }
}

/** Quick texts for a commit binding: (chip label, text, keycap label). */
@Composable
internal fun FlowRowScope.KeyGestureBindingPresets(presets: List<Triple<String, String, String>>, onSelect: (String, String) -> Unit) {
    // Preset chips never show as selected. Only the text and keycap label reach onSelect; the chip
    // label is used for display only.
    presets.forEach { (chip, text, label) ->
        FilterChip(selected = false, onClick = { onSelect(text, label) }, label = { Text(chip, fontSize = 12.sp) })
    }
}

/** Editing shortcuts; the pick hands over the wire name and its default keycap badge. */
@Composable
internal fun FlowRowScope.EditorShortcutChips(activeShortcut: String, onSelect: (String, String) -> Unit, lang: AppLang) {
    // A chip shows as selected when its wire name matches activeShortcut, ignoring case. The badge
    // passed on is the first character of the localized label, or empty if that label is empty.
    EditorShortcutOption.entries.forEach { option ->
        FilterChip(
            selected = activeShortcut.equals(option.wireName, ignoreCase = true),
            onClick = { onSelect(option.wireName, option.labelFor(lang).take(1)) },
            label = { Text(option.labelFor(lang), fontSize = 12.sp) },
        )
    }
}

/** A key of the gesture grid: the character with its swipe-up and long-press badges. */
@Composable
internal fun KeyGestureKeyLabel(rawKey: Char, swipe: KeyGestureBindingSpec, long: KeyGestureBindingSpec, appLang: AppLang) {
    // Passes its arguments through to KeyGestureBindingKeyDetails unchanged.
    KeyGestureBindingKeyDetails(rawKey, swipe, long, appLang)
}

@Composable
internal fun KeyGestureBindingKeyDetails(key: Char, swipeUp: KeyGestureBindingSpec, longPress: KeyGestureBindingSpec, appLang: AppLang) {
    // From top to bottom: the swipe-up badge in the primary color, the key, and the long-press
    // badge in onSurfaceVariant. Both badges are limited to one line at 8sp.
    Column(modifier = Modifier.padding(vertical = 3.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(localizedPreviewKeycapBadge(swipeUp, appLang), fontSize = 8.sp, color = MaterialTheme.colorScheme.primary, maxLines = 1)
        // uppercaseChar leaves digits and symbols as they are, so 'q' shows as "Q" and '1' stays
        // "1".
        Text(key.uppercaseChar().toString(), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(localizedPreviewKeycapBadge(longPress, appLang), fontSize = 8.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
    }
}

/*
 * Emits license then archetype pills into the enclosing flow row; only the archetype pill passes
 * true.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@Composable
internal fun FlowRowScope.LocalizedPresetBadges(
    localizedLicense: String,
    localizedArchetype: String,
) {
    LocalizedCodetableBadgePill(localizedLicense, false)
    LocalizedCodetableBadgePill(localizedArchetype, true)
}

/*
 * Renders the poster studio controls: a scrolling row of preset chips with a selected-module
 * counter, a scrolling row of per-module toggle chips, a hide-app-names switch for the scenes
 * module, and export and share buttons. All state lives in MutableState objects owned by the
 * caller, and this function only reads and writes them. A preset or module that is Pro-locked does
 * not change the selection directly. Instead it writes a title and a callback into
 * proGateRequestState, and that callback sets the session unlock flag and applies the choice. Both
 * action buttons share isExportingState, so starting either one disables both until that state
 * becomes false again.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.material.icons.rounded.Lock
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.stats.SharePosterModule
import com.elsalin.ime.data.stats.SharePosterPreset
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.pro.ProEntitlementSnapshot
import com.elsalin.ime.ui.components.ContinuousRoundedCornerShape
import com.elsalin.ime.ui.components.SmoothDisclosure
import com.elsalin.ime.ui.components.horizontalFadeEdge
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.PosterBrass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SharePosterStudioContent(
    proSnapshot: ProEntitlementSnapshot?,
    appLang: AppLang,
    sessionUnlockedPosterProState: MutableState<Boolean>,
    selectedModulesState: MutableState<Set<SharePosterModule>>,
    proGateRequestState: MutableState<Pair<String, () -> Unit>?>,
    context: Context,
    hideAppNamesState: MutableState<Boolean>,
    scope: CoroutineScope,
    graphicsLayer: GraphicsLayer,
    isExportingState: MutableState<Boolean>,
) {
    // These delegates write through to the caller's MutableState objects, so the selection, unlock
    // flag and export flag stay with the caller and are not reset when this composable recomposes
    // or leaves composition.
    var sessionUnlockedPosterPro by sessionUnlockedPosterProState
    var selectedModules by selectedModulesState
    var proGateRequest by proGateRequestState
    var hideAppNames by hideAppNamesState
    var isExporting by isExportingState

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the preset chips whatever width the counter text does not need, so
            // the counter stays visible. horizontalScroll lets a long chip list scroll sideways
            // instead of wrapping.
            androidx.compose.foundation.layout.Row(
                modifier =
                    Modifier
                        .weight(1f)
                        .horizontalFadeEdge(4.dp, 14.dp)
                        .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A preset is locked only when a snapshot exists, the session has not been
                // unlocked, and the entitlement manager reports it locked. A null snapshot
                // therefore shows every preset as unlocked.
                SharePosterPreset.entries.forEach { preset ->
                    val locked =
                        proSnapshot != null &&
                            !sessionUnlockedPosterPro &&
                            ProEntitlementManager.isPosterPresetProLocked(preset, proSnapshot)
                    // A preset shows as selected only when its modules, turned into a set, exactly
                    // equal the current selection. Order does not matter: preset modules [A, B]
                    // match a selection of {B, A}. Adding or removing a single module afterwards
                    // deselects every preset chip.
                    val selected = selectedModules == preset.modules.toSet()
                    val presetLabel = preset.localizedPosterPresetLabel(appLang)
                    Surface(
                        onClick = {
                            if (locked) {
                                // The pair holds the localized gate title and a deferred action.
                                // Nothing is selected at this point; the selection changes only
                                // when the callback is invoked.
                                proGateRequest =
                                    AppStrings.pick(
                                        appLang,
                                        "「$presetLabel」定制手账模板",
                                        "\"$presetLabel\" Poster Preset",
                                        "「$presetLabel」定製手賬範本",
                                    ) to {
                                        // The callback unlocks Pro content for the session before
                                        // selecting, so every locked chip re-evaluates as unlocked
                                        // on the next recomposition.
                                        sessionUnlockedPosterPro = true
                                        selectedModules = preset.modules.toSet()
                                    }
                            } else {
                                // Choosing a preset replaces the whole selection rather than
                                // merging into it.
                                selectedModules = preset.modules.toSet()
                            }
                        },
                        shape = CircleShape,
                        color =
                            if (selected) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f)
                            },
                    ) {
                        androidx.compose.foundation.layout.Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The lock icon follows the selected chip's text colour, so it stays
                            // readable against the primary fill.
                            if (locked) {
                                androidx.compose.material3.Icon(
                                    imageVector = androidx.compose.material.icons.Icons.Rounded.Lock,
                                    contentDescription = null,
                                    modifier =
                                        Modifier
                                            .size(14.dp)
                                            .padding(end = 4.dp),
                                    tint = if (selected) MaterialTheme.colorScheme.onPrimary else PosterBrass,
                                )
                            }
                            Text(
                                text = presetLabel,
                                style = MaterialTheme.typography.labelMedium,
                                color =
                                    if (selected) {
                                        MaterialTheme.colorScheme.onPrimary
                                    } else {
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    },
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
            // The counter compares the selection size with the total number of modules. With 3 of
            // N modules selected, the English variant reads "3/N on".
            Text(
                text =
                    tr(
                        "已选 ${selectedModules.size}/${SharePosterModule.entries.size}",
                        "${selectedModules.size}/${SharePosterModule.entries.size} on",
                        "已選 ${selectedModules.size}/${SharePosterModule.entries.size}",
                    ),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }

        androidx.compose.foundation.layout.Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .horizontalFadeEdge(6.dp, 18.dp)
                    .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Module lock status uses the same three conditions as presets, but checks them with
            // isPosterModuleProLocked.
            SharePosterModule.entries.forEach { module ->
                val locked =
                    proSnapshot != null &&
                        !sessionUnlockedPosterPro &&
                        ProEntitlementManager.isPosterModuleProLocked(module, proSnapshot)
                val checked = selectedModules.contains(module)
                val moduleLabel = module.localizedPosterModuleChip(appLang)
                Surface(
                    onClick = {
                        if (checked) {
                            // The checked branch runs before the locked branch, so a locked module
                            // that is already selected can be removed without a gate. The size
                            // check keeps the selection from becoming empty. For example, if the
                            // selection is {SCENES}, tapping SCENES only shows the toast.
                            if (selectedModules.size <= 1) {
                                Toast.makeText(
                                    context,
                                    AppStrings.pick(
                                        appLang,
                                        "至少保留 1 个手账模块",
                                        "Keep at least 1 poster module",
                                        "至少保留 1 個手賬模組",
                                    ),
                                    Toast.LENGTH_SHORT,
                                ).show()
                            } else {
                                // Set minus creates a new set and assigns it back to the state.
                                // Replacing the value this way, rather than changing the set in
                                // place, is what lets readers of selectedModules see the update.
                                selectedModules -= module
                            }
                        } else if (locked) {
                            // Adding a locked module goes through the gate. The callback unlocks
                            // the session and then adds only this module, leaving the rest of the
                            // selection as it was.
                            proGateRequest =
                                AppStrings.pick(
                                    appLang,
                                    "「$moduleLabel」手账模块",
                                    "\"$moduleLabel\" Poster Module",
                                    "「$moduleLabel」手賬模組",
                                ) to {
                                    sessionUnlockedPosterPro = true
                                    selectedModules += module
                                }
                        } else {
                            // Adding an unlocked module merges it into the existing selection,
                            // which can stop any preset chip from matching.
                            selectedModules += module
                        }
                    },
                    shape = com.elsalin.ime.ui.components.ContinuousRoundedCornerShape(12.dp),
                    color = if (checked) TypeFreeEmerald.copy(alpha = 0.14f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                    border = BorderStroke(1.dp, if (checked) TypeFreeEmerald.copy(alpha = 0.55f) else MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)),
                ) {
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The check mark and its spacer appear only for checked modules, so a
                        // checked and locked chip shows the check mark, then the lock, then the
                        // label.
                        if (checked) {
                            Text(
                                text = "✓",
                                style = MaterialTheme.typography.labelMedium,
                                color = Color(0xFF67E8A9),
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                        }
                        if (locked) {
                            androidx.compose.material3.Icon(
                                imageVector = androidx.compose.material.icons.Icons.Rounded.Lock,
                                contentDescription = null,
                                modifier =
                                    Modifier
                                        .size(13.dp)
                                        .padding(end = 4.dp),
                                tint = PosterBrass,
                            )
                        }
                        Text(
                            text = moduleLabel,
                            style = MaterialTheme.typography.labelMedium,
                            color = if (checked) Color(0xFFE8F0EC) else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }

        // The hide-app-names row depends on whether SCENES is in the selection. Removing SCENES
        // does not reset hideAppNames, so its last value remains when SCENES is selected again.
        SmoothDisclosure(selectedModules.contains(SharePosterModule.SCENES)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the explanation text take the width the switch does not use,
                // wrapping to at most two lines.
                Text(
                    text =
                        tr(
                            "仅会去掉进度条左侧的应用名文字",
                            "Only removes the app name on the scene progress bar",
                            "僅會移除進度條左側的應用程式名稱",
                        ),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                    maxLines = 2,
                )
                // The switch writes straight to the caller's state.
                Switch(
                    checked = hideAppNames,
                    onCheckedChange = { hideAppNames = it },
                    colors =
                        SwitchDefaults.colors(
                            checkedThumbColor = MaterialTheme.colorScheme.primary,
                            checkedTrackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.55f),
                        ),
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The isExporting check inside onClick adds a second guard beside enabled =
            // !isExporting. It catches a tap that arrives before the disabled state is drawn.
            OutlinedButton(
                onClick = {
                    if (!isExporting) {
                        // The flag is set before the coroutine launches, so a second tap on either
                        // button sees it already true and does nothing. This composable never sets
                        // it back to false. It only passes isExportingState on to the save action.
                        isExporting = true
                        scope.launch { savePosterAction(graphicsLayer, appLang, context, isExportingState) }
                    }
                },
                enabled = !isExporting,
                modifier = Modifier.weight(1f),
                shape = com.elsalin.ime.ui.components.ContinuousRoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.65f)),
                contentPadding = PaddingValues(vertical = 12.dp),
            ) {
                // Each button holds two lines of text: a bold action label above a smaller
                // descriptive line that is truncated with an ellipsis when it runs too long.
                Column(
                    modifier = Modifier.padding(vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        text = AppStrings.LabelExport,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    Text(
                        text = AppStrings.SharePosterExportLine,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The share button follows the same guard pattern as the export button and sets the
            // same flag, so only one export or share can be started at a time from these controls.
            Button(
                onClick = {
                    if (!isExporting) {
                        isExporting = true
                        // Both actions receive the same graphicsLayer, so the save path and the
                        // share path start from the same captured poster layer.
                        scope.launch { sharePosterAction(graphicsLayer, appLang, context, isExportingState) }
                    }
                },
                enabled = !isExporting,
                modifier = Modifier.weight(1f),
                shape = com.elsalin.ime.ui.components.ContinuousRoundedCornerShape(14.dp),
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                contentPadding = PaddingValues(vertical = 12.dp),
            ) {
                Column(
                    modifier = Modifier.padding(vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Only the share button changes its label while exporting. It shows the
                    // generating text whether the export or the share button started the job. The
                    // export button keeps its label and only looks disabled.
                    Text(
                        text =
                            if (isExporting) {
                                AppStrings.PushGenerating
                            } else {
                                AppStrings.LabelUniversalShare
                            },
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    // The secondary line uses onPrimary at slightly reduced alpha so it reads as
                    // less prominent than the main label on the primary fill.
                    Text(
                        text = AppStrings.SharePosterShareLine,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.92f),
                    )
                }
            }
        }
    }
}

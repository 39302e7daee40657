/*
 * Draws the header row of the on-device models screen: a back button, a bold title, and a trailing
 * slot on the right. The trailing slot holds an overflow menu only when the registry snapshot
 * reports the SLM engine available. Otherwise it holds a fixed spacer. The caller owns both
 * showOverflowMenu and slmImportDialog. Opening and closing the menu and choosing a model all go
 * through these shared states, so the caller sees every change on recomposition.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr

@Composable
internal fun ModelsHeaderRow(
    onBack: () -> Unit,
    registrySnapshot: LocalModelRegistrySnapshot,
    showOverflowMenu: MutableState<Boolean>,
    appLang: AppLang,
    slmImportDialog: MutableState<LocalSlmImportDialogState?>,
) {
    // SpaceBetween pushes the back button and the trailing slot to the two edges and leaves the
    // title between them, so the row always needs a third child.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        TextButton(onClick = onBack) {
            backButtonLabel()
        }
        // The three literals are the simplified Chinese, English and traditional Chinese titles
        // handed to tr.
        Text(
            text = tr("本机离线模型", "On-Device Models", "本機離線模型"),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        if (registrySnapshot.slmEngineAvailable) {
            // The button and the menu share one Box, so the DropdownMenu is placed relative to the
            // button.
            Box(contentAlignment = Alignment.TopStart) {
                TextButton(
                    onClick = { showOverflowMenu.value = true },
                ) {
                    moreButtonLabel()
                }
                // Because expanded reads the state, the button's write of true recomposes the row
                // and opens the menu. A tap outside or back sets it to false again.
                DropdownMenu(
                    expanded = showOverflowMenu.value,
                    onDismissRequest = { showOverflowMenu.value = false },
                ) {
                    // showOverflowMenu is passed down so that a chosen item can close the menu
                    // itself.
                    SlmModelMenuContent(
                        lang = appLang,
                        showOverflowMenu = showOverflowMenu,
                        slmImportDialog = slmImportDialog,
                    )
                }
            }
        } else {
            // Keeps the title centered when there is no overflow menu
            Spacer(modifier = Modifier.width(64.dp))
        }
    }
}

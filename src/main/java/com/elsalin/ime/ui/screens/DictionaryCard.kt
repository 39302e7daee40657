/*
 * Draws two cards for a lazy list, both with the same rounded surface style. The first derives a
 * deploy-in-progress flag and a full-lexicon flag from the Rime deployment state and hands them to
 * DictionaryCardContent. It also hands over an expand/collapse holder that rememberSaveable keys
 * on isCodetableMode, so switching modes resets it to the new mode's default and it survives
 * configuration changes. The second overload wraps the voice hotword editor and draws its outline
 * slightly more opaque.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.ime.engine.RimeDeploymentState
import kotlinx.coroutines.CoroutineScope
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings

@Composable
internal fun LazyItemScope.DictionaryCard(
    isCodetableMode: Boolean,
    rimeDeployState: State<RimeDeploymentState>,
    rimeScope: CoroutineScope,
    context: Context,
    appLang: AppLang,
    isCustomActive: Boolean,
    showRimeImportDialog: MutableState<Boolean>,
    showRestoreConfirmDialog: MutableState<Boolean>,
) {
    // Only the Deploying state counts here; this flag later disables every tool button so no
    // download, import or restore starts while a deploy runs.
    val isDeployingRime = rimeDeployState.value is RimeDeploymentState.Deploying
    // The safe cast turns any state other than Ready, Deploying included, into false, so the
    // update button shows its not-yet-downloaded label until a Ready state reports the full
    // lexicon.
    val hasFullIce = (rimeDeployState.value as? RimeDeploymentState.Ready)?.hasFullRimeIce == true
    // The tools section starts collapsed while codetable mode is active.
    val compatToolsExpanded = rememberSaveable(isCodetableMode) { mutableStateOf(!isCodetableMode) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.45f))
    ) {
        // The MutableState itself is passed, not its value, so the header row inside can flip it
        // and both this card and the content read the same holder.
        DictionaryCardContent(
            isCodetableMode = isCodetableMode,
            compatToolsExpanded = compatToolsExpanded,
            isDeployingRime = isDeployingRime,
            hasFullIce = hasFullIce,
            rimeScope = rimeScope,
            context = context,
            appLang = appLang,
            isCustomActive = isCustomActive,
            showRimeImportDialog = showRimeImportDialog,
            showRestoreConfirmDialog = showRestoreConfirmDialog,
        )
    }
}

/**
 * This overload shares the name but takes the repository and settings and shows voice hotwords
 * instead of dictionary tools; its outline alpha is 0.52 against 0.45 above.
 */
@Composable
fun LazyItemScope.DictionaryCard(
    repository: AppRepository,
    isDark: Boolean,
    settings: State<AppSettings>
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.52f))
    ) {
        VoiceHotwordsCardContent(repository, isDark, settings)
    }
}

package com.elsalin.ime.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.elsalin.core.ime.profile.SchemaProfile
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.ime.engine.RimeDeploymentState

@Composable
internal fun LazyItemScope.DictionaryCodetableCardItem(
    repository: AppRepository,
    activeProfile: SchemaProfile,
    isCodetableMode: Boolean,
    settings: State<AppSettings>,
    rimeDeployState: State<RimeDeploymentState>
) {
    // Reading .value here subscribes this item to both states, so the card recomposes whenever
    // settings or deployment state change.
    CodetableAdvancedManagementCard(
        repository, settings.value,
        activeProfile, rimeDeployState.value, isCodetableMode
    )
}

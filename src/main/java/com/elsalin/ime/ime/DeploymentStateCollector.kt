/*
 * Reacts to each Rime deployment state by marking engine readiness, choosing which engine serves
 * the current input scheme, and publishing the result into the IME UI state. On Ready it sets up
 * the enhanced codetable engine or the Rime scheme, reapplies typing settings and reloads
 * predictors on an IO coroutine. On an Error whose data is still usable, only the Rime scheme is
 * set. Each emission, whatever the state, refreshes the enhanced-engine and deploying flags.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.ime.engine.CodetableEnhancedInputEngine
import com.elsalin.ime.ime.engine.RimeDeploymentState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class DeploymentStateCollector(
    private val service: TypeFreeInputMethodService,
) : FlowCollector<RimeDeploymentState> {
    override suspend fun emit(state: RimeDeploymentState) {
        val dm = TypeFreeApp.instance.rimeDataManager
        // Rime counts as ready once deployment finished or its data was already in place
        val enginesReady = state is RimeDeploymentState.Ready || dm.isReady()
        service.typingController.isRimeReady = enginesReady
        if (state is RimeDeploymentState.Ready) {
            val settings = service.repository.settings.value
            val scheme = settings.inputScheme
            // Activation happens before binding, so the bind call runs after the scheme is
            // activated.
            if (dm.isSchemeHandledByEnhancedEngine(scheme)) {
                dm.activateEnhancedSchemeSync(scheme)
            }
            service.bindCodetableEnhancedEngineIfAvailable()
            // Schemes the enhanced engine handles are never passed to the Rime engine.
            if (!dm.isSchemeHandledByEnhancedEngine(scheme)) {
                TypeFreeApp.instance.rimeInputEngine
                    .setInputScheme(scheme, settings.doublePinyinLayout)
            }
            service.typingController.setFixedCandidateOrder(settings.fixedCandidateOrder)
            service.typingController.setIncognitoMode(service._imeState.value.isIncognitoMode)
            // Predictor loading reads asset and data files, so it runs off the main thread and
            // does not delay this emit.
            service.serviceScope.launch(Dispatchers.IO) {
                PredictorReloader(service, dm)()
            }
        } else if (state is RimeDeploymentState.Error && enginesReady) {
            val settings = service.repository.settings.value
            val scheme = settings.inputScheme
            if (!dm.isSchemeHandledByEnhancedEngine(scheme)) {
                TypeFreeApp.instance.rimeInputEngine
                    .setInputScheme(scheme, settings.doublePinyinLayout)
            }
        }
        service._imeState.update {
            // Deploying shows only for Rime schemes still waiting: a Rime scheme with Error and no
            // prior data gives true, while a non-Rime scheme always gives false.
            val still = it.activeInputScheme.usesRime && !enginesReady
            val enhanced = service.typingController.activeEngine is CodetableEnhancedInputEngine
            val enhancedEngine = service.typingController.codetableEnhancedEngine
            val oneCharMode = enhancedEngine?.singleCharModeEnabled ?: false
            // With no enhanced engine bound, the pinned words are an empty set.
            val singlePinnedWords = service.typingController.codetableEnhancedEngine?.currentPinnedWordsForBuffer()
                ?: emptySet()
            it.copy(
                codetableEnhancerActive = enhanced,
                singleCharModeEnabled = oneCharMode,
                pinnedWordsForCurrentCode = singlePinnedWords,
                isRimeDeploying = still,
            )
        }
        // An in-progress composition is pushed back to the UI so it reflects the newly ready
        // engine.
        if (state is RimeDeploymentState.Ready && service.typingController.isComposing) {
            service.typingController.syncEngineStateToUi()
        }
    }
}

/*
 * Reloads the static predictor and emoji suggestions after deployment, as a no-argument function
 * the collector runs on an IO coroutine.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.ime.engine.RimeDataManager

internal class PredictorReloader(
    private val service: TypeFreeInputMethodService,
    private val manager: RimeDataManager,
) : Function0<kotlin.Unit> {
    override operator fun invoke() {
        // Any exception is caught and dropped, so a failed load leaves typing running.
        runCatching {
            val predictor = service.typingController.staticPredictor
            predictor.loadBundledAssetsIfAvailable(service)
            service.typingController.emojiSuggestionEngine.loadFromContextIfAvailable(service)
            predictor.reloadFromRimeSharedDir(manager.sharedDir)
        }
    }
}

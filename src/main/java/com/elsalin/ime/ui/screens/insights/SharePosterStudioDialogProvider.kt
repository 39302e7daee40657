/*
 * Bundles everything the share-poster studio dialog needs and, when Content is called, hands all
 * of it unchanged to SharePosterStudioDialogContent for rendering. The MutableState fields belong
 * to the caller, so changes the dialog makes to skin, module selection, app-name hiding, export
 * flag or pro-gate request are seen by whoever created those states. appLang reaches the dialog
 * twice, as a composition local and as an explicit argument.
 */
package com.elsalin.ime.ui.screens.insights

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.stats.InsightsSnapshot
import com.elsalin.ime.data.stats.SharePosterModule
import com.elsalin.ime.data.stats.SharePosterSkin
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.pro.ProEntitlementSnapshot
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps the dialog so LocalAppLanguage reads appLang for everything beneath it, whatever language
 * the surrounding composition provides.
 */
internal class SharePosterStudioDialogProvider(
    private val appLang: AppLang,
    private val repository: AppRepository?,
    private val onDismiss: () -> Unit,
    private val isExporting: MutableState<Boolean>,
    private val proSnapshot: ProEntitlementSnapshot,
    private val sessionUnlockedPosterPro: MutableState<Boolean>,
    private val selectedSkin: MutableState<SharePosterSkin>,
    private val proGateRequest: MutableState<Pair<String, () -> Unit>?>,
    private val graphicsLayer: GraphicsLayer,
    private val snapshot: InsightsSnapshot,
    private val orderedModules: List<SharePosterModule>,
    private val hideAppNames: MutableState<Boolean>,
    private val selectedModules: MutableState<Set<SharePosterModule>>,
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Being composable, Content may only be invoked from within a composition.
     */
    @Composable
    fun Content() {
        // Only composables inside this lambda see the overridden language; siblings outside it
        // keep the surrounding value.
        CompositionLocalProvider(LocalAppLanguage provides appLang) {
            // A new instance is built every time this lambda runs, and its Content is called at
            // once, so the dialog draws inside the provider scope.
            SharePosterStudioDialogContent(
                repository = repository,
                onDismiss = onDismiss,
                isExporting = isExporting,
                proSnapshot = proSnapshot,
                appLang = appLang,
                sessionUnlockedPosterPro = sessionUnlockedPosterPro,
                selectedSkin = selectedSkin,
                proGateRequest = proGateRequest,
                graphicsLayer = graphicsLayer,
                snapshot = snapshot,
                orderedModules = orderedModules,
                hideAppNames = hideAppNames,
                selectedModules = selectedModules,
                context = context,
                scope = scope,
            ).Content()
        }
    }
}

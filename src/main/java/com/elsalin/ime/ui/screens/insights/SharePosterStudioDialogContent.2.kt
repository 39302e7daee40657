package com.elsalin.ime.ui.screens.insights

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.stats.InsightsSnapshot
import com.elsalin.ime.data.stats.SharePosterModule
import com.elsalin.ime.data.stats.SharePosterSkin
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.pro.ProEntitlementSnapshot
import com.elsalin.ime.pro.ProPaywallSheet
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: every mutable dialog value arrives as a caller-owned MutableState, so
 * instances can be rebuilt freely.
 */
internal class SharePosterStudioDialogContent(
    private val repository: AppRepository?,
    private val onDismiss: () -> Unit,
    private val isExporting: MutableState<Boolean>,
    private val proSnapshot: ProEntitlementSnapshot,
    private val appLang: AppLang,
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
    @Composable
    fun Content() {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            SharePosterStudioDialogBody(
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
            )
        }
        // Locals let both nullable values smart-cast. With no repository, a pending gate request
        // shows no paywall and stays set.
        val repo = repository
        val request = proGateRequest.value
        if (repo != null && request != null) {
            val (featureName, onConfirm) = request
            // Remembered so recompositions pass the same dismiss lambda; clearing the request
            // removes the sheet on the next recomposition.
            val onPaywallDismiss = remember { { proGateRequest.value = null } }
            // The confirm callback is passed unchanged; nothing here clears the request when it
            // runs.
            ProPaywallSheet(
                repository = repo,
                featureName = featureName,
                onContinuePro = onConfirm,
                onDismiss = onPaywallDismiss,
            )
        }
    }
}

/*
 * Builds the full-screen poster studio: a header with a close button and skin swatches, a
 * scrollable preview whose drawing is recorded into a shared GraphicsLayer, and a bottom options
 * panel. SharePosterStudioDialogContent wraps the body in a background Surface and shows the
 * paywall sheet when a Pro gate request is pending and a repository exists. All state is hoisted:
 * the caller owns the MutableState holders for skin, modules, hidden app names, export flag,
 * session unlock and gate request. The header and SharePosterStudioContent read and write those
 * same holders. A locked swatch tap stores a label and a callback in proGateRequest; the paywall's
 * purchase runs that callback, and its dismiss clears the request.
 */
package com.elsalin.ime.ui.screens.insights

import android.content.Context
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.stats.InsightsSnapshot
import com.elsalin.ime.data.stats.SharePosterModule
import com.elsalin.ime.data.stats.SharePosterSkin
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.pro.ProEntitlementSnapshot
import com.elsalin.ime.ui.components.springPressScale
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import kotlinx.coroutines.CoroutineScope
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.pro.ProPaywallSheet

/**
 * Holds only references to hoisted state and inputs, with no state of its own. Content builds a
 * new instance on every recomposition, so anything that must survive lives in the MutableState
 * holders or in remember calls inside invoke.
 */
internal class SharePosterStudioDialogBody(
    private val onDismiss: () -> Unit,
    private val isExporting: MutableState<Boolean>,
    private val proSnapshot: ProEntitlementSnapshot?,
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
    /**
     * An operator invoke, so the caller composes it as SharePosterStudioDialogBody(...)() in one
     * expression.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    onClick = {
                        // 导出中忽略关闭
                        if (!isExporting.value) onDismiss()
                    },
                ) {
                    Text(text = tr("关闭", "Close", "關閉"))
                }
                Text(
                    text = tr(
                        "定制表达手账",
                        "Share Poster Studio",
                        "定製表達手賬",
                    ),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                )
                // 皮肤色板：未解锁的高阶皮肤显示锁标，点选时先弹出 Pro 门槛
                Row(
                    modifier = Modifier.padding(end = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // One swatch per enum entry, laid out in declaration order. Because the loop
                    // runs in the same order on every composition, the remember and animation
                    // slots below line up with the same skin each time.
                    for (skin in SharePosterSkin.entries) {
                        // Keyed on the ordinal, so each skin's palette is computed once and reused
                        // across recompositions.
                        val palette: PosterPalette =
                            remember(
                                skin.ordinal,
                            ) {
                                paletteForSkin(skin)
                            }
                        // A skin shows as locked only when all three hold: an entitlement snapshot
                        // exists, this session has not unlocked poster Pro, and the manager
                        // reports the skin as locked. With a null snapshot every swatch is
                        // selectable directly, and once sessionUnlockedPosterPro is true no swatch
                        // is locked.
                        val locked: Boolean =
                            proSnapshot != null && !sessionUnlockedPosterPro.value &&
                                ProEntitlementManager.isPosterSkinProLocked(skin, proSnapshot)
                        val selected: Boolean =
                            selectedSkin.value == skin
                        // Animates the ring to emerald when the skin is selected and back to the
                        // palette's ring color otherwise. The label includes the skin name so each
                        // swatch's animation is told apart.
                        val ringColor: Color by animateColorAsState(
                            targetValue = if (selected) TypeFreeEmerald else palette.swatchRing,
                            animationSpec = spring(stiffness = 1500.0f),
                            label = "skinRing_${skin.name}",
                        )
                        // One interaction source is shared by springPressScale and clickable, so
                        // the scale effect reacts to the same presses the click handler receives.
                        val swatchSource =
                            remember {
                                MutableInteractionSource()
                            }
                        // Modifier order shapes the swatch. The outer clip and border draw a ring
                        // of 1 dp, or 2.2 dp when selected, on the 26 dp circle. The 3 dp padding
                        // then insets a second clipped circle filled with the skin color, giving a
                        // 20 dp disc (26 − 2×3) with a gap inside the ring.
                        val swatchModifier: Modifier = Modifier
                            .size(26.dp)
                            .springPressScale(0.90f, swatchSource)
                            .clip(CircleShape)
                            .border(
                                width = if (selected) 2.2.dp else 1.dp,
                                color = ringColor,
                                shape = CircleShape,
                            )
                            .padding(3.dp)
                            .clip(CircleShape)
                            .background(palette.swatchFill)
                        // Indication is null, so the spring press scale is the only press
                        // feedback.
                        Box(
                            modifier = swatchModifier.clickable(
                                interactionSource = swatchSource,
                                indication = null,
                            ) {
                                // A locked tap leaves the selection unchanged. It publishes a gate
                                // request whose callback both unlocks the session and selects this
                                // skin, so after a purchase the tapped skin becomes active without
                                // a second tap.
                                if (locked) {
                                    val skinName = localizedPosterSkinLabel(skin, appLang)
                                    // Same language order as tr: simplified Chinese, English,
                                    // traditional Chinese.
                                    proGateRequest.value = AppStrings.pick(
                                        appLang,
                                        "「$skinName」高阶手账皮肤",
                                        "\"$skinName\" Poster Theme",
                                        "「$skinName」高階手賬皮膚",
                                    ) to {
                                        // 解锁后本次会话放行高阶皮肤，并选中该皮肤
                                        sessionUnlockedPosterPro.value = true
                                        selectedSkin.value = skin
                                    }
                                } else {
                                    selectedSkin.value = skin
                                }
                            },
                            contentAlignment = Alignment.Center,
                        ) {
                            // Selection takes precedence: a selected swatch shows the emerald dot,
                            // and the lock icon appears only on unselected locked swatches.
                            if (selected) {
                                Box(
                                    modifier = Modifier
                                        .size(7.dp)
                                        .clip(CircleShape)
                                        .background(TypeFreeEmerald),
                                )
                            } else if (locked) {
                                Icon(
                                    imageVector = Icons.Filled.Lock,
                                    contentDescription = null,
                                    modifier = Modifier.size(10.dp),
                                    tint = TypeFreeAmber,
                                )
                            }
                        }
                    }
                }
            }
            HorizontalDivider(
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
            )
            // 预览区：卡片绘制同时录入 graphicsLayer
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                // The card is recorded into graphicsLayer on every draw, so the layer always holds
                // the preview as currently shown. The same layer is handed to
                // SharePosterStudioContent below.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .drawWithContent {
                            // 先把内容录入 layer，再把 layer 绘制到屏幕
                            graphicsLayer.record { this@drawWithContent.drawContent() }
                            // record only captures the content and draws nothing itself, so
                            // without this call the preview would be blank on screen.
                            drawLayer(graphicsLayer)
                        },
                ) {
                    // Reading the skin and hide-app-names values here makes the card recompose,
                    // and so re-record into the layer, whenever either changes.
                    SharePosterCard(snapshot, orderedModules, selectedSkin.value, hideAppNames.value)
                }
            }
            // The panel takes its natural height; the preview above has weight(1f), so it fills
            // the remaining space and scrolls when the card is taller.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 6.dp,
                border = BorderStroke(
                    0.5.dp,
                    MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
                ),
            ) {
                // The panel receives the state holders themselves rather than their values, so it
                // can change modules, the hide-names flag, the export flag, the session unlock and
                // gate requests that this screen and the paywall then observe.
                SharePosterStudioContent(
                    proSnapshot = proSnapshot,
                    appLang = appLang,
                    sessionUnlockedPosterProState = sessionUnlockedPosterPro,
                    selectedModulesState = selectedModules,
                    proGateRequestState = proGateRequest,
                    context = context,
                    hideAppNamesState = hideAppNames,
                    scope = scope,
                    graphicsLayer = graphicsLayer,
                    isExportingState = isExporting,
                )
            }
        }
    }
}

/**
 * Takes the same inputs as the body plus an optional repository. Here proSnapshot is non-null, so
 * the body's null case is not reached through this path.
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
    /**
     * The body is emitted first and the paywall after it, so the paywall composes only while a
     * request is pending.
     */
    @Composable
    fun Content() {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            // A fresh body object is created on each recomposition and invoked at once. This is
            // cheap because it only copies references.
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
            )()
        }
        // Reading proGateRequest.value subscribes Content to it, so setting a request from a
        // swatch or the panel brings up the paywall. With a null repository no paywall is shown
        // and the request stays set.
        val repo = repository
        val request = proGateRequest.value
        if (repo != null && request != null) {
            // featureName is the localized label shown as the paywall source; onConfirm is the
            // unlock callback built by whoever raised the gate.
            val (featureName, onConfirm) = request
            // Remembered so the dismiss lambda keeps one identity across recompositions. Clearing
            // the request removes the paywall on the next composition.
            val onPaywallDismiss = remember { { proGateRequest.value = null } }
            ProPaywallSheet(
                repository = repo,
                source = featureName,
                onPurchase = onConfirm,
                onDismiss = onPaywallDismiss,
            )
        }
    }
}

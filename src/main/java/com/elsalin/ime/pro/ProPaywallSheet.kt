/*
 * Shows the Pro paywall as a full-height bottom sheet and handles license-code activation. The
 * composable derives a device hash once per context and resolves the entitlement snapshot from the
 * collected settings and that hash. It keeps the code input, in-flight flag and status message in
 * MutableState holders that it shares with the sheet content and with submitActivation. A
 * deep-link code can be prefilled and, when requested, submitted automatically. submitActivation
 * runs activation in a coroutine and saves a returned certificate into settings; ProBenefitRow
 * draws one marked benefit line.
 */
package com.elsalin.ime.pro

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val GITHUB_ISSUES_URL = "https://github.com/example-dev/TypeFree/issues"
private const val OFFICIAL_PRO_BUYOUT_URL = "https://typefree.example/pro.html"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProPaywallSheet(
    repository: AppRepository,
    source: String? = null,
    onPurchase: (() -> Unit)? = null,
    initialActivationCode: String? = null,
    autoSubmitInitialCode: Boolean = false,
    onDismiss: () -> Unit,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val lang = LocalAppLanguage.current
    val scope = rememberCoroutineScope()
    val settings by repository.settings.collectAsState()

    // Keyed on context only, so the hash is computed once per context rather than on every
    // recomposition.
    val deviceHash = remember(context) {
        ProEntitlementManager.computeDeviceHash(context)
    }
    // Re-resolved whenever settings change, so a certificate saved by submitActivation changes the
    // tier and channel seen here once the settings flow emits it.
    val snapshot = remember(settings, deviceHash) {
        ProEntitlementManager.resolveSnapshot(settings, deviceHash = deviceHash)
    }

    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Not keyed, so the first composition fixes the initial text; a later initialActivationCode
    // reaches the field only through the effect below.
    val codeInput = remember {
        mutableStateOf(initialActivationCode?.let { ProEntitlementManager.extractNormalizedLicenseInput(it) } ?: "")
    }
    val isActivating = remember { mutableStateOf(false) }
    // 验证后显示的即时反馈（成功或失败提示）
    val statusMessage = remember { mutableStateOf<String?>(null) }
    val isStatusError = remember { mutableStateOf(false) }

    // Reruns only when the code or the auto-submit flag changes, and reads the snapshot captured
    // at that moment, not later updates.
    LaunchedEffect(initialActivationCode, autoSubmitInitialCode) {
        val deepLink = initialActivationCode?.trim().orEmpty()
        if (deepLink.isEmpty()) return@LaunchedEffect
        // Channels that hide the code field also ignore deep-link codes, leaving the input
        // untouched.
        if (!ProEntitlementManager.shouldShowActivationCodeInput(snapshot.channel)) return@LaunchedEffect
        val normalizedCode = ProEntitlementManager.extractNormalizedLicenseInput(deepLink)
        codeInput.value = normalizedCode
        // Auto-submit is skipped for an already permanent Pro tier, so re-opening a link does not
        // activate again.
        if (autoSubmitInitialCode && snapshot.tier != ProAccessTier.PERMANENT_PRO) {
            // Passes the normalized code explicitly instead of relying on the default read of
            // codeInput.value.
            submitActivation(
                scope, repository, deviceHash, lang, context,
                codeInput, isActivating, statusMessage, isStatusError,
                targetInput = normalizedCode,
            )
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
        shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
    ) {
        // The same state holders go to the content, so typed input and status messages stay in
        // sync with this effect.
        ProPaywallSheetContent(
            snapshot = snapshot,
            onConsumeSingleFreeTry = onPurchase,
            repository = repository,
            onDismiss = onDismiss,
            context = context,
            lang = lang,
            triggerFeatureName = source,
            scope = scope,
            deviceHash = deviceHash,
            codeInputState = codeInput,
            isStatusErrorState = isStatusError,
            statusMessageState = statusMessage,
            isActivatingState = isActivating,
        )
    }
}

internal fun submitActivation(
    scope: CoroutineScope,
    repository: AppRepository,
    deviceHash: String,
    lang: AppLang,
    context: Context,
    codeInput: MutableState<String>,
    isActivating: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    isStatusError: MutableState<Boolean>,
    targetInput: String = codeInput.value,
) {
    // Returns early while a request is in flight or when the input is blank, which blocks double
    // taps and empty submissions.
    if (isActivating.value || targetInput.isBlank()) return
    isActivating.value = true
    // Clears the previous message so a stale error is not shown while the new request runs.
    statusMessage.value = null
    scope.launch {
        val result = ProEntitlementManager.activateCode(targetInput, deviceHash)
        // Reset before the result is handled so the flag is cleared on both success and failure.
        isActivating.value = false
        when (result) {
            is LicenseActivationResult.Success -> {
                // Persisting the certificate is what upgrades the entitlement; the message below
                // only reports it, e.g. "device 2/3" from usedDevices and maxDevices.
                repository.updateSettings { it.copy(proLicenseCertificate = result.certificate) }
                isStatusError.value = false
                statusMessage.value = AppStrings.pick(
                    lang,
                    zhCn = "✓ 永久 Pro 已激活（设备 ${result.usedDevices}/${result.maxDevices}）",
                    en = "✓ Pro Lifetime activated (device ${result.usedDevices}/${result.maxDevices})",
                    zhTw = "✓ 永久 Pro 已啟用（裝置 ${result.usedDevices}/${result.maxDevices}）",
                )
                Toast.makeText(
                    context,
                    AppStrings.pick(
                        lang,
                        zhCn = "✓ TypeFree Pro 永久版解锁成功",
                        en = "✓ TypeFree Pro Lifetime unlocked",
                        zhTw = "✓ TypeFree Pro 永久版解鎖成功",
                    ),
                    Toast.LENGTH_LONG,
                ).show()
            }
            is LicenseActivationResult.Failure -> {
                // On failure the repository is not touched and only the returned message is shown,
                // marked as an error.
                isStatusError.value = true
                statusMessage.value = result.message
            }
        }
    }
}

@Composable
internal fun ProBenefitRow(text: String, highlighted: Boolean = false) {
        // A highlighted row gets a hollow amber marker and muted text; otherwise the marker is an
        // emerald star and the text uses onSurface.
        val body = MaterialTheme.typography.bodySmall
        androidx.compose.foundation.layout.Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            androidx.compose.material3.Text(
                if (highlighted) "○" else "✦",
                modifier = Modifier.padding(top = 1.dp),
                color = if (highlighted) TypeFreeAmber else TypeFreeEmerald,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            androidx.compose.material3.Text(
                text,
                color = if (highlighted) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                lineHeight = 18.sp,
                style = body,
            )
        }
}

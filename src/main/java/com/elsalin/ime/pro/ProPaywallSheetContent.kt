/*
 * Builds the Pro upgrade sheet as one scrollable column whose sections are chosen from a
 * ProEntitlementSnapshot: a title with a PRO/FREE badge, an optional free-try button, then either
 * a verified-license badge or channel-dependent purchase and activation-code sections, and a
 * closing AGPL note. The caller owns every piece of mutable sheet state: code text, status
 * message, error flag and activating flag arrive as MutableState objects, so their values outlive
 * recomposition of this composable. The same state objects, not copies of their values, are handed
 * to pasteLicenseFromClipboard and submitActivation, so anything those functions write shows up
 * here on the next recomposition. Pasting fills the field and may set a hint, typing clears the
 * status, and both the Activate button and the keyboard Done action go through submitActivation.
 */
package com.elsalin.ime.pro

import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.ContinuousRoundedCornerShape
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.TypeFreeRose
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the Pro paywall bottom sheet: header, free try, channel-specific purchase or license
 * activation, and the AGPL note.
 */
@Composable
fun ProPaywallSheetContent(
    snapshot: ProEntitlementSnapshot,
    onConsumeSingleFreeTry: (() -> Unit)?,
    repository: AppRepository,
    onDismiss: () -> Unit,
    context: Context,
    lang: AppLang,
    triggerFeatureName: String?,
    scope: CoroutineScope,
    deviceHash: String,
    codeInputState: MutableState<String>,
    isStatusErrorState: MutableState<Boolean>,
    statusMessageState: MutableState<String?>,
    isActivatingState: MutableState<Boolean>,
) {
    // Property delegation onto the caller's MutableState objects means an assignment such as
    // codeInput = it writes straight into the shared state and triggers recomposition; nothing
    // here is remembered locally.
    var codeInput by codeInputState
    var isStatusError by isStatusErrorState
    var statusMessage by statusMessageState
    // Declared val because this composable only reads the activating flag, to disable the button
    // and swap its label; the flag is passed on to submitActivation as isActivatingState.
    val isActivating by isActivatingState

    // verticalScroll lets the whole sheet scroll when its sections exceed the sheet height, and
    // navigationBarsPadding keeps the last section clear of the system navigation bar;
    // rememberScrollState keeps the scroll offset across recompositions.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = tr("TypeFree Pro 永久版", "TypeFree Pro Lifetime", "TypeFree Pro 永久版"),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = TypeFreeEmerald.copy(alpha = 0.15f),
                    ) {
                        // The badge reflects hasFullProAccess alone, so any tier that grants full
                        // access reads PRO, not only PERMANENT_PRO.
                        Text(
                            text = if (snapshot.hasFullProAccess) "PRO" else "FREE",
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // The hint naming the blocked feature appears only when the sheet was opened from
                // a feature (non-null, non-blank name) and the user still lacks full access; a
                // null or blank name hides it.
                if (!triggerFeatureName.isNullOrBlank() && !snapshot.hasFullProAccess) {
                    Text(
                        text = tr(
                            "当前尝试使用 Pro 专属能力：$triggerFeatureName",
                            "Pro feature selected: $triggerFeatureName",
                            "目前嘗試使用 Pro 專屬能力：$triggerFeatureName",
                        ),
                        color = TypeFreeAmber,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }

        // Static value-proposition banner, shown regardless of tier or channel.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = ContinuousRoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
            border = BorderStroke(0.8.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)),
        ) {
            Text(
                tr(
                    "一次买断，永久解锁全部 Pro 能力",
                    "One-time purchase, all Pro features unlocked for good",
                    "一次買斷，永久解鎖全部 Pro 能力",
                ),
                modifier = Modifier.padding(14.dp),
                style = MaterialTheme.typography.labelMedium,
            )
        }

        // All three conditions must hold: no full access, a caller-supplied callback (null means
        // this entry point does not offer trials), and at least one try left.
        if (!snapshot.hasFullProAccess && onConsumeSingleFreeTry != null && snapshot.freeTriesRemaining > 0) {
            OutlinedButton(
                onClick = {
                    repository.updateSettings {
                        // The new count is derived from the snapshot, e.g. freeTriesRemaining 3 is
                        // stored as 2; the earlier > 0 check already keeps it from going negative,
                        // and coerceAtLeast(0) clamps it again. The setting is written before
                        // onConsumeSingleFreeTry runs and before the sheet is dismissed.
                        it.copy(proFreeTrialRemaining = (snapshot.freeTriesRemaining - 1).coerceAtLeast(0))
                    }
                    onConsumeSingleFreeTry()
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, TypeFreeAmber.copy(alpha = 0.65f)),
            ) { Text("开始免费试用") }
        }

        // A PERMANENT_PRO tier replaces every purchase and activation section with a verified
        // badge, so those controls never appear once the offline license is recognized.
        if (snapshot.tier == ProAccessTier.PERMANENT_PRO) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = TypeFreeEmerald.copy(alpha = 0.12f),
                border = BorderStroke(1.dp, TypeFreeEmerald.copy(alpha = 0.45f)),
            ) {
                Text(
                    "🎖️ OFFLINE LICENSE VERIFIED",
                    modifier = Modifier.padding(12.dp),
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            // Every tier other than PERMANENT_PRO picks its purchase area by distribution channel:
            // PLAY gets its own box, while CN_DIRECT, CN_STORE and OSS share one branch.
            when (snapshot.channel) {
                // This box holds only the Google Play title and a Maybe later button that
                // dismisses the sheet.
                ChannelFlavor.PLAY -> {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = ContinuousRoundedCornerShape(16.dp),
                        color = TypeFreeEmerald.copy(alpha = 0.1f),
                        border = BorderStroke(1.dp, TypeFreeEmerald.copy(alpha = 0.42f)),
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Text(
                                tr("通过 Google Play 购买永久版", "Buy Lifetime via Google Play", "透過 Google Play 購買永久版"),
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold,
                            )
                            // onClick is onDismiss itself, so tapping closes the sheet without
                            // changing any settings or state.
                            OutlinedButton(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                onClick = onDismiss,
                            ) {
                                Text(tr("稍后再说", "Maybe later", "稍後再說"))
                            }
                        }
                    }
                }

                // Inside this shared branch three ProEntitlementManager predicates each decide one
                // section independently, so any combination of pricing box, community note and
                // code input can show for a given channel.
                ChannelFlavor.CN_DIRECT,
                ChannelFlavor.CN_STORE,
                ChannelFlavor.OSS,
                -> {
                    // Pricing box with a launch-price label and a HOT chip, shown only when the
                    // manager reports external buyout pricing for this channel.
                    if (ProEntitlementManager.shouldShowExternalBuyoutPricing(snapshot.channel)) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = ContinuousRoundedCornerShape(16.dp),
                            color = TypeFreeEmerald.copy(alpha = 0.1f),
                            border = BorderStroke(1.dp, TypeFreeEmerald.copy(alpha = 0.45f)),
                        ) {
                            Column(
                                modifier = Modifier.padding(14.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = "首发限时价",
                                        style = MaterialTheme.typography.labelMedium,
                                        color = MaterialTheme.colorScheme.onPrimary,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Surface(shape = RoundedCornerShape(50), color = TypeFreeEmerald) {
                                        Text(
                                            text = "HOT",
                                            color = Color.White,
                                            style = MaterialTheme.typography.labelSmall,
                                            fontWeight = FontWeight.ExtraBold,
                                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Amber note telling users that activation works only with a code already
                    // obtained from the earlier channel; shown only when the manager enables
                    // community free-code paths for this channel.
                    if (ProEntitlementManager.shouldShowCommunityFreeCodePaths(snapshot.channel)) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = ContinuousRoundedCornerShape(16.dp),
                            color = TypeFreeAmber.copy(alpha = 0.09f),
                            border = BorderStroke(0.8.dp, TypeFreeAmber.copy(alpha = 0.4f)),
                        ) {
                            Text(
                                tr(
                                    "在 Play 上免费可激活的版本已下架，此处仅在此前渠道已存的码生效。",
                                    "This listing no longer sells on Play; activate only if you already have a code from that channel.",
                                    "此榜已下架，僅在之前渠道已取碼時可用。",
                                ),
                                modifier = Modifier.padding(12.dp),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // Gates the whole activation block: title row with paste button, input field,
                    // status line and Activate button.
                    if (ProEntitlementManager.shouldShowActivationCodeInput(snapshot.channel)) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // CN_STORE users get a plain enter-your-code heading; the other
                                // channels in this branch get a redeem prompt aimed at people who
                                // already hold a code.
                                Text(
                                    text = if (snapshot.channel == ChannelFlavor.CN_STORE) {
                                        tr("输入已购激活码解锁", "Enter License Code", "輸入已購啟用碼解鎖")
                                    } else {
                                        tr(
                                            "已有激活码？立即兑换永久版",
                                            "Have a license code? Redeem now",
                                            "已有啟用碼？立即兌換永久版",
                                        )
                                    },
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                                // Fixed 28 dp height and tight padding keep the paste button
                                // compact beside the heading; it writes through the shared states,
                                // so the field below refreshes with the pasted code.
                                TextButton(
                                    modifier = Modifier.height(28.dp),
                                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                                    onClick = {
                                        pasteLicenseFromClipboard(
                                            context = context,
                                            lang = lang,
                                            codeInput = codeInputState,
                                            isStatusError = isStatusErrorState,
                                            statusMessage = statusMessageState,
                                        )
                                    },
                                ) {
                                    Text(tr("粘贴", "Paste", "貼上"), style = MaterialTheme.typography.labelSmall)
                                }
                            }
                            // Every edit clears statusMessage, so a previous success, error or
                            // paste hint disappears as soon as the text changes. The keyboard
                            // options turn off capitalization and autocorrect and ask for an ASCII
                            // keyboard so the IME does not alter the code, and the Done action
                            // calls submitActivation with exactly the arguments the Activate
                            // button uses.
                            OutlinedTextField(
                                value = codeInput,
                                onValueChange = {
                                    codeInput = it
                                    statusMessage = null
                                },
                                modifier = Modifier.fillMaxWidth(),
                                textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                                placeholder = {
                                    Text(tr("粘贴或输入激活码", "Paste or enter license code", "貼上或輸入啟用碼"))
                                },
                                keyboardOptions = KeyboardOptions(
                                    capitalization = KeyboardCapitalization.None,
                                    autoCorrectEnabled = false,
                                    keyboardType = KeyboardType.Ascii,
                                    imeAction = ImeAction.Done,
                                ),
                                keyboardActions = KeyboardActions(
                                    onDone = {
                                        submitActivation(
                                            scope = scope, repository = repository,
                                            deviceHash = deviceHash, lang = lang, context = context,
                                            codeInput = codeInputState,
                                            isActivating = isActivatingState,
                                            statusMessage = statusMessageState,
                                            isStatusError = isStatusErrorState,
                                        )
                                    },
                                ),
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp),
                            )
                            // A null or blank message renders nothing; otherwise the color follows
                            // isStatusError, rose for errors and emerald for success or hints.
                            statusMessage?.takeIf { it.isNotBlank() }?.let { msg ->
                                Text(
                                    msg,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = if (isStatusError) TypeFreeRose else TypeFreeEmerald,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                            // Disabled while an activation is running or the field is blank, e.g.
                            // a field holding only spaces keeps the button off because isNotBlank
                            // fails.
                            Button(
                                onClick = {
                                    submitActivation(
                                        scope = scope,
                                        repository = repository,
                                        deviceHash = deviceHash,
                                        lang = lang,
                                        context = context,
                                        codeInput = codeInputState,
                                        isActivating = isActivatingState,
                                        statusMessage = statusMessageState,
                                        isStatusError = isStatusErrorState,
                                    )
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !isActivating && codeInput.isNotBlank(),
                                shape = RoundedCornerShape(12.dp),
                                contentPadding = PaddingValues(vertical = 12.dp),
                            ) {
                                // The label follows the same isActivating flag that disables the
                                // button, so the busy text and the disabled state switch together.
                                Text(
                                    if (isActivating) {
                                        tr("激活中…", "Activating…", "啟用中…")
                                    } else {
                                        tr("激活", "Activate", "啟用")
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }

        // Closing note shown for every tier and channel; it uses AppStrings.pick with lang rather
        // than tr.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.38f),
        ) {
            Text(
                AppStrings.pick(lang, "解锁 AGPL 开源深渊", "Unlock the AGPL depths", "解鎖 AGPL 開源深淵"),
                modifier = Modifier.padding(12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Extra bottom space so the last card does not sit flush against the sheet edge when
        // scrolled to the end.
        Spacer(Modifier.height(8.dp))
    }
}

private fun showThreeDeviceBillingToast(context: Context, productLabel: String) {
    Toast.makeText(context, "Google Play Billing ($productLabel · 3 Devices Lifetime)", Toast.LENGTH_LONG).show()
}

private fun showOneDeviceBillingToast(context: Context, productLabel: String) {
    Toast.makeText(context, "Google Play Billing ($productLabel · 1 Device Lifetime)", Toast.LENGTH_LONG).show()
}

private fun showPurchaseSyncToast(context: Context, lang: AppLang) {
    Toast.makeText(
        context,
        AppStrings.pick(
            lang,
            "已发起 Google Play 购买记录同步检查",
            "Checking Google Play purchase history…",
            "已發起 Google Play 購買紀錄同步檢查",
        ),
        Toast.LENGTH_SHORT,
    ).show()
}

/**
 * Reads the clipboard, extracts a normalized license code and puts it into the input field.
 * Shows a hint when the code had to be extracted from surrounding text.
 */
private fun pasteLicenseFromClipboard(
    context: Context,
    lang: AppLang,
    codeInput: MutableState<String>,
    isStatusError: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
) {
    // The safe cast gives null instead of throwing when the service is missing or not a
    // ClipboardManager, and the chain below then falls back to an empty string.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    // Only the first clip item is read; coerceToText turns non-text items into text where it can,
    // and a missing clip yields "" so extraction still runs.
    val raw = clipboard?.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString() ?: ""
    // Extraction may pull a code out of surrounding text; an empty result means no usable code was
    // found.
    val normalized = ProEntitlementManager.extractNormalizedLicenseInput(raw)
    // An empty extraction leads to the clipboard-empty toast even when the clipboard held text, as
    // long as no code could be taken from it; the field and status are left untouched in that
    // case.
    if (normalized.isNotEmpty()) {
        // Replaces the whole field rather than inserting at the cursor, so any partly typed code
        // is discarded.
        codeInput.value = normalized
        // Compares against the trimmed clip, so bare whitespace around the code never triggers the
        // hint. When the clip had extra text, e.g. a sentence containing the code, the two differ,
        // and a non-error hint tells the user to tap Activate.
        if (normalized != raw.trim()) {
            isStatusError.value = false
            statusMessage.value = AppStrings.pick(
                lang,
                "已自动提取剪贴板中的激活码，点击下方按钮即可解锁",
                "Extracted license code from clipboard — tap below to activate",
                "已自動擷取剪貼簿中的啟用碼，點擊下方按鈕即可解鎖",
            )
        } else {
            // An exact match clears any stale message; isStatusError is left as is, which has no
            // visible effect because nothing renders while the message is null.
            statusMessage.value = null
        }
    } else {
        // Short toast instead of a status line, so an empty or code-free clipboard does not
        // overwrite an existing activation result in the sheet.
        Toast.makeText(
            context,
            AppStrings.pick(lang, "剪贴板为空", "Clipboard is empty", "剪貼簿為空"),
            Toast.LENGTH_SHORT,
        ).show()
    }
}

/*
 * Renders one offline model card in Jetpack Compose from a fixed set of values and callbacks
 * supplied when the object is built. OfflineModelCardContent is itself a composable function
 * value, so callers place it by invoking it, and invoke only reads its constructor fields.
 * Rendering runs top to bottom: a header with name, badge, file size and RAM tier, then tags, an
 * optional warning, download or verification progress, a failure reason, and a bottom row. That
 * row's status text and buttons depend on the install, selection, busy and download flags. User
 * actions leave only through the callbacks, and the card's only stored value is one remembered
 * progress lambda.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.core.offline.LocalModelDescriptor
import com.elsalin.core.offline.LocalModelInstallStatus
import com.elsalin.core.offline.LocalModelRecord
import com.elsalin.core.offline.LocalModelSlot
import com.elsalin.core.offline.RamCompatibility
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.TypeFreeRose

/**
 * Every field is a read-only constructor value, so the card reflects exactly the snapshot it was
 * built with, and new progress or status shows only through a new instance. A nullable callback
 * removes its buttons entirely: a null onImportLocalGguf hides every import button and a null
 * onCancelDownload hides the cancel button. isDownloading, status and isInstalled are read
 * separately and can disagree, so each branch below depends on the particular one it checks.
 */
internal class OfflineModelCardContent(
    private val serialExecutionWarning: String?,
    private val isDownloading: Boolean,
    private val record: LocalModelRecord?,
    private val status: LocalModelInstallStatus,
    private val model: LocalModelDescriptor,
    private val appLang: AppLang,
    private val isProLocked: Boolean,
    private val ramCompatibility: RamCompatibility,
    private val isInstalled: Boolean,
    private val isSelected: Boolean,
    private val isEffective: Boolean,
    private val onSelectActive: () -> Unit,
    private val isBusy: Boolean,
    private val onImportLocalGguf: (() -> Unit)?,
    private val onUninstall: () -> Unit,
    private val onCancelDownload: (() -> Unit)?,
    private val hasOnlineDownload: Boolean,
    private val onDownload: () -> Unit
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The outer column has 12 dp inner padding and 8 dp between the sections below. Sections
        // that are skipped emit nothing, so they leave no gap.
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Header Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives the name and subtitle all the width left after the right-hand
                // size and tier column, so long names wrap here instead of pushing that column off
                // the card.
                Column(
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(
                            text = offlineModelDisplayName(model, appLang),
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold
                        )
                        // The Pro badge wins over the SLM badge, so a Pro-only model in the SLM
                        // slot shows only the Pro badge. Its tint is amber while isProLocked is
                        // true and emerald otherwise.
                        if (model.isProOnly) {
                            Surface(
                                shape = RoundedCornerShape(5.dp),
                                color = if (isProLocked) TypeFreeAmber.copy(alpha = 0.16f) else TypeFreeEmerald.copy(alpha = 0.14f)
                            ) {
                                ProBadge(isProLocked = isProLocked)
                            }
                        } else if (model.slot == LocalModelSlot.SLM) {
                            Surface(
                                shape = RoundedCornerShape(5.dp),
                                color = TypeFreeEmerald.copy(alpha = 0.14f)
                            ) {
                                slmBadgeLabel()
                            }
                        }
                    }
                    Text(
                        text = offlineModelSubtitle(model, appLang),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        lineHeight = 16.sp
                    )
                }
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = formatByteSize(model.sizeBytes),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold
                    )
                    // This when is used as a value and has no else branch, so it must cover every
                    // RamCompatibility value. A new value will not compile until a label and color
                    // are added here.
                    val (tierLabel, tierColor) = when (ramCompatibility) {
                        RamCompatibility.RECOMMENDED -> {
                            // Default Pick needs both a RECOMMENDED fit and isDefaultRecommended.
                            // A default model on a device rated TIGHT shows the amber Tight label
                            // instead.
                            val label = if (model.isDefaultRecommended) tr("默认推荐", "Default Pick", "預設推薦") else tr("推荐", "Recommended", "推薦")
                            label to TypeFreeEmerald
                        }
                        RamCompatibility.TIGHT ->
                            tr("偏紧", "Tight RAM", "偏緊") to TypeFreeAmber
                        RamCompatibility.RISK_INSUFFICIENT ->
                            tr("内存风险", "RAM Risk", "記憶體風險") to TypeFreeRose
                    }
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = tierColor.copy(alpha = 0.14f)
                    ) {
                        TierLabelText(tierLabel)
                    }
                }
            }

            // FlowRow moves tags onto extra lines when they do not fit on one row, with 6 dp gaps
            // both across and down.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                ModelTags(model, appLang)
            }

            // Shown only when a warning string was passed. A null value hides the line, but any
            // non-null text, even a blank one, still renders with the icon.
            serialExecutionWarning?.let { warning ->
                Text(
                    text = "ℹ️ $warning",
                    style = MaterialTheme.typography.labelSmall,
                    color = TypeFreeAmber
                )
            }

            // Progress needs both the isDownloading flag and a record to read byte counts from.
            // With a null record nothing is shown, even while downloading.
            if (isDownloading && record != null) {
                // Clamping the total to at least 1 prevents division by zero while the size is
                // unknown. Example: 50 MB of 200 MB gives 0.25 and shows 25%. With totalBytes 0
                // and 1000 bytes downloaded, the ratio is 1000, which is clamped to 1f and shows
                // 100%.
                val safeTotal = record.totalBytes.coerceAtLeast(1L)
                val progress = (record.downloadedBytes.toFloat() / safeTotal).coerceIn(0f, 1f)
                // The size labels format the raw byte values, so the text shows the unclamped
                // total even when the ratio above used the clamped one.
                val currentMb = formatByteSize(record.downloadedBytes)
                val totalMb = formatByteSize(record.totalBytes)
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // While status is VERIFYING, the byte counts give way to a verification
                        // message. The percentage on the right still shows the byte ratio.
                        val progressText = if (status == LocalModelInstallStatus.VERIFYING) {
                            tr(
                                "正在 SHA-256 校验与短推理探活…",
                                "Verifying SHA-256 & running health probe…",
                                "正在 SHA-256 校驗與短推理探活…"
                            )
                        } else {
                            tr(
                                "正在下载… $currentMb / $totalMb",
                                "Downloading… $currentMb / $totalMb",
                                "正在下載… $currentMb / $totalMb"
                            )
                        }
                        Text(
                            text = progressText,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            text = "${(progress * 100).toInt()}%",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The indicator takes a lambda, and remember keyed on status and progress
                    // rebuilds it only when one of them changes. During VERIFYING the lambda
                    // returns 1f, so the bar is full whatever the byte counts are. Every other
                    // status shows the download ratio.
                    val indicatorProgress = remember(status, progress) {
                        { if (status == LocalModelInstallStatus.VERIFYING) 1f else progress }
                    }
                    LinearProgressIndicator(
                        progress = indicatorProgress,
                        modifier = Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(50))
                    )
                }
            }

            // A failure reason appears only for CORRUPTED or UNSUPPORTED_ON_DEVICE, and only when
            // a record exists and its errorReason is non-blank. Other statuses never show a stored
            // reason.
            if (status == LocalModelInstallStatus.CORRUPTED || status == LocalModelInstallStatus.UNSUPPORTED_ON_DEVICE) {
                record?.errorReason?.let { reason ->
                    if (reason.isNotBlank()) {
                        Text(
                            text = "⚠️ $reason",
                            style = MaterialTheme.typography.labelSmall,
                            color = TypeFreeRose
                        )
                    }
                }
            }

            // Bottom Row: status & actions
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The emerald active pill needs both isInstalled and isSelected. Every other
                // combination falls through to the status text below.
                if (isInstalled && isSelected) {
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = TypeFreeEmerald.copy(alpha = 0.14f),
                        border = BorderStroke(1.dp, TypeFreeEmerald.copy(alpha = 0.45f))
                    ) {
                        ActiveStatusLabel(isEffective = isEffective)
                    }
                } else {
                    // Any status not named here falls to else and shows the model's approximate
                    // RAM need. For example, approxRamMb 1200 gives "~1200 MB RAM" in English.
                    val stateText = when (status) {
                        LocalModelInstallStatus.INSTALLED -> tr("已下载（未选中）", "Downloaded (Idle)", "已下載（未選取）")
                        LocalModelInstallStatus.DOWNLOADING -> tr("下载中…", "Downloading…", "下載中…")
                        LocalModelInstallStatus.PAUSED -> tr("已暂停（可断点续传）", "Paused (Resumable)", "已暫停（可斷點續傳）")
                        LocalModelInstallStatus.VERIFYING -> tr("校验中…", "Verifying…", "校驗中…")
                        LocalModelInstallStatus.CORRUPTED -> tr("权重异常", "Corrupted Weights", "權重異常")
                        LocalModelInstallStatus.UNSUPPORTED_ON_DEVICE -> tr("本机探活未通过", "Probe Failed on Device", "本機探活未通過")
                        else -> tr(
                            "约需 ${model.approxRamMb}MB 运行内存",
                            "~${model.approxRamMb} MB RAM",
                            "約需 ${model.approxRamMb}MB 執行記憶體"
                        )
                    }
                    Text(
                        text = stateText,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                // Which action buttons appear depends on the isInstalled flag, not on status. So
                // an INSTALLED status with isInstalled false still gets the download set of
                // buttons.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // An installed model gets select (only when it is not already selected), an
                    // optional import button, and uninstall. All three are disabled while isBusy
                    // is true, and none of them checks isDownloading.
                    if (isInstalled) {
                        if (!isSelected) {
                            FilledTonalButton(
                                onClick = onSelectActive,
                                enabled = !isBusy,
                                shape = RoundedCornerShape(10.dp),
                                contentPadding = PaddingValues(12.dp, 6.dp)
                            ) {
                                selectButtonLabel()
                            }
                        }
                        if (onImportLocalGguf != null) {
                            TextButton(
                                onClick = onImportLocalGguf,
                                enabled = !isBusy,
                                contentPadding = PaddingValues(8.dp, 4.dp)
                            ) {
                                importButtonLabel()
                            }
                        }
                        TextButton(
                            onClick = onUninstall,
                            enabled = !isBusy,
                            contentPadding = PaddingValues(8.dp, 4.dp)
                        ) {
                            uninstallButtonLabel()
                        }
                    } else {
                        // Cancel replaces every other button only while status is DOWNLOADING and
                        // a cancel callback exists, and isBusy does not disable it. With
                        // isDownloading true but any other status, such as VERIFYING, this branch
                        // is skipped and the buttons below appear disabled.
                        if (status == LocalModelInstallStatus.DOWNLOADING && onCancelDownload != null) {
                            OutlinedButton(
                                onClick = onCancelDownload,
                                shape = RoundedCornerShape(10.dp),
                                contentPadding = PaddingValues(12.dp, 6.dp)
                            ) {
                                cancelButtonLabel()
                            }
                        } else {
                            // Import becomes the single filled button when an import callback
                            // exists and there is no online download. Otherwise import, if
                            // present, is a secondary outlined button beside the filled download
                            // button. With no import callback, the download button appears alone
                            // even when hasOnlineDownload is false.
                            if (onImportLocalGguf != null && !hasOnlineDownload) {
                                Button(
                                    onClick = onImportLocalGguf,
                                    enabled = !isBusy && !isDownloading,
                                    shape = RoundedCornerShape(10.dp),
                                    contentPadding = PaddingValues(14.dp, 6.dp)
                                ) {
                                    // Both the import and download buttons are disabled while
                                    // isBusy or isDownloading is true, and this import label also
                                    // receives isDownloading.
                                    importButtonContent(downloading = isDownloading)
                                }
                            } else {
                                if (onImportLocalGguf != null) {
                                    OutlinedButton(
                                        onClick = onImportLocalGguf,
                                        enabled = !isBusy && !isDownloading,
                                        shape = RoundedCornerShape(10.dp),
                                        contentPadding = PaddingValues(10.dp, 6.dp)
                                    ) {
                                        importOutlinedLabel()
                                    }
                                }
                                Button(
                                    onClick = onDownload,
                                    enabled = !isBusy && !isDownloading,
                                    shape = RoundedCornerShape(10.dp),
                                    contentPadding = PaddingValues(14.dp, 6.dp)
                                ) {
                                    // OfflineModelCardButtonLabel is built from the download flag
                                    // and status, then called with this, the button's RowScope
                                    // content receiver.
                                    OfflineModelCardButtonLabel(isDownloading = isDownloading, status = status)(this)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.core.offline.LocalModelDescriptor
import com.elsalin.ime.data.ProviderCredential
import com.elsalin.ime.data.UnifiedProviderCatalog
import com.elsalin.ime.data.UnifiedProviderSpec
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/** Provider chips of one model role; a chip with a stored key shows a tick. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun RoleProviderChipsRow(
    providers: List<UnifiedProviderSpec>,
    activeProviderId: String,
    vault: Map<String, ProviderCredential>,
    showLocalChip: Boolean = false,
    hasLocalModels: Boolean = false,
    onSelectLocal: (() -> Unit)? = null,
    onSelectProvider: (String) -> Unit,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (showLocalChip && onSelectLocal != null) {
            FilterChip(
                selected = activeProviderId == "local_offline",
                onClick = onSelectLocal,
                label = { Text(if (hasLocalModels) tr("📱 本机离线", "📱 On-device", "📱 本機離線") else tr("📱 本机离线（未下载）", "📱 On-device (none yet)", "📱 本機離線（未下載）")) },
            )
        }
        providers.forEach { spec ->
            val ready = UnifiedProviderCatalog.isCredentialReady(spec.id, vault[spec.id])
            FilterChip(
                selected = spec.id == activeProviderId,
                onClick = { onSelectProvider(spec.id) },
                label = { Text(spec.name) },
                leadingIcon = if (ready) {
                    { Icon(Icons.Default.Check, contentDescription = null, tint = TypeFreeEmerald, modifier = Modifier.size(14.dp)) }
                } else {
                    null
                },
            )
        }
    }
}

/** Model id field of a role with its suggestions and the fetch-from-provider action. */
@Composable
internal fun ProviderModelFieldSection(
    model: String,
    onModelChange: (String) -> Unit,
    modelLabel: String,
    modelPlaceholder: String,
    modelSuggestions: List<String>,
    isModelFetching: Boolean,
    modelFetchError: String?,
    onFetchModels: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SyncedOutlinedField(value = model, onValueChange = onModelChange, label = modelLabel, placeholder = modelPlaceholder)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onFetchModels, enabled = !isModelFetching) {
                Text(tr("获取模型列表", "Fetch model list", "取得模型清單"))
            }
            if (isModelFetching) CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
        }
        if (!modelFetchError.isNullOrBlank()) {
            Text(modelFetchError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        QuickModelChipsRow(models = modelSuggestions, activeModel = model, onChipClick = onModelChange)
    }
}

/** The downloaded on-device models of a role, or a one-tap download when there are none. */
@Composable
internal fun LocalRoleModelSelectorPanel(
    title: String,
    models: List<LocalModelDescriptor>,
    selectedModelId: String?,
    emptyTitle: String,
    emptyDesc: String,
    downloadSuggestionId: String?,
    downloadBtnText: String,
    onSelectModel: (String) -> Unit,
    onQuickDownload: (String) -> Unit,
    onOpenOfflineModels: () -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (models.isEmpty()) {
                Text(emptyTitle, fontWeight = FontWeight.SemiBold)
                Text(emptyDesc, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (downloadSuggestionId != null) {
                        OutlinedButton(onClick = { onQuickDownload(downloadSuggestionId) }) { Text(downloadBtnText) }
                    }
                    TextButton(onClick = onOpenOfflineModels) { Text(tr("模型中心", "Model hub", "模型中心")) }
                }
            } else {
                Text(title, fontWeight = FontWeight.SemiBold)
                models.forEach { descriptor ->
                    FilterChip(
                        selected = descriptor.id == selectedModelId,
                        onClick = { onSelectModel(descriptor.id) },
                        label = { Text(descriptor.displayName) },
                    )
                }
                TextButton(onClick = onOpenOfflineModels) { Text(tr("管理模型", "Manage models", "管理模型")) }
            }
        }
    }
}

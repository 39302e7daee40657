/*
 * Lays out tag chips that describe a local model inside a FlowRow, choosing a different set by
 * slot. ASR models get streaming and hotword capability tags, plus an optional verification
 * warning. Other slots get tags listing the tasks the model takes over and the tasks it backs up
 * offline. Each tag goes through ModelTagChip with a colour that marks the capability.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.elsalin.core.offline.LocalModelDescriptor
import com.elsalin.core.offline.LocalModelSlot
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald

@Composable
internal fun FlowRowScope.ModelTags(model: LocalModelDescriptor, appLang: AppLang) {
    // An ASR model always shows exactly two chips, plus a third when isPendingVerification is
    // true.
    if (model.slot == LocalModelSlot.ASR) {
        val streamText = if (model.supportsTrueStreaming) {
            tr("真逐字流式", "Live Streaming", "真逐字串流")
        } else {
            tr("准流式 · VAD 分句", "Near-Live · VAD", "準串流 · VAD 分句")
        }
        // Emerald highlights true streaming; the VAD-segmented case uses the muted
        // onSurfaceVariant colour.
        ModelTagChip(streamText, if (model.supportsTrueStreaming) TypeFreeEmerald else MaterialTheme.colorScheme.onSurfaceVariant)

        val hotwordText = if (model.supportsNativeHotwords) {
            tr("原生热词偏置", "Native Hotwords", "原生熱詞偏置")
        } else {
            tr("词典后处理纠错", "Dict Post-Fix", "詞典後處理糾錯")
        }
        // Native hotword support gets the primary colour, while dictionary post-correction gets
        // the muted colour.
        ModelTagChip(hotwordText, if (model.supportsNativeHotwords) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)

        if (model.isPendingVerification) {
            ModelTagChip(tr("待真机验证", "Pending Device Test", "待實機驗證"), TypeFreeAmber)
        }
    } else {
        // For non-ASR slots each list shows only when non-empty, so a model with both lists empty
        // renders no chips.
        if (model.primaryTasks.isNotEmpty()) {
            // Short names are joined with " / ". For example, two tasks whose short names are A
            // and B give "Primary: A / B".
            val primaryString = model.primaryTasks.joinToString(" / ") { taskShortName(it, appLang) }
            ModelTagChip(tr("主接管：$primaryString", "Primary: $primaryString", "主接管：$primaryString"), TypeFreeEmerald)
        }
        if (model.fallbackTasks.isNotEmpty()) {
            val fallbackString = model.fallbackTasks.joinToString(" / ") { taskShortName(it, appLang) }
            // Fallback tasks use amber, which sets them apart from the emerald primary chip.
            ModelTagChip(tr("断网兜底：$fallbackString", "Offline Fallback: $fallbackString", "斷網兜底：$fallbackString"), TypeFreeAmber)
        }
    }
}

/*
 * Bundles one history record with the state a text repolish needs, so the UI can start it with a
 * call that takes no arguments. Invoking passes the record, language, scope, busy-id and
 * busy-label states, engine, multimodalPrefixZh, settings, dialog state and context to the
 * repository's text repolish. Unlike the audio retry, no file is involved.
 */
package com.elsalin.ime.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.network.AiPipelineEngine

import kotlinx.coroutines.CoroutineScope

/** 重跑这条历史记录的文字整理。 */
internal class RepolishAction(
    private val record: HistoryRecord,
    private val repository: AppRepository,
    private val appLang: AppLang,
    private val scope: CoroutineScope,
    private val activeBusyRecordId: MutableState<String?>,
    private val activeBusyLabel: MutableState<String?>,
    private val aiEngine: AiPipelineEngine,
    private val multimodalPrefixZh: String,
    private val settings: State<AppSettings>,
    private val repolishDialogState: MutableState<RepolishDialogState?>,
    private val context: Context
) {
    /**
     * Settings is passed as a State rather than a snapshot, so its current value can still be read
     * when the repolish runs.
     */
    operator fun invoke() {
        repository.triggerTextRepolish(
            record = record,
            appLang = appLang,
            scope = scope,
            activeBusyRecordId = activeBusyRecordId,
            activeBusyLabel = activeBusyLabel,
            aiEngine = aiEngine,
            multimodalPrefixZh = multimodalPrefixZh,
            settings = settings,
            repolishDialogState = repolishDialogState,
            context = context
        )
    }
}

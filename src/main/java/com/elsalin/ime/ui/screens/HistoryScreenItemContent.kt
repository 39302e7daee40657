/*
 * Renders one row of the history list by taking the record at the given index and passing it to
 * HistoryTimelineCard together with five click callbacks. Each callback is the bound invoke of a
 * small action object built from the shared repository, AI engine, settings, coroutine scope,
 * context and language. Every row and every action share the same busy and dialog MutableState
 * holders, so when one row starts an operation, all cards see it.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.elsalin.ime.data.AppSettings
import androidx.compose.runtime.remember
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.network.AiPipelineEngine
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles everything a row needs, so the lazy list can call one instance per item through invoke.
 * The items and styles lists are only read here.
 */
internal class HistoryScreenItemContent(
    private val items: List<HistoryRecord>,
    private val styles: List<Any>,
    private val context: Context,
    private val appLang: AppLang,
    private val repository: AppRepository,
    private val coroutineScope: CoroutineScope,
    private val multimodalPrefixZh: String,
    private val settings: State<AppSettings>,
    private val aiEngine: AiPipelineEngine,
    private val activeBusyRecordId: MutableState<String?>,
    private val activeBusyLabel: MutableState<String?>,
    private val repolishDialogState: MutableState<RepolishDialogState?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; an out-of-range index makes the list access throw
        // IndexOutOfBoundsException.
        val record = items[index]
        // busyLabel is filled only for the record whose id matches activeBusyRecordId, while
        // isBusy is true on every card whenever any record is busy. For example, with
        // activeBusyRecordId = "r2", card r2 gets activeBusyLabel's text, card r1 gets null, and
        // both get isBusy = true. Each callback is wrapped in remember, so it is rebuilt only when
        // one of its keys changes by equals.
        HistoryTimelineCard(
            record = record,
            styles = styles,
            activeTranslateTarget = settings.value.activeTranslateTarget,
            busyLabel = if (activeBusyRecordId.value == record.id) activeBusyLabel.value else null,
            isBusy = activeBusyRecordId.value != null,
            onCopyClick = remember(context, record, appLang) { CopyPolishedTextAction(context, record, appLang)::invoke },
            onOpenClick = remember(record, context, appLang) { CopyRawTranscriptAction(record, context, appLang)::invoke },
            onBadClick = remember(
                repository, appLang, coroutineScope, multimodalPrefixZh, settings, aiEngine, context, record,
            ) {
                // The bad-result button is wired to RepolishAction, which receives the shared busy
                // and dialog holders themselves rather than their current values.
                RepolishAction(
                    record = record,
                    repository = repository,
                    appLang = appLang,
                    scope = coroutineScope,
                    activeBusyRecordId = activeBusyRecordId,
                    activeBusyLabel = activeBusyLabel,
                    aiEngine = aiEngine,
                    multimodalPrefixZh = multimodalPrefixZh,
                    settings = settings,
                    repolishDialogState = repolishDialogState,
                    context = context,
                )::invoke
            },
            onRepolishDialogClick = remember(
                repository, settings, appLang, coroutineScope, aiEngine, context, record,
            ) {
                // The repolish dialog callback is wired to AudioRetryAction, not RepolishAction,
                // and gets the same shared busy and dialog holders.
                AudioRetryAction(
                    record = record,
                    repository = repository,
                    settings = settings,
                    appLang = appLang,
                    scope = coroutineScope,
                    aiEngine = aiEngine,
                    activeBusyRecordId = activeBusyRecordId,
                    activeBusyLabel = activeBusyLabel,
                    repolishDialogState = repolishDialogState,
                    context = context,
                )::invoke
            },
            onDeleteClick = remember(repository, record, context, appLang) {
                // Deletion needs only the repository, record, context and language, so its
                // remember keys are limited to those four.
                DeleteRecordAction(repository, record, context, appLang)::invoke
            },
        )
    }
}

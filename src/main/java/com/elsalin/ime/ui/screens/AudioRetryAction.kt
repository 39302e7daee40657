/*
 * Wraps one history record and everything a retry of it needs, so a caller can start the retry by
 * invoking the object with just a WAV file. Invoking hands the record, language, coroutine scope,
 * settings, engine, context, the three mutable UI states and the given file to the repository's
 * audio retry. The class keeps no state of its own.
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

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** 用录音文件重试这条历史记录。 */
internal class AudioRetryAction(
    private val record: HistoryRecord,
    private val repository: AppRepository,
    private val appLang: AppLang,
    private val scope: CoroutineScope,
    private val activeBusyRecordId: MutableState<String?>,
    private val settings: State<AppSettings>,
    private val activeBusyLabel: MutableState<String?>,
    private val aiEngine: AiPipelineEngine,
    private val repolishDialogState: MutableState<RepolishDialogState?>,
    private val context: Context
) {
    /**
     * Each call forwards the same captured MutableState references. Any writes the repository
     * makes to them are therefore seen by whoever holds those states.
     */
    operator fun invoke(wavFile: File) {
        repository.triggerAudioRetry(
            record = record,
            appLang = appLang,
            scope = scope,
            activeBusyRecordId = activeBusyRecordId,
            settings = settings,
            activeBusyLabel = activeBusyLabel,
            aiEngine = aiEngine,
            repolishDialogState = repolishDialogState,
            context = context,
            wavFile = wavFile
        )
    }
}

/*
 * Keeps the app's settings, voice and typing history, and clipboard entries as JSON strings in a
 * key-value store, and exposes each one as a StateFlow that callers observe. Construction runs the
 * property initializers in declaration order: the salt provider and memory repository, then
 * settings (loaded and migrated), then history (pruned by the loaded retention), then daily stats
 * (set from settings and possibly backfilled from history), then clipboard. Settings, history and
 * clipboard changes update the matching flow first and then rewrite the whole stored JSON. Secret
 * fields go through the SecretVault: they are saved there and stripped before settings JSON is
 * written, and merged back in on load. Pure helpers in the companion object do migration, sorting,
 * pruning, diffing and scoring without needing an instance.
 */
package com.elsalin.ime.data

import android.content.Context
import android.content.pm.PackageManager
import android.text.InputType
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.elsalin.ime.TypeFreeApp
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.elsalin.core.offline.OfflineMode
import com.elsalin.core.offline.PendingOfflineRestore
import com.elsalin.ime.data.stats.DailyStatsRecord
import com.elsalin.ime.data.stats.DailyStatsStore
import com.elsalin.ime.data.stats.InMemoryDailyStatsBackend
import com.elsalin.ime.data.stats.InsightsAggregator
import com.elsalin.ime.data.stats.InsightsSnapshot
import com.elsalin.ime.data.stats.PredictionBackupArchive
import com.elsalin.ime.data.stats.SqliteDailyStatsBackend
import com.elsalin.ime.data.stats.StatsTimeRange
import com.elsalin.ime.data.stats.TokenUsageSnapshot
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.LanguageKeyAlignment
import com.elsalin.ime.ime.expression.ExpressionCatalog
import com.elsalin.ime.ime.jev.memory.AnchorSaltProvider
import com.elsalin.ime.ime.jev.memory.AndroidKeystoreSaltProvider
import com.elsalin.ime.ime.jev.memory.ConversationAnchorExtractor
import com.elsalin.ime.ime.jev.memory.InMemoryAnchorSaltProvider
import com.elsalin.ime.ime.jev.memory.InMemoryJevMemoryBackend
import com.elsalin.ime.ime.jev.memory.JevMemoryRepository
import com.elsalin.ime.ime.jev.memory.SqliteJevMemoryBackend
import com.elsalin.ime.ime.predict.PredictionStore
import com.elsalin.ime.network.AiPipelineEngine
import com.elsalin.ime.network.AiPipelineTextTransform
import com.elsalin.ime.network.EndpointResolver
import com.elsalin.ime.ui.screens.RepolishDialogState
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A null context makes every storage backend built here use its in-memory form, and makes app-name
 * lookup fall back to the last segment of the package name. The secondary constructor below
 * supplies SharedPreferences and a vault from a real context.
 */
class AppRepository(
    private val appContext: Context?,
    internal val publicStore: KeyValueStore,
    internal val secretVault: SecretVault
) {
    companion object {
        /**
         * Keys in publicStore. The settings, history and clipboard values are each a whole JSON
         * document, rewritten in full on every change rather than patched.
         */
        const val KEY_SETTINGS = "settings_v1"
        const val KEY_HISTORY = "history_v1"
        const val KEY_CLIPBOARD = "clipboard_v1"
        /** 本地日统计是否已做过一次性的历史回填 */
        const val KEY_DAILY_STATS_BACKFILLED = "daily_stats_backfilled_v1"
        /**
         * Stored as a decimal string and read back with toLongOrNull, so a malformed value counts
         * as absent and gets rewritten.
         */
        const val KEY_FIRST_INSTALL_EPOCH_MS = "first_install_epoch_ms_v1"
        const val PUBLIC_PREFS_NAME = "typefree_ime_prefs"
        /**
         * Records that liveWriteToEditor has already been forced on once. A fresh install sets it
         * immediately, so the forced value is applied only to settings that were stored before the
         * flag existed.
         */
        private const val KEY_MIGRATED_V30_LIVE_WRITE_DEFAULT = "migrated_v30_live_write_default"
        /**
         * Only unpinned clipboard entries are capped by this count; pinned ones are never trimmed
         * by upsertClipboardList.
         */
        private const val MAX_CLIPBOARD_UNPINNED = 200
        /**
         * Each clip is cut to this many characters after trimming, both on upsert and on import.
         */
        private const val MAX_CLIP_CHARS = 4000
        /**
         * History keeps at most this many newest records after each add or import.
         */
        private const val MAX_HISTORY_ITEMS = 200
        /**
         * Matches strings made only of whitespace, ASCII punctuation and the listed full-width
         * marks, such as "，" or " - ". A learned replacement is rejected when either side matches,
         * because that side carries no word content.
         */
        private val PUNCT_OR_SPACE_ONLY = Regex("^[\\s\\p{Punct}，。？！、：；“”‘’（）【】《》…—\\-]+$")

        /**
         * 结构重排迁移标记：
         * - true 表示当前已处于新结构（4 行 + lift 高度语义）
         * - false 时才会参与 stretch -> lift 的一次性迁移
         */
        const val KEY_MIGRATED_V340_COMPACT_4ROW_AND_LIFT = "mig_v340_compact_4row_and_lift"

        /** 小鹤输入方案迁移标记。 */
        const val KEY_MIGRATED_V360_XIAOHE_SCHEME = "mig_v360_xiaohe_scheme"

        /**
         * 将旧 stretch 等级映射到新 lift 等级（0..4）。
         * 非 STRETCH 模式时只对旧 lift 等级做 clamp。
         */
        fun migrateStretchLevelToLiftLevel(
            oldMode: KeyboardHeightMode,
            oldHeightLevel: Int,
            oldLiftLevel: Int
        ): Int {
            // Stretch levels map as follows: 0 or below goes to 0, 1 goes to 2, and 2 or more goes
            // to 3. A stretch profile therefore never reaches lift level 4; for example, a stretch
            // level of -2 becomes 0.
            if (oldMode == KeyboardHeightMode.STRETCH) {
                val stretchLevel = oldHeightLevel
                return when {
                    stretchLevel <= 0 -> 0
                    stretchLevel == 1 -> 2
                    else -> 3
                }
            }
            // In any other mode the old height level is ignored and the lift level is only
            // clamped; for example, 7 becomes 4 and -1 becomes 0.
            return oldLiftLevel.coerceIn(0, 4)
        }

        fun migrateSettingsToV340CompactLift(
            oldSettings: AppSettings,
            alreadyMigrated: Boolean
        ): AppSettings {
            // The flag short-circuits, so repeat calls keep the user's current number-row and lift
            // choices.
            if (alreadyMigrated) return oldSettings
            val migratedLiftLevel = migrateStretchLevelToLiftLevel(
                oldMode = oldSettings.keyboardHeightMode,
                oldHeightLevel = oldSettings.keyboardHeightLevel,
                oldLiftLevel = oldSettings.keyboardLiftLevel
            )
            // Migration always hides the number row and switches to LIFT. The lift level comes
            // from the mapping above, and every other field carries over through copy.
            return oldSettings.copy(
                qwertyShowNumberRow = false,
                keyboardHeightMode = KeyboardHeightMode.LIFT,
                keyboardLiftLevel = migratedLiftLevel
            )
        }

        /**
         * 底部抬升（dp）的迁移：
         * - [rawBottomLiftDp] 为负（旧 JSON 中缺该字段）时：仅当高度模式为 [KeyboardHeightMode.LIFT] 时按每档 8dp 迁移，
         *   其余模式一律为 0；
         * - 否则只 clamp 到 0..56。
         */
        fun resolveMigratedBottomLiftDp(
            rawBottomLiftDp: Int,
            heightMode: KeyboardHeightMode,
            liftLevel: Int
        ): Int {
            // A stored value of zero or more wins over the lift level and is only clamped; for
            // example, 70 becomes 56 and 12 stays 12.
            if (rawBottomLiftDp >= 0) return rawBottomLiftDp.coerceIn(0, 56)
            // A negative value marks a missing field. LIFT mode at level 3 yields 3 * 8 = 24dp,
            // while any non-LIFT mode yields 0 whatever its level.
            val lvl = if (heightMode == KeyboardHeightMode.LIFT) liftLevel.coerceIn(0, 4) else 0
            return (lvl * 8).coerceIn(0, 56)
        }

        fun migrateSettingsToV391DecoupledLift(oldSettings: AppSettings): AppSettings {
            val migrated = resolveMigratedBottomLiftDp(
                oldSettings.keyboardBottomLiftDp,
                oldSettings.keyboardHeightMode,
                oldSettings.keyboardLiftLevel
            )
            // When the stored value is already the resolved one, the original instance is returned
            // and no copy is made.
            if (oldSettings.keyboardBottomLiftDp == migrated) return oldSettings
            return oldSettings.copy(keyboardBottomLiftDp = migrated)
        }

        internal fun resolveUpgradedInputScheme(
            rawInputScheme: InputScheme,
            isXiaoheFlavor: Boolean,
            alreadyMigratedXiaoheScheme: Boolean
        ): InputScheme {
            // FLYPY_TABLE is forced only for the Xiaohe flavor, and only before its migration flag
            // is set. A user's RIME_CUSTOM scheme is never overridden, and in every other
            // combination the given scheme passes through.
            return if (isXiaoheFlavor &&
                !alreadyMigratedXiaoheScheme &&
                rawInputScheme != InputScheme.RIME_CUSTOM
            ) {
                InputScheme.FLYPY_TABLE
            } else {
                rawInputScheme
            }
        }

        fun resolveFirstRunSettings(
            firstInstallEpochMs: Long,
            systemLocale: Locale = Locale.getDefault()
        ): AppSettings {
            // Only the language code is tested, so any "zh" locale gets the plain AppSettings
            // defaults. Any other language starts with flypy off and the QWERTY keyboard in
            // non-Chinese mode.
            val isZh = systemLocale.language.lowercase(Locale.ROOT).startsWith("zh")
            return if (isZh) {
                AppSettings(firstInstallEpochMs = firstInstallEpochMs)
            } else {
                AppSettings(
                    flypyEnabled = false,
                    lastQwertyIsChinese = false,
                    firstInstallEpochMs = firstInstallEpochMs
                )
            }
        }

        /** 置顶优先，其次按时间倒序。 */
        fun sortClipboardEntries(entries: List<ClipboardEntry>): List<ClipboardEntry> {
            // Pinned entries sort before unpinned ones because true ranks above false under
            // descending order. Within each group, the newest timestamp comes first.
            return entries.sortedWith(
                compareByDescending<ClipboardEntry> { it.isPinned }.thenByDescending { it.timestamp }
            )
        }

        /** 插入或刷新一条剪贴板文本；置顶项全部保留，非置顶项最多保留 [maxUnpinned] 条。 */
        fun upsertClipboardList(
            existing: List<ClipboardEntry>,
            rawText: String,
            forcePinned: Boolean = false,
            nowMs: Long = System.currentTimeMillis(),
            maxUnpinned: Int = MAX_CLIPBOARD_UNPINNED
        ): Pair<List<ClipboardEntry>, ClipboardEntry?> {
            // Whitespace-only input changes nothing and returns a null entry. recordClipboardText
            // uses that null as its signal to skip persisting.
            val trimmed = rawText.trim()
            if (trimmed.isEmpty()) return existing to null
            // Truncation happens before the duplicate check, so two long clips that share their
            // first MAX_CLIP_CHARS characters collapse into one entry.
            val text = if (trimmed.length > MAX_CLIP_CHARS) trimmed.take(MAX_CLIP_CHARS) else trimmed
            val found = existing.firstOrNull { it.text == text }
            val entry = if (found != null) {
                // A repeated text keeps its id and pinned state and takes the new timestamp.
                // forcePinned can add a pin here but never removes one.
                found.copy(timestamp = nowMs, isPinned = found.isPinned || forcePinned)
            } else {
                ClipboardEntry(text = text, timestamp = nowMs, isPinned = forcePinned)
            }
            // The old copy is removed before the refreshed one is prepended, which keeps each text
            // unique in the list.
            val others = existing.filter { it.text != text }
            val combined = listOf(entry) + others
            // Pinned entries are all kept. Unpinned ones are cut to maxUnpinned (at least 1),
            // dropping the oldest; for example, 3 pinned plus 201 unpinned returns 3 + 200
            // entries.
            val pinned = combined.filter { it.isPinned }.sortedByDescending { it.timestamp }
            val unpinned = combined.filter { !it.isPinned }
                .sortedByDescending { it.timestamp }
                .take(maxUnpinned.coerceAtLeast(1))
            return (pinned + unpinned) to entry
        }

        fun pruneHistoryByRetention(
            records: List<HistoryRecord>,
            retention: HistoryRetention,
            nowMs: Long = System.currentTimeMillis()
        ): List<HistoryRecord> {
            // NEVER empties the list and FOREVER returns it untouched. Any other retention keeps
            // records at or after the cutoff, and a null maxAgeMs keeps everything.
            return when (retention) {
                HistoryRetention.NEVER -> emptyList()
                HistoryRetention.FOREVER -> records
                else -> {
                    val maxAgeMs = retention.maxAgeMs ?: return records
                    // Example: with nowMs 10_000 and maxAgeMs 3_000 the cutoff is 7_000, so a
                    // record at 7_000 stays and one at 6_999 is dropped.
                    val cutoff = nowMs - maxAgeMs
                    records.filter { it.timestamp >= cutoff }
                }
            }
        }

        /**
         * 对比 before / after，取首尾公共部分之间的替换段，并向两侧扩展到 ASCII 字母数字的词边界。
         * 替换段过长、含换行或任一端为纯标点/空白时放弃。
         */
        fun extractAutoLearnedReplacement(
            beforeText: String,
            afterText: String
        ): Pair<String, String>? {
            // Both texts are trimmed first, so edits that only add or remove outer whitespace
            // never produce a pair.
            val beforeTrim = beforeText.trim()
            val afterTrim = afterText.trim()
            if (beforeTrim.isEmpty() || afterTrim.isEmpty() || beforeTrim == afterTrim) return null

            // start ends at the first differing index, or at the shorter length when one text is a
            // prefix of the other.
            val minLength = minOf(beforeTrim.length, afterTrim.length)
            var start = 0
            while (start < minLength && beforeTrim[start] == afterTrim[start]) {
                start++
            }
            // Walks back from both ends while characters match, never crossing start, so the
            // shared prefix and shared suffix cannot overlap.
            var wrongEnd = beforeTrim.length
            var correctEnd = afterTrim.length
            while (wrongEnd > start && correctEnd > start && beforeTrim[wrongEnd - 1] == afterTrim[correctEnd - 1]) {
                wrongEnd--
                correctEnd--
            }

            // Moves start left over ASCII letters and digits in the before text, so an edit inside
            // an English word covers the whole word. Non-ASCII characters stop the expansion, so
            // edits in CJK text keep their minimal differing span.
            while (start > 0 && beforeTrim[start - 1].isLetterOrDigit() && beforeTrim[start - 1].code < 128) {
                start--
            }
            // Both end indices advance together while either text still has an ASCII letter or
            // digit at its end position. This keeps the two spans aligned even when only one side
            // is still inside a word.
            while (wrongEnd < beforeTrim.length && correctEnd < afterTrim.length &&
                (beforeTrim[wrongEnd].isLetterOrDigit() && beforeTrim[wrongEnd].code < 128 ||
                    afterTrim[correctEnd].isLetterOrDigit() && afterTrim[correctEnd].code < 128)
            ) {
                wrongEnd = (wrongEnd + 1).coerceAtMost(beforeTrim.length)
                correctEnd = (correctEnd + 1).coerceAtMost(afterTrim.length)
            }

            val wrongPart = beforeTrim.substring(start, wrongEnd).trim()
            val correctPart = afterTrim.substring(start, correctEnd).trim()

            if (wrongPart.isEmpty() || correctPart.isEmpty() || wrongPart == correctPart) return null
            // A pair is kept only if the correction is 2 to 24 characters, the wrong text is at
            // most 28, neither side contains a line break, and both sides have word content.
            // Otherwise the result is null and learnCorrectionFromDiff changes nothing.
            if (correctPart.length in 2..24 && wrongPart.length <= 28 &&
                !correctPart.contains('\n') && !wrongPart.contains('\n') &&
                // 一端纯标点/空格时不学习
                !PUNCT_OR_SPACE_ONLY.matches(correctPart) && !PUNCT_OR_SPACE_ONLY.matches(wrongPart)
            ) {
                return wrongPart to correctPart
            }
            return null
        }

        /**
         * Builds display figures from history and settings alone. Speed, keystrokes, energy and
         * app shares all come from fixed formulas and clamps, not from any recorded measurement.
         */
        fun computeUsageStats(settings: AppSettings, history: List<HistoryRecord>): UsageStatsSummary {
            val totalSessions = history.size
            val totalCharacters = history.sumOf { it.polishedText.length }
            val totalDurationMs = history.sumOf { it.durationMs }
            // A negative duration total is treated as zero, which sends the speed calculation to
            // the 220 fallback below.
            val totalSeconds = totalDurationMs.coerceAtLeast(0L) / 1000.0
            // Example: 540 characters over 120 seconds gives 540 / 1.8 / 2 = 150. Results are
            // clamped to 135..280, and under 3 seconds or with no characters the fixed 220 is
            // used.
            val estimatedSpeed = if (totalSeconds >= 3.0 && totalCharacters > 0) {
                (totalCharacters / 1.8 / (totalSeconds / 60.0)).roundToInt().coerceIn(135, 280)
            } else {
                220
            }
            // Example: 4200 characters give 4200 / 42 * 0.72 = 72. Any non-empty history reports
            // at least 1, even when the rounded value is 0.
            val estimatedKeystrokes = (totalCharacters / 42.0 * 0.72).roundToInt()
                .coerceAtLeast(if (totalSessions > 0) 1 else 0)
            val enabledDictionaryCount = settings.dictionary.count { it.enabled }
            val dictionaryScore = (enabledDictionaryCount * 8).coerceAtMost(35)
            val toneScore = if (settings.appAwareToneEnabled) 25 else 8
            // Because this when is an expression with no else branch, it must cover every
            // PipelineMode. Each mode scores 25 when its own config has an API key and 10 when the
            // key is blank.
            val pipelineScore = when (settings.pipelineMode) {
                PipelineMode.DUAL_STAGE -> if (settings.sttConfig.apiKey.isBlank()) 10 else 25
                PipelineMode.MULTIMODAL_DIRECT -> if (settings.multimodalConfig.apiKey.isBlank()) 10 else 25
            }
            // Energy sums four parts: dictionary (8 per enabled entry, at most 35), tone (25 or
            // 8), pipeline (25 or 10), and 3 per session up to 15. Example: 2 entries, tone on, a
            // key set and 10 sessions give 16 + 25 + 25 + 15 = 81; the total is then clamped to
            // 18..100.
            val energy = (dictionaryScore + toneScore + pipelineScore + (totalSessions * 3).coerceAtMost(15))
                .coerceIn(18, 100)
            // Style counts match on substrings of each record's style name. Each count raises its
            // category by 0.08 from a fixed base, capped at 1.0; for example, 3 chat records give
            // 0.55 + 0.24 = 0.79.
            val chatCount = history.count { it.styleName.contains("聊天") }
            val workCount = history.count { it.styleName.contains("职场") }
            val formalCount = history.count { it.styleName.contains("正式") }
            val topAppUsages = linkedMapOf(
                "即时社交 (微信 / Telegram)" to (0.55f + chatCount * 0.08f).coerceAtMost(1.0f),
                "职场协作 (飞书 / 钉钉 / Slack)" to (0.5f + workCount * 0.08f).coerceAtMost(1.0f),
                "邮件与文档 (Gmail / Notion)" to (0.48f + formalCount * 0.08f).coerceAtMost(1.0f),
                "AI 助手与编程 (ChatGPT / Claude)" to (settings.dictionary.size * 0.05f + 0.62f).coerceAtMost(1.0f)
            )
            return UsageStatsSummary(
                totalSessions,
                totalCharacters,
                estimatedSpeed,
                estimatedKeystrokes,
                energy,
                topAppUsages
            )
        }
    }

    /**
     * Pretty printing applies to every JSON value this class writes: settings, history and
     * clipboard.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * JEV Memory 的盐提供者：有 Context 时使用 Android Keystore，否则使用内存实现。
     * 仓储与锚点提取器共用同一个盐提供者。
     */
    internal val jevMemorySaltProvider: AnchorSaltProvider =
        if (appContext != null) AndroidKeystoreSaltProvider(appContext, secretVault) else InMemoryAnchorSaltProvider()

    /**
     * Declared before _settings, so the memory backend and its salt are ready before any settings
     * load. The extractor below shares the same provider instance.
     */
    val jevMemoryRepository: JevMemoryRepository = JevMemoryRepository(
        backend = if (appContext != null) SqliteJevMemoryBackend(appContext) else InMemoryJevMemoryBackend(),
        saltProvider = jevMemorySaltProvider
    ).also {
        // 有 Context 时异步预热后端
        if (appContext != null) {
            it.warmUpAsync()
        }
    }
    val jevAnchorExtractor: ConversationAnchorExtractor = ConversationAnchorExtractor(jevMemorySaltProvider)

    /**
     * Declaration order matters here. _history and dailyStatsStore read _settings.value, and
     * loadSettingsInternal needs gson and secretVault, which are already set by this point.
     */
    private val _settings = MutableStateFlow(loadSettingsInternal())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    /**
     * History is pruned by the loaded retention at startup. The pruned list stays in memory only
     * until the next history write stores it.
     */
    private val _history = MutableStateFlow(
        pruneHistoryByRetention(loadHistoryInternal(), _settings.value.historyRetention)
    )
    val history: StateFlow<List<HistoryRecord>> = _history.asStateFlow()

    /**
     * The store's enabled and incognito flags match settings from the start; updateSettings keeps
     * them in sync afterwards.
     */
    val dailyStatsStore: DailyStatsStore = DailyStatsStore(
        if (appContext != null) SqliteDailyStatsBackend(appContext) else InMemoryDailyStatsBackend()
    ).also {
        it.isStatsEnabled = _settings.value.inputStatsEnabled
        it.isIncognitoMode = _settings.value.manualIncognitoMode
        val prefs = publicStore
        // Backfill runs at most once. The flag is set only after a backfill from non-empty
        // history, so an install with no history checks again on each start until history exists.
        // resetDailyStats and the stats import also set the flag.
        if (!prefs.getBoolean(KEY_DAILY_STATS_BACKFILLED, false)) {
            if (_history.value.isNotEmpty()) {
                it.backfillFromHistoryIfEmpty(_history.value)
                prefs.putBoolean(KEY_DAILY_STATS_BACKFILLED, true)
            }
        }
    }

    /**
     * A getter rather than a stored property, so it always returns the store's current revision
     * flow.
     */
    val dailyStatsRevision: StateFlow<Int> get() = dailyStatsStore.revision

    /**
     * Serves prediction summaries when there is no context. It is also the fallback when the
     * on-disk store's export or import returns null.
     */
    internal val fallbackPredictionStore: PredictionStore = PredictionStore.inMemory()

    /**
     * Loaded entries are cleaned and sorted, so the flow starts in the same order that
     * saveClipboardList maintains.
     */
    private val _clipboardItems = MutableStateFlow(loadClipboardInternal())
    val clipboardItems: StateFlow<List<ClipboardEntry>> = _clipboardItems.asStateFlow()

    private val _isImeWindowVisible = MutableStateFlow(false)
    val isImeWindowVisible: StateFlow<Boolean> = _isImeWindowVisible.asStateFlow()

    fun setImeWindowVisible(visible: Boolean) {
        // Only the in-memory flag changes; nothing is persisted.
        _isImeWindowVisible.value = visible
    }

    /**
     * The usual entry point. Public values go to a private SharedPreferences file named
     * PUBLIC_PREFS_NAME, and secrets go to a vault built from the same context.
     */
    constructor(appContext: Context) : this(
        appContext = appContext,
        publicStore = SharedPreferencesKeyValueStore(
            appContext.getSharedPreferences(PUBLIC_PREFS_NAME, Context.MODE_PRIVATE)
        ),
        secretVault = SecretVault.fromContext(appContext)
    )

    /**
     * Returns settings with every field defaulted, migrated and hydrated with secrets. First run
     * builds defaults from the locale. Any exception during parse or migration falls back to
     * hydrated defaults without rewriting storage.
     */
    private fun loadSettingsInternal(): AppSettings {
        val raw = publicStore.getString(KEY_SETTINGS, null)
        val now = System.currentTimeMillis()
        // The package manager's install time is used only if it lies between a fixed lower bound
        // and now. Lookup failures yield null rather than an exception.
        val installFromPm: Long? = appContext?.let { ctx ->
            runCatching {
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).firstInstallTime
            }.getOrNull()?.takeIf { it in 1_500_000_000_000L..now }
        }
        val storedFirstInstall = publicStore.getString(KEY_FIRST_INSTALL_EPOCH_MS, null)?.toLongOrNull()
            ?.takeIf { it in 1_500_000_000_000L..now }
        // 取已存首装时间与系统安装时间中较早的合理值
        var firstInstallEpochMs = when {
            storedFirstInstall != null && installFromPm != null -> minOf(storedFirstInstall, installFromPm)
            storedFirstInstall != null -> storedFirstInstall
            installFromPm != null -> installFromPm
            else -> now
        }
        // The key is written when nothing valid was stored or when an earlier time was found, so
        // the stored value only ever moves backward. For example, stored T and a package time of T
        // - 1000 rewrites the key to T - 1000.
        if (storedFirstInstall == null || firstInstallEpochMs < storedFirstInstall) {
            publicStore.putString(KEY_FIRST_INSTALL_EPOCH_MS, firstInstallEpochMs.toString())
        }
        if (raw == null) {
            // 首次启动：标记旧新结构已就绪，避免后续把新配置误迁移一次。
            publicStore.putBoolean(KEY_MIGRATED_V340_COMPACT_4ROW_AND_LIFT, true)
            publicStore.putBoolean(KEY_MIGRATED_V30_LIVE_WRITE_DEFAULT, true)
            // The locale is the first entry of the context configuration's locale list, falling
            // back to the JVM default. Without a context, plain AppSettings defaults are used and
            // no locale check is made.
            val first = appContext?.let { ctx ->
                val configuredLocale = ctx.resources
                    ?.configuration
                    ?.locales
                    ?.let { locales ->
                        if (locales.isEmpty) null else locales[0]
                    }
                    ?: Locale.getDefault()
                resolveFirstRunSettings(
                    firstInstallEpochMs = firstInstallEpochMs,
                    systemLocale = configuredLocale
                )
            } ?: AppSettings(firstInstallEpochMs = firstInstallEpochMs)
            // Secrets are merged in even on first run, so credentials already held in the vault
            // show up in the settings flow.
            return secretVault.hydrateSettingsWithSecrets(first)
        }
        try {
            // A JSON null literal parses to null and becomes defaults. The code below checks
            // raw.contains to tell a missing key from a stored value, and null-coalesces fields
            // that may come back null.
            val tempSettings: AppSettings = gson.fromJson(raw, AppSettings::class.java) ?: AppSettings()
            // Blank translation targets are dropped, and an empty result falls back to the preset
            // list. safeActiveTarget then takes the first target whenever the stored active one is
            // blank.
            val safeTargets = (tempSettings.translationTargets ?: emptyList())
                .filter { it.isNotBlank() }
                .ifEmpty { DefaultPresets.defaultTranslationTargets() }
            val safeActiveTarget = tempSettings.activeTranslateTarget
                ?.takeIf { it.isNotBlank() }
                ?: safeTargets.first()
            // Each entry gets an id if blank, non-null text fields, a MANUAL source if none, and a
            // creation time if not positive. A null dictionary becomes the presets, but a stored
            // empty list stays empty.
            val safeDictionary = (tempSettings.dictionary ?: DefaultPresets.defaultDictionary()).map { entry ->
                entry.copy(
                    id = entry.id.ifBlank { UUID.randomUUID().toString() },
                    term = entry.term,
                    wrongVariants = entry.wrongVariants ?: "",
                    note = entry.note ?: "",
                    enabled = entry.enabled,
                    source = entry.source ?: DictionarySource.MANUAL,
                    createdAt = if (entry.createdAt <= 0L) System.currentTimeMillis() else entry.createdAt
                )
            }

            // Presence is judged by a substring search for the quoted key anywhere in the raw
            // JSON. When the key is absent, the default written in the else branch applies instead
            // of whatever the parsed object holds; the same pattern repeats for most fields below.
            val migratedFlypyEnabled = if (raw.contains("\"flypyEnabled\"")) {
                tempSettings.flypyEnabled
            } else {
                true
            }

            val migratedFlypyCommaPeriodQuickSelect = if (raw.contains("\"flypyCommaPeriodQuickSelect\"")) {
                tempSettings.flypyCommaPeriodQuickSelect
            } else {
                true
            }
            val migratedRememberLastKeyboardMode = if (raw.contains("\"rememberLastKeyboardMode\"")) {
                tempSettings.rememberLastKeyboardMode
            } else {
                true
            }
            val migratedLastKeyboardTab = (tempSettings.lastKeyboardTab ?: "")
                .trim()
                .ifEmpty { "VOICE" }
            // When lastQwertyIsChinese is absent, it follows the flypy setting resolved above, so
            // the two start out consistent.
            val migratedLastQwertyIsChinese = if (raw.contains("\"lastQwertyIsChinese\"")) {
                tempSettings.lastQwertyIsChinese
            } else {
                migratedFlypyEnabled
            }
            // False marks settings stored before the compact four-row and lift layout. It drives
            // the number-row, height-mode and lift-level migration below, and forces the rewrite
            // at the end.
            val migratedV340 = publicStore.getBoolean(KEY_MIGRATED_V340_COMPACT_4ROW_AND_LIFT, false)
            val migratedBackspaceSwipeUpClearEnabled = if (raw.contains("\"backspaceSwipeUpClearEnabled\"")) {
                tempSettings.backspaceSwipeUpClearEnabled
            } else {
                // 缺键时默认关闭（用户可去设置勾上）。
                false
            }
            val qwertyShowNumberRowRaw = if (raw.contains("\"qwertyShowNumberRow\"")) {
                tempSettings.qwertyShowNumberRow
            } else {
                // 缺键时默认隐藏数字行
                false
            }
            // Unmigrated settings always lose the number row, matching
            // migrateSettingsToV340CompactLift.
            val migratedQwertyShowNumberRow = if (!migratedV340) false else qwertyShowNumberRowRaw
            val migratedQwertyKeyPopupPreview = if (raw.contains("\"qwertyKeyPopupPreview\"")) {
                tempSettings.qwertyKeyPopupPreview
            } else {
                true
            }
            val migratedClipboardEnabled = if (raw.contains("\"clipboardEnabled\"")) {
                tempSettings.clipboardEnabled
            } else {
                true
            }
            val migratedClipboardQuickPasteSuggestion = if (raw.contains("\"clipboardQuickPasteSuggestion\"")) {
                tempSettings.clipboardQuickPasteSuggestion
            } else {
                true
            }
            val migratedPauseMediaWhileRecording = if (raw.contains("\"pauseMediaWhileRecording\"")) {
                tempSettings.pauseMediaWhileRecording
            } else {
                true
            }
            val migratedWhisperModeEnabled = if (raw.contains("\"whisperModeEnabled\"")) {
                tempSettings.whisperModeEnabled
            } else {
                // 缺键时默认关闭。
                false
            }
            val migratedEqualEqualAskAiEnabled = if (raw.contains("\"equalEqualAskAiEnabled\"")) {
                tempSettings.equalEqualAskAiEnabled
            } else {
                // 缺键时默认开启。
                true
            }
            // 缺键时为 0（不缩放、系统默认）。
            val migratedKeyboardHeightLevel = if (raw.contains("\"keyboardHeightLevel\"")) {
                // Height level is clamped to -2..2, and a missing key means 0.
                tempSettings.keyboardHeightLevel.coerceIn(-2, 2)
            } else {
                0
            }
            // 新字段缺失迁移（历史 stretch 参数 -> 新 lift 字段）。
            val migratedKeyboardHeightModeRaw = if (raw.contains("\"keyboardHeightMode\"")) {
                tempSettings.keyboardHeightMode ?: KeyboardHeightMode.LIFT
            } else {
                // With no stored mode, unmigrated settings are treated as STRETCH so their height
                // level can be translated; migrated ones default to LIFT.
                if (!migratedV340) KeyboardHeightMode.STRETCH else KeyboardHeightMode.LIFT
            }
            val migratedKeyboardLiftLevelRaw = if (raw.contains("\"keyboardLiftLevel\"")) {
                tempSettings.keyboardLiftLevel.coerceIn(0, 4)
            } else {
                0
            }
            // After this step, every unmigrated profile ends up in LIFT mode. For example, an old
            // profile with no mode key and height level 1 becomes LIFT with lift level 2.
            val migratedKeyboardHeightMode = if (!migratedV340) KeyboardHeightMode.LIFT else migratedKeyboardHeightModeRaw
            val migratedKeyboardLiftLevel = if (!migratedV340) {
                migrateStretchLevelToLiftLevel(
                    oldMode = migratedKeyboardHeightModeRaw,
                    oldHeightLevel = migratedKeyboardHeightLevel,
                    oldLiftLevel = migratedKeyboardLiftLevelRaw
                )
            } else {
                migratedKeyboardLiftLevelRaw
            }
            // 缺 keyboardBottomLiftDp 时保持 -1，由 [resolveMigratedBottomLiftDp] 按 lift 档位迁移。
            val migratedKeyboardBottomLiftDpRaw = if (raw.contains("\"keyboardBottomLiftDp\"")) {
                tempSettings.keyboardBottomLiftDp
            } else {
                -1
            }
            // Uses the final mode and lift level, so a missing bottom lift in the example above
            // becomes 2 * 8 = 16dp.
            val migratedKeyboardBottomLiftDp = resolveMigratedBottomLiftDp(
                rawBottomLiftDp = migratedKeyboardBottomLiftDpRaw,
                heightMode = migratedKeyboardHeightMode,
                liftLevel = migratedKeyboardLiftLevel
            )
            // 缺键时用 STANDARD。
            val migratedCandidateFontScale = if (raw.contains("\"candidateFontScale\"")) {
                tempSettings.candidateFontScale ?: CandidateFontScale.STANDARD
            } else {
                CandidateFontScale.STANDARD
            }
            // 缺键时为 OFF。
            val migratedOneHandedMode = if (raw.contains("\"oneHandedMode\"")) {
                tempSettings.oneHandedMode ?: OneHandedMode.OFF
            } else {
                OneHandedMode.OFF
            }
            val migratedT9LeftHandedMirror = if (raw.contains("\"t9LeftHandedMirror\"")) {
                tempSettings.t9LeftHandedMirror
            } else {
                false
            }
            val migratedSpaceLongPressAction = if (raw.contains("\"spaceLongPressAction\"")) {
                tempSettings.spaceLongPressAction ?: SpaceLongPressAction.VOICE_HOLD
            } else {
                SpaceLongPressAction.VOICE_HOLD
            }
            // 显式关闭 hapticFeedback 时为 OFF；
            // 无 hapticPreset 键（或其值为空）时按 hapticFeedback 开关映射 —— true → SYSTEM，false → OFF。
            val migratedHapticPreset = when {
                raw.contains("\"hapticFeedback\"") && !tempSettings.hapticFeedback -> HapticPreset.OFF
                raw.contains("\"hapticPreset\"") ->
                    tempSettings.hapticPreset ?: if (tempSettings.hapticFeedback) HapticPreset.SYSTEM else HapticPreset.OFF
                tempSettings.hapticFeedback -> HapticPreset.SYSTEM
                else -> HapticPreset.OFF
            }
            // 缺键时默认 38。
            val migratedHapticStrength = if (raw.contains("\"hapticStrength\"")) {
                // Strength is clamped to 10..100, and a missing key gives 38.
                tempSettings.hapticStrength.coerceIn(10, 100)
            } else {
                38
            }
            val migratedKeySoundVolume = if (raw.contains("\"keySoundVolume\"")) {
                tempSettings.keySoundVolume.coerceIn(0, 100)
            } else {
                // 缺键时默认 50。
                50
            }
            // Blank emojis are dropped, duplicates keep their first occurrence, and only the first
            // 24 remain.
            val migratedRecentEmojis = if (raw.contains("\"recentEmojis\"")) {
                (tempSettings.recentEmojis ?: emptyList())
                    .filter { it.isNotBlank() }
                    .distinct()
                    .take(24)
            } else {
                emptyList()
            }
            val migratedEmojiSkinTonePrefs = if (raw.contains("\"emojiSkinTonePrefs\"")) {
                (tempSettings.emojiSkinTonePrefs ?: emptyMap()).filterKeys { it.isNotBlank() }
                    .filterValues { it.isNotBlank() }
            } else {
                emptyMap()
            }
            val liveWriteDefaultMigrated = publicStore.getBoolean(
                KEY_MIGRATED_V30_LIVE_WRITE_DEFAULT,
                false
            )
            // The first load after the live-write flag was introduced forces liveWriteToEditor on
            // and records the flag. From then on the stored value is honored, with true when the
            // key is absent.
            val migratedLiveWriteToEditor = when {
                !liveWriteDefaultMigrated -> {
                    publicStore.putBoolean(KEY_MIGRATED_V30_LIVE_WRITE_DEFAULT, true)
                    true
                }
                raw.contains("\"liveWriteToEditor\"") -> tempSettings.liveWriteToEditor
                else -> true
            }
            // 有键但值为空时用 RIME_PINYIN；缺键时用 FLYPY_TABLE。
            val migratedInputScheme0 =
                if (raw.contains("\"inputScheme\"")) tempSettings.inputScheme ?: InputScheme.RIME_PINYIN
                else InputScheme.FLYPY_TABLE
            // With the flavor flag false and the migration marked done, this call returns the
            // scheme unchanged.
            val migratedInputScheme = resolveUpgradedInputScheme(
                rawInputScheme = migratedInputScheme0,
                isXiaoheFlavor = false,
                alreadyMigratedXiaoheScheme = true
            )
            // 固定候选顺序开关；缺键时保留 null。
            val migratedFixedCandidateOrder: Boolean? = if (raw.contains("\"fixedCandidateOrder\"")) {
                tempSettings.fixedCandidateOrder
            } else null
            val migratedDoublePinyinLayout = tempSettings.doublePinyinLayout ?: DoublePinyinLayout.FLYPY
            val migratedEnglishPrefixVetoEnabled = if (raw.contains("\"englishPrefixVetoEnabled\"")) {
                tempSettings.englishPrefixVetoEnabled
            } else {
                // 缺键时默认关闭。
                false
            }
            val migratedCodetableAutoEncodeEnabled = if (raw.contains("\"codetableAutoEncodeEnabled\"")) {
                tempSettings.codetableAutoEncodeEnabled
            } else {
                false
            }
            val migratedCodetableFiveKeyBottomRow = if (raw.contains("\"codetableFiveKeyBottomRow\"")) {
                tempSettings.codetableFiveKeyBottomRow
            } else {
                false
            }
            val migratedXiaoheDirectCommandsEnabled = if (raw.contains("\"xiaoheDirectCommandsEnabled\"")) {
                tempSettings.xiaoheDirectCommandsEnabled
            } else {
                true
            }
            val migratedXiaoheReverseSplitEnabled = if (raw.contains("\"xiaoheReverseSplitEnabled\"")) {
                tempSettings.xiaoheReverseSplitEnabled
            } else {
                true
            }
            val migratedXiaoheNaturalContinuationEnabled =
                if (raw.contains("\"xiaoheNaturalContinuationEnabled\"")) {
                    tempSettings.xiaoheNaturalContinuationEnabled
                } else {
                    true
                }
            val migratedXiaoheNaturalContinuationLimit =
                if (raw.contains("\"xiaoheNaturalContinuationLimit\"")) {
                    // Continuation limit is clamped to 1..8, and a missing key gives 3.
                    tempSettings.xiaoheNaturalContinuationLimit.coerceIn(1, 8)
                } else {
                    3
                }
            val migratedPassiveCalculatorEnabled = if (raw.contains("\"passiveCalculatorEnabled\"")) {
                tempSettings.passiveCalculatorEnabled
            } else {
                true
            }
            val migratedEnglishModeWordSuggestionEnabled =
                if (raw.contains("\"englishModeWordSuggestionEnabled\"")) {
                    tempSettings.englishModeWordSuggestionEnabled
                } else {
                    true
                }
            val migratedEnglishAutoCap = if (raw.contains("\"englishAutoCap\"")) {
                tempSettings.englishAutoCap
            } else {
                true
            }
            val migratedEnglishAutoCorrect = if (raw.contains("\"englishAutoCorrect\"")) {
                tempSettings.englishAutoCorrect
            } else {
                true
            }
            val migratedAppLanguage = if (raw.contains("\"appLanguage\"")) {
                AppStrings.normalizeAppLanguage(tempSettings.appLanguage)
            } else {
                "system"
            }
            val migratedPhraseSuggestionL2Enabled = if (raw.contains("\"phraseSuggestionL2Enabled\"")) {
                tempSettings.phraseSuggestionL2Enabled
            } else {
                true
            }
            /** 手势自定义不做默认值，直接继承已有 JSON。 */
            val migratedCustomKeyGesturesJson = (tempSettings.customKeyGesturesJson ?: "").trim()
            val migratedPredictionEnabled = if (raw.contains("\"predictionEnabled\"")) {
                tempSettings.predictionEnabled
            } else {
                true
            }
            /** LLM 续写缺键时默认关闭；有键时保留 JSON 中的值。 */
            val migratedAiCompletionEnabled = if (raw.contains("\"aiCompletionEnabled\"")) {
                tempSettings.aiCompletionEnabled
            } else {
                false
            }
            val migratedChatContextReplyEnabled = if (raw.contains("\"chatContextReplyEnabled\"")) {
                tempSettings.chatContextReplyEnabled
            } else {
                false
            }
            val migratedChatContextDisclosureAccepted = if (raw.contains("\"chatContextDisclosureAccepted\"")) {
                tempSettings.chatContextDisclosureAccepted
            } else {
                false
            }
            val migratedChatContextDisclosureDismissed = if (raw.contains("\"chatContextDisclosureDismissed\"")) {
                tempSettings.chatContextDisclosureDismissed
            } else {
                false
            }
            val migratedJevCopilotEnabled = if (raw.contains("\"jevCopilotEnabled\"")) {
                tempSettings.jevCopilotEnabled
            } else {
                true
            }
            val migratedJevUseDedicatedModel = if (raw.contains("\"jevUseDedicatedModel\"")) {
                tempSettings.jevUseDedicatedModel
            } else {
                false
            }
            val migratedChatContextSendScreenshot = if (raw.contains("\"chatContextSendScreenshot\"")) {
                tempSettings.chatContextSendScreenshot
            } else {
                true
            }
            // 缺键时默认开启；JSON 中显式存在时按用户值保留。
            val migratedJevMemoryEnabled = if (raw.contains("\"jevMemoryEnabled\"")) {
                tempSettings.jevMemoryEnabled
            } else {
                true
            }
            val migratedJevMaskTitleHintEnabled = if (raw.contains("\"jevMaskTitleHintEnabled\"")) {
                tempSettings.jevMaskTitleHintEnabled
            } else {
                true
            }
            val migratedLanguageKeyAlignment = tempSettings.languageKeyAlignment ?: LanguageKeyAlignment.LEFT_ALIGNED
            /** 缺键时为 false。 */
            val migratedPreferredQwertyNineGridNumberPad = if (raw.contains("\"preferredQwertyNineGridNumberPad\"")) {
                tempSettings.preferredQwertyNineGridNumberPad
            } else {
                false
            }
            /** 缺键时为 true。 */
            val migratedAutoPopNineGridOnNumericField = if (raw.contains("\"autoPopNineGridOnNumericField\"")) {
                tempSettings.autoPopNineGridOnNumericField
            } else {
                true
            }
            val migratedManualIncognitoMode = if (raw.contains("\"manualIncognitoMode\"")) {
                tempSettings.manualIncognitoMode
            } else {
                false
            }
            val migratedInputStatsEnabled = if (raw.contains("\"inputStatsEnabled\"")) {
                tempSettings.inputStatsEnabled
            } else {
                true
            }
            // Presets missing a label or an instruction are dropped, and blank ids get random
            // UUIDs. If none survive, the default presets replace the empty list.
            val migratedReplyAttitudePresets = (tempSettings.replyAttitudePresets ?: emptyList())
                .mapNotNull { p ->
                    val lb = (p.label ?: "").trim()
                    val ins = (p.instruction ?: "").trim()
                    if (lb.isEmpty() || ins.isEmpty()) return@mapNotNull null
                    val pid = (p.id ?: "").trim().ifEmpty { UUID.randomUUID().toString() }
                    ReplyAttitudePreset(id = pid, label = lb, instruction = ins)
                }
                .ifEmpty { DefaultPresets.defaultReplyAttitudes() }
            // Null snippets become the defaults. Every snippet's flypy code passes through
            // SnippetMatcher.normalizeFlypyCode on each load.
            val migratedSnippets = (tempSettings.snippets ?: DefaultPresets.defaultSnippets())
                .map { s ->
                    s.copy(
                        id = s.id.ifBlank { UUID.randomUUID().toString() },
                        title = s.title ?: "",
                        voiceTriggers = s.voiceTriggers ?: "",
                        flypyCode = SnippetMatcher.normalizeFlypyCode(s.flypyCode ?: ""),
                        content = s.content ?: ""
                    )
                }
            // A credential with a blank or null providerId takes its map key instead. Null strings
            // become empty.
            val migratedProviderVault = (tempSettings.providerVault ?: emptyMap()).mapValues { (presetId, cred) ->
                cred.copy(
                    providerId = cred.providerId?.takeIf { it.isNotBlank() } ?: presetId,
                    apiKey = cred.apiKey ?: "",
                    sttApiKey = cred.sttApiKey ?: "",
                    appId = cred.appId ?: "",
                    customBaseUrl = cred.customBaseUrl ?: ""
                )
            }
            val sttRaw = tempSettings.sttConfig ?: SttConfig()
            val sttBase = sttRaw.baseUrl ?: "https://api.siliconflow.cn/v1"
            val sttPresetIdRaw = sttRaw.presetId ?: "siliconflow"
            // The ASR preset is detected either from the preset id or from the base URL. When
            // detected, the URL is normalized through EndpointResolver, an empty model gets the
            // matching default, and the preset id is replaced only if it is blank.
            val deepSeekMigrated = sttPresetIdRaw == "deepseek_asr" ||
                sttPresetIdRaw == "deepseek" ||
                EndpointResolver.isDeepSeekAsrEndpoint(sttBase)
            val migratedStt = sttRaw.copy(
                presetId = if (deepSeekMigrated && sttPresetIdRaw.isBlank()) "deepseek_asr" else sttPresetIdRaw,
                protocol = sttRaw.protocol ?: SttProtocol.OPENAI_HTTP,
                baseUrl = if (deepSeekMigrated) EndpointResolver.resolveSttEndpoint(
                    sttBase.ifBlank { "https://api.deepseek.com/v1/tools/asr" }
                ) else sttBase,
                apiKey = sttRaw.apiKey ?: "",
                appId = sttRaw.appId ?: "",
                resourceId = (sttRaw.resourceId ?: "").ifBlank { "volc.seedasr.sauc.duration" },
                model = (sttRaw.model ?: "").ifBlank {
                    if (deepSeekMigrated) "deepseek-asr" else "FunAudioLLM/SenseVoiceSmall"
                },
                language = sttRaw.language ?: ""
            )
            val llmRaw = tempSettings.llmConfig ?: LlmConfig()
            // Only null fields get defaults here; blank strings are kept. jevLlmConfig below also
            // replaces blank strings.
            val migratedLlm = llmRaw.copy(
                presetId = llmRaw.presetId ?: "deepseek",
                baseUrl = llmRaw.baseUrl ?: "https://api.deepseek.com/v1",
                apiKey = llmRaw.apiKey ?: "",
                model = llmRaw.model ?: "deepseek-chat",
                thinkingMode = llmRaw.thinkingMode ?: ThinkingMode.DISABLED
            )
            val multimodalRaw = tempSettings.multimodalConfig ?: MultimodalConfig()
            val migratedMultimodal = multimodalRaw.copy(
                presetId = multimodalRaw.presetId ?: "gemini",
                protocol = multimodalRaw.protocol ?: MultimodalProtocol.GEMINI_NATIVE,
                baseUrl = multimodalRaw.baseUrl ?: "https://generativelanguage.googleapis.com/v1beta",
                apiKey = multimodalRaw.apiKey ?: "",
                model = multimodalRaw.model ?: "gemini-3.5-flash-lite",
                thinkingMode = multimodalRaw.thinkingMode ?: ThinkingMode.DISABLED
            )
            // jevLlmConfig：缺失或空白字段用默认值补齐；温度仅在 JSON 含该键时沿用并 clamp。
            val defaultJevLlm = AppSettings().jevLlmConfig
            val migratedJevLlmRaw = tempSettings.jevLlmConfig ?: defaultJevLlm
            val migratedJevLlm = migratedJevLlmRaw.copy(
                presetId = migratedJevLlmRaw.presetId?.takeIf { it.isNotBlank() } ?: defaultJevLlm.presetId,
                baseUrl = migratedJevLlmRaw.baseUrl?.takeIf { it.isNotBlank() } ?: defaultJevLlm.baseUrl,
                apiKey = migratedJevLlmRaw.apiKey ?: "",
                model = migratedJevLlmRaw.model?.takeIf { it.isNotBlank() } ?: defaultJevLlm.model,
                temperature = if (raw.contains("\"jevLlmConfig\"")) {
                    migratedJevLlmRaw.temperature.coerceIn(0f, 1f)
                } else {
                    defaultJevLlm.temperature
                },
                thinkingMode = migratedJevLlmRaw.thinkingMode ?: defaultJevLlm.thinkingMode
            )
            val offlineRaw = tempSettings.offlineConfig
            // A null offline config becomes a fresh OfflineModelConfig. Otherwise the mode
            // defaults to OFF, blank model ids become null, and schemaVersion is at least 1.
            val migratedOffline = if (offlineRaw == null) {
                OfflineModelConfig()
            } else {
                val hasOfflineConfig = raw.contains("\"offlineConfig\"")
                val mode = offlineRaw.mode ?: OfflineMode.OFF
                // asrSlotOn/slmSlotOn：仅当 offlineConfig 与对应字段都存在时沿用存储值，否则默认开启。
                val asrOn = if (hasOfflineConfig && raw.contains("\"asrSlotOn\"")) offlineRaw.asrSlotOn else true
                val slmOn = if (hasOfflineConfig && raw.contains("\"slmSlotOn\"")) offlineRaw.slmSlotOn else true
                val asrModelId = offlineRaw.selectedAsrModelId?.trim()?.takeIf { it.isNotEmpty() }
                val slmModelId = offlineRaw.selectedSlmModelId?.trim()?.takeIf { it.isNotEmpty() }
                offlineRaw.copy(
                    mode = mode,
                    asrSlotOn = asrOn,
                    slmSlotOn = slmOn,
                    selectedAsrModelId = asrModelId,
                    selectedSlmModelId = slmModelId,
                    schemaVersion = offlineRaw.schemaVersion.coerceAtLeast(1)
                )
            }
            // A pending restore that is OFF and has no model ids has nothing to restore, so it
            // becomes null. Inside this block, the lambda parameter named raw hides the JSON
            // string of the same name.
            val migratedPendingOfflineRestore = tempSettings.pendingOfflineRestore?.let { raw ->
                val rawMode = raw.mode ?: OfflineMode.OFF
                val rawAsrModelId = raw.selectedAsrModelId?.trim()?.takeIf { it.isNotEmpty() }
                val rawSlmModelId = raw.selectedSlmModelId?.trim()?.takeIf { it.isNotEmpty() }
                if (rawMode == OfflineMode.OFF && rawAsrModelId == null && rawSlmModelId == null) {
                    null
                } else {
                    PendingOfflineRestore(
                        mode = rawMode,
                        selectedAsrModelId = rawAsrModelId,
                        selectedSlmModelId = rawSlmModelId
                    )
                }
            }
            val migratedThemePreference = tempSettings.themePreference ?: ThemePreference.SYSTEM
            // Derived from the preset so the boolean and the preset stay consistent.
            val migratedHapticFeedback = migratedHapticPreset != HapticPreset.OFF
            val migratedKeycapBadgeMode = tempSettings.keycapBadgeMode ?: KeycapBadgeMode.SWIPE_UP
            // 仅接受 chat / strict_system，其余一律为 system。
            val migratedJevLanguageMode = if (raw.contains("\"jevLanguageMode\"")) {
                when (tempSettings.jevLanguageMode?.trim()?.lowercase(Locale.ROOT)) {
                    "chat" -> "chat"
                    "strict_system" -> "strict_system"
                    else -> "system"
                }
            } else {
                "system"
            }

            // A stored first-install time inside the valid range is combined with the one computed
            // above by taking the earlier. An out-of-range stored value is ignored.
            val migratedFirstInstallEpochMs = if (raw.contains("\"firstInstallEpochMs\"")) {
                tempSettings.firstInstallEpochMs
                    .takeIf { it in 1_500_000_000_000L..now }
                    ?.let { minOf(it, firstInstallEpochMs) } ?: firstInstallEpochMs
            } else {
                firstInstallEpochMs
            }
            // A stored settings JSON without onboardingCompleted counts as completed. A fresh
            // install instead gets the AppSettings default.
            val migratedOnboardingCompleted = if (raw.contains("\"onboardingCompleted\"")) {
                tempSettings.onboardingCompleted
            } else {
                true
            }
            val migratedPrivacyPolicyAccepted = if (raw.contains("\"privacyPolicyAccepted\"")) {
                tempSettings.privacyPolicyAccepted
            } else {
                false
            }
            val migratedPlayAccessibilityDisclosureAccepted = if (raw.contains("\"playAccessibilityDisclosureAccepted\"")) {
                tempSettings.playAccessibilityDisclosureAccepted
            } else {
                false
            }
            val migratedProFreeTrialRemaining = if (raw.contains("\"proFreeTrialRemaining\"")) {
                // Trial count is clamped to 0..30, and a missing key restores 30.
                tempSettings.proFreeTrialRemaining.coerceIn(0, 30)
            } else {
                30
            }
            val migratedProLicenseCertificate = (tempSettings.proLicenseCertificate ?: "").trim()
            val migratedProPlayPurchaseUnlocked = if (raw.contains("\"proPlayPurchaseUnlocked\"")) {
                tempSettings.proPlayPurchaseUnlocked
            } else {
                false
            }
            val migratedHistoryRetention = tempSettings.historyRetention ?: HistoryRetention.FOREVER
            // Ratios outside 0.08..0.90 reset to 0.48.
            val migratedBubbleYRatio = if (tempSettings.bubbleYRatio in 0.08f..0.90f) {
                tempSettings.bubbleYRatio
            } else {
                0.48f
            }

            val migratedStyles = (tempSettings.styles ?: emptyList())
                .ifEmpty { DefaultPresets.defaultStyles() }
            val migratedAppRules = tempSettings.appRules ?: DefaultPresets.defaultAppRules()
            val migratedKeyboardThemeId = (tempSettings.activeKeyboardThemeId ?: "system_auto").trim().ifBlank { "system_auto" }
            val migratedCustomLayoutId = (tempSettings.activeCustomLayoutId ?: "default").trim().ifBlank { "default" }
            val migratedInstalledThemesJson = (tempSettings.installedCustomThemesJson ?: "").trim()
            val migratedInstalledLayoutsJson = (tempSettings.installedCustomLayoutsJson ?: "").trim()
            // Sources are trimmed, blanks removed, duplicates dropped, and at most 20 kept.
            val migratedBazaarGitSources = (tempSettings.bazaarGitSources ?: emptyList())
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .take(20)
            val migratedThemeTrialPreviewId = (tempSettings.themeTrialPreviewId ?: "").trim()
            val migratedThemeTrialLayoutPreviewId = (tempSettings.themeTrialLayoutPreviewId ?: "").trim()
            val migratedThemeTrialExpiresAtMs = if (raw.contains("\"themeTrialExpiresAtMs\"")) {
                tempSettings.themeTrialExpiresAtMs.coerceAtLeast(0L)
            } else {
                0L
            }
            val migratedThemeTrialDailyDate = (tempSettings.themeTrialDailyDate ?: "").trim().take(16)
            val migratedThemeTrialDailyUsedCount = if (raw.contains("\"themeTrialDailyUsedCount\"")) {
                tempSettings.themeTrialDailyUsedCount.coerceIn(0, 20)
            } else {
                0
            }
            val migratedSeenThemeBazaarIntro = if (raw.contains("\"seenThemeBazaarIntro\"")) {
                tempSettings.seenThemeBazaarIntro
            } else {
                false
            }
            val migratedSeenImeToolThemeDot = if (raw.contains("\"seenImeToolThemeDot\"")) {
                tempSettings.seenImeToolThemeDot
            } else {
                false
            }
            val migratedShowThemeMascot = if (raw.contains("\"showThemeMascot\"")) {
                tempSettings.showThemeMascot
            } else {
                true
            }
            val migratedDebugProTierOverride = (tempSettings.debugProTierOverride ?: "").trim().take(16)
            // All migrated values are applied in this one copy. A field left out of this list
            // keeps whatever the parse produced.
            val migrated = tempSettings.copy(
                sttConfig = migratedStt,
                llmConfig = migratedLlm,
                multimodalConfig = migratedMultimodal,
                offlineConfig = migratedOffline,
                pendingOfflineRestore = migratedPendingOfflineRestore,
                themePreference = migratedThemePreference,
                appLanguage = migratedAppLanguage,
                hapticFeedback = migratedHapticFeedback,
                hapticPreset = migratedHapticPreset,
                hapticStrength = migratedHapticStrength,
                keySoundVolume = migratedKeySoundVolume,
                recentEmojis = migratedRecentEmojis,
                emojiSkinTonePrefs = migratedEmojiSkinTonePrefs,
                liveWriteToEditor = migratedLiveWriteToEditor,
                inputScheme = migratedInputScheme,
                doublePinyinLayout = migratedDoublePinyinLayout,
                fixedCandidateOrder = migratedFixedCandidateOrder,
                englishPrefixVetoEnabled = migratedEnglishPrefixVetoEnabled,
                codetableAutoEncodeEnabled = migratedCodetableAutoEncodeEnabled,
                codetableFiveKeyBottomRow = migratedCodetableFiveKeyBottomRow,
                xiaoheDirectCommandsEnabled = migratedXiaoheDirectCommandsEnabled,
                xiaoheReverseSplitEnabled = migratedXiaoheReverseSplitEnabled,
                xiaoheNaturalContinuationEnabled = migratedXiaoheNaturalContinuationEnabled,
                xiaoheNaturalContinuationLimit = migratedXiaoheNaturalContinuationLimit,
                passiveCalculatorEnabled = migratedPassiveCalculatorEnabled,
                englishModeWordSuggestionEnabled = migratedEnglishModeWordSuggestionEnabled,
                englishAutoCap = migratedEnglishAutoCap,
                englishAutoCorrect = migratedEnglishAutoCorrect,
                phraseSuggestionL2Enabled = migratedPhraseSuggestionL2Enabled,
                customKeyGesturesJson = migratedCustomKeyGesturesJson,
                keycapBadgeMode = migratedKeycapBadgeMode,
                predictionEnabled = migratedPredictionEnabled,
                aiCompletionEnabled = migratedAiCompletionEnabled,
                chatContextReplyEnabled = migratedChatContextReplyEnabled,
                chatContextDisclosureAccepted = migratedChatContextDisclosureAccepted,
                chatContextDisclosureDismissed = migratedChatContextDisclosureDismissed,
                jevCopilotEnabled = migratedJevCopilotEnabled,
                jevUseDedicatedModel = migratedJevUseDedicatedModel,
                jevLlmConfig = migratedJevLlm,
                chatContextSendScreenshot = migratedChatContextSendScreenshot,
                jevLanguageMode = migratedJevLanguageMode,
                jevMemoryEnabled = migratedJevMemoryEnabled,
                jevMaskTitleHintEnabled = migratedJevMaskTitleHintEnabled,
                manualIncognitoMode = migratedManualIncognitoMode,
                inputStatsEnabled = migratedInputStatsEnabled,
                onboardingCompleted = migratedOnboardingCompleted,
                privacyPolicyAccepted = migratedPrivacyPolicyAccepted,
                playAccessibilityDisclosureAccepted = migratedPlayAccessibilityDisclosureAccepted,
                firstInstallEpochMs = migratedFirstInstallEpochMs,
                proFreeTrialRemaining = migratedProFreeTrialRemaining,
                proLicenseCertificate = migratedProLicenseCertificate,
                proPlayPurchaseUnlocked = migratedProPlayPurchaseUnlocked,
                replyAttitudePresets = migratedReplyAttitudePresets,
                providerVault = migratedProviderVault,
                snippets = migratedSnippets,
                historyRetention = migratedHistoryRetention,
                bubbleYRatio = migratedBubbleYRatio,
                translationTargets = safeTargets,
                activeTranslateTarget = safeActiveTarget,
                styles = migratedStyles,
                appRules = migratedAppRules,
                dictionary = safeDictionary,
                activeKeyboardThemeId = migratedKeyboardThemeId,
                activeCustomLayoutId = migratedCustomLayoutId,
                installedCustomThemesJson = migratedInstalledThemesJson,
                installedCustomLayoutsJson = migratedInstalledLayoutsJson,
                bazaarGitSources = migratedBazaarGitSources,
                themeTrialPreviewId = migratedThemeTrialPreviewId,
                themeTrialLayoutPreviewId = migratedThemeTrialLayoutPreviewId,
                themeTrialExpiresAtMs = migratedThemeTrialExpiresAtMs,
                themeTrialDailyDate = migratedThemeTrialDailyDate,
                themeTrialDailyUsedCount = migratedThemeTrialDailyUsedCount,
                seenThemeBazaarIntro = migratedSeenThemeBazaarIntro,
                seenImeToolThemeDot = migratedSeenImeToolThemeDot,
                showThemeMascot = migratedShowThemeMascot,
                debugProTierOverride = migratedDebugProTierOverride,
                keyboardHeightLevel = migratedKeyboardHeightLevel,
                keyboardHeightMode = migratedKeyboardHeightMode,
                keyboardLiftLevel = migratedKeyboardLiftLevel,
                keyboardBottomLiftDp = migratedKeyboardBottomLiftDp,
                candidateFontScale = migratedCandidateFontScale,
                oneHandedMode = migratedOneHandedMode,
                t9LeftHandedMirror = migratedT9LeftHandedMirror,
                languageKeyAlignment = migratedLanguageKeyAlignment,
                preferredQwertyNineGridNumberPad = migratedPreferredQwertyNineGridNumberPad,
                autoPopNineGridOnNumericField = migratedAutoPopNineGridOnNumericField,
                spaceLongPressAction = migratedSpaceLongPressAction,
                rememberLastKeyboardMode = migratedRememberLastKeyboardMode,
                lastKeyboardTab = migratedLastKeyboardTab,
                lastQwertyIsChinese = migratedLastQwertyIsChinese,
                qwertyShowNumberRow = migratedQwertyShowNumberRow,
                qwertyKeyPopupPreview = migratedQwertyKeyPopupPreview,
                backspaceSwipeUpClearEnabled = migratedBackspaceSwipeUpClearEnabled,
                clipboardEnabled = migratedClipboardEnabled,
                clipboardQuickPasteSuggestion = migratedClipboardQuickPasteSuggestion,
                pauseMediaWhileRecording = migratedPauseMediaWhileRecording,
                whisperModeEnabled = migratedWhisperModeEnabled,
                equalEqualAskAiEnabled = migratedEqualEqualAskAiEnabled,
                flypyEnabled = migratedFlypyEnabled,
                flypyCommaPeriodQuickSelect = migratedFlypyCommaPeriodQuickSelect
            )
            // Secrets are merged in before the rewrite decision, so the stripped write below
            // starts from complete settings.
            val hydrated = secretVault.hydrateSettingsWithSecrets(migrated)

            // 一次性迁移：明文密钥写回加密存储，并从公开 settings JSON 移除。
            if (SecretVault.containsPlaintextSecrets(migrated) || !migratedV340) {
                secretVault.saveSecretsFromSettings(hydrated)
                val sanitized = secretVault.stripSecretsForPublicPersistence(hydrated)
                publicStore.putString(KEY_SETTINGS, gson.toJson(sanitized))
                if (!migratedV340) {
                    publicStore.putBoolean(KEY_MIGRATED_V340_COMPACT_4ROW_AND_LIFT, true)
                }
            }
            return hydrated
        } catch (e: Exception) {
            // Returns hydrated defaults for this session and leaves the stored JSON as it was. The
            // next updateSettings call then writes these defaults over it.
            return secretVault.hydrateSettingsWithSecrets(AppSettings())
        }
    }

    /**
     * Older records without intentMode get one derived from isSpeakToEdit, and null strings become
     * empty. A parse failure yields an empty list and does not touch storage.
     */
    private fun loadHistoryInternal(): List<HistoryRecord> {
        val raw = publicStore.getString(KEY_HISTORY, null) ?: return emptyList()
        return try {
            val type = object : com.google.gson.reflect.TypeToken<List<HistoryRecord>>() {}.type
            val list: List<HistoryRecord> = gson.fromJson(raw, type) ?: emptyList()
            list.map {
                it.copy(
                    intentMode = it.intentMode ?: if (it.isSpeakToEdit) VoiceIntentMode.SPEAK_TO_EDIT else VoiceIntentMode.DICTATE,
                    translateTargetLanguage = it.translateTargetLanguage ?: "",
                    audioFilePath = it.audioFilePath ?: "",
                    executionSource = it.executionSource ?: ""
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Entries with blank text are dropped, blank ids get UUIDs, and non-positive timestamps become
     * the load time. The result is sorted pinned first, then newest first; no length cap or
     * unpinned limit is applied on load.
     */
    private fun loadClipboardInternal(): List<ClipboardEntry> {
        val raw = publicStore.getString(KEY_CLIPBOARD, null) ?: return emptyList()
        return try {
            val type = object : com.google.gson.reflect.TypeToken<List<ClipboardEntry>>() {}.type
            val list: List<ClipboardEntry> = gson.fromJson(raw, type) ?: emptyList()
            list
                .mapNotNull { item ->
                    val t = (item.text ?: "").trim()
                    if (t.isEmpty()) {
                        null
                    } else {
                        item.copy(
                            id = item.id.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
                            text = t,
                            timestamp = if (item.timestamp <= 0L) System.currentTimeMillis() else item.timestamp
                        )
                    }
                }.let { sortClipboardEntries(it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * The single write path for clipboard changes: sort, publish to the flow, then persist the
     * whole list.
     */
    private fun saveClipboardList(updated: List<ClipboardEntry>) {
        val sorted = sortClipboardEntries(updated)
        _clipboardItems.value = sorted
        publicStore.putString(KEY_CLIPBOARD, gson.toJson(sorted))
    }

    fun recordClipboardText(rawText: String, pinned: Boolean = false, nowMs: Long = System.currentTimeMillis()): ClipboardEntry? {
        // With clipboard recording turned off, pinned inserts still go through and plain copies
        // are ignored.
        if (!_settings.value.clipboardEnabled && !pinned) {
            return null
        }
        val (updated, inserted) = upsertClipboardList(
            existing = _clipboardItems.value,
            rawText = rawText,
            forcePinned = pinned,
            nowMs = nowMs,
            maxUnpinned = MAX_CLIPBOARD_UNPINNED
        )
        // A non-null entry, whether new or refreshed, triggers a save; blank text saves nothing.
        if (inserted != null) {
            saveClipboardList(updated)
        }
        return inserted
    }

    fun togglePinClipboardItem(id: String) {
        val existing = _clipboardItems.value
        // An unknown id returns without writing. A known one flips its pin and is re-sorted.
        // Unpinning does not apply the unpinned cap; the next upsert does.
        existing.firstOrNull { it.id == id } ?: return
        val updated = existing.map { item ->
            if (item.id == id) item.copy(isPinned = !item.isPinned) else item
        }
        saveClipboardList(updated)
    }

    fun deleteClipboardItem(id: String) {
        val existing = _clipboardItems.value
        val updated = existing.filterNot { it.id == id }
        // Equal sizes mean no id matched, so nothing is written.
        if (updated.size == existing.size) return
        saveClipboardList(updated)
    }

    fun clearUnpinnedClipboardItems() {
        val existing = _clipboardItems.value
        val updated = existing.filter { it.isPinned }
        if (updated.size == existing.size) return
        saveClipboardList(updated)
    }

    /**
     * Calls transform exactly once, synchronously, on the current value; learnCorrectionFromDiff
     * relies on this. It then publishes the result, syncs the stats store flags, saves secrets to
     * the vault and writes the stripped JSON. History is pruned again only when retention changed,
     * and written only if records were removed.
     */
    fun updateSettings(transform: (AppSettings) -> AppSettings) {
        val oldRetention = _settings.value.historyRetention
        val newSettings = transform(_settings.value)
        _settings.value = newSettings
        dailyStatsStore.isStatsEnabled = newSettings.inputStatsEnabled
        dailyStatsStore.isIncognitoMode = newSettings.manualIncognitoMode
        secretVault.saveSecretsFromSettings(newSettings)
        val sanitized = secretVault.stripSecretsForPublicPersistence(newSettings)
        publicStore.putString(KEY_SETTINGS, gson.toJson(sanitized))
        if (newSettings.historyRetention != oldRetention) {
            val pruned = pruneHistoryByRetention(_history.value, newSettings.historyRetention)
            if (pruned.size != _history.value.size) {
                _history.value = pruned
                publicStore.putString(KEY_HISTORY, gson.toJson(pruned))
            }
        }
    }

    /**
     * Picking a variant that differs from its base records a skin-tone preference for that base,
     * and picking the base itself removes a stored one. When nothing changes, the same settings
     * object is returned, but updateSettings still publishes and rewrites it.
     */
    fun recordRecentEmoji(glyph: String, baseGlyph: String? = null) {
        val g = glyph.trim()
        if (g.isEmpty()) return
        updateSettings { s ->
            val next = ExpressionCatalog.recordRecentEmoji(s.recentEmojis, g)
            val base = baseGlyph?.trim().orEmpty()
            val nextPrefs = if (base.isNotEmpty() && base != g) {
                s.emojiSkinTonePrefs + (base to g)
            } else if (base.isNotEmpty() && base == g && s.emojiSkinTonePrefs.containsKey(base)) {
                s.emojiSkinTonePrefs - base
            } else {
                s.emojiSkinTonePrefs
            }
            if (next == s.recentEmojis && nextPrefs == s.emojiSkinTonePrefs) s
            else s.copy(recentEmojis = next, emojiSkinTonePrefs = nextPrefs)
        }
    }

    /** [AppSettings.inputStatsEnabled]：仅门控日历入账，不阻塞按次历史写入。 */
    fun setInputStatsEnabled(enabled: Boolean) {
        // Sets the store flag before updateSettings, which then sets it again from the new
        // settings.
        dailyStatsStore.isStatsEnabled = enabled
        updateSettings { it.copy(inputStatsEnabled = enabled) }
    }

    /** 清空本地日统计；同时写入 backfilled 标记，防止下次启动从现有 history 重新灌入。 */
    fun resetDailyStats() {
        publicStore.putBoolean(KEY_DAILY_STATS_BACKFILLED, true)
        dailyStatsStore.resetAll()
    }

    /**
     * Gathers settings, history, daily records, memory sessions and buckets, and prediction
     * totals, then leaves all range filtering to InsightsAggregator. Memory repository failures
     * become empty lists. Word chains come from the on-disk store when there is a context, and
     * otherwise from the fallback formatted as "prev → next".
     */
    fun computeInsightsSnapshot(
        range: StatsTimeRange,
        nowMs: Long = System.currentTimeMillis()
    ): InsightsSnapshot {
        val s = _settings.value
        val h = _history.value
        val daily = dailyStatsStore.listAllRecords()
        val sessions = runCatching { jevMemoryRepository.listAllSessionsSorted() }.getOrDefault(emptyList())
        val buckets = runCatching { jevMemoryRepository.listAllBuckets() }.getOrDefault(emptyList())
        val (bigramTotal, trigramTotal, topBigrams) = appContext?.let { ctx ->
            PredictionStore.readTopWordChainsSummary(ctx, 8)
        } ?: run {
            Triple(
                fallbackPredictionStore.totalBigramCount(),
                fallbackPredictionStore.totalTrigramCount(),
                fallbackPredictionStore.listTopBigrams(8).map { r -> "${r.prevWord} → ${r.nextWord}" }
            )
        }
        return InsightsAggregator.buildSnapshot(
            range = range,
            dailyRecords = daily,
            history = h,
            settings = s,
            jevSessions = sessions,
            jevBuckets = buckets,
            personalBigramCount = bigramTotal,
            personalTrigramCount = trigramTotal,
            topWordChains = topBigrams,
            dbSizeBytes = dailyStatsStore.dbSizeBytes(),
            nowMs = nowMs
        )
    }

    fun computeTokenUsageSnapshot(
        range: StatsTimeRange,
        nowMs: Long = System.currentTimeMillis()
    ): TokenUsageSnapshot {
        // Only daily records feed token usage; history and settings are not read.
        val daily = dailyStatsStore.listAllRecords()
        return InsightsAggregator.buildTokenUsageSnapshot(
            range = range,
            dailyRecords = daily,
            nowMs = nowMs
        )
    }

    /**
     * 将导入的条目并入本地历史（按 id / 同时间戳+相同文本去重），遵守当前保留策略与上限 [MAX_HISTORY_ITEMS]。
     * @return 实际新增条数
     */
    fun mergeImportedHistory(imported: List<HistoryRecord>): Int {
        // Duplicates are detected by id and by the (timestamp, trimmed text) pair. Both sets grow
        // as items are added, so repeats inside the import are skipped too; for example, two
        // imported copies of the same text at the same time add one record.
        if (imported.isEmpty()) return 0
        val existing = _history.value
        val seenIds = HashSet<String>(existing.size * 2)
        val seenFingerprints = HashSet<Pair<Long, String>>(existing.size * 2)
        for (e in existing) {
            if (e.id.isNotBlank()) seenIds.add(e.id)
            seenFingerprints.add(e.timestamp to e.polishedText.trim())
        }
        val additions = ArrayList<HistoryRecord>()
        for (r in imported) {
            val text = r.polishedText.trim()
            if (text.isEmpty()) continue
            // A blank id gets a fresh UUID before the check, so such records can only match by
            // fingerprint.
            val id = r.id.ifBlank { UUID.randomUUID().toString() }
            val fp = r.timestamp to text
            if (id in seenIds || fp in seenFingerprints) continue
            seenIds.add(id)
            seenFingerprints.add(fp)
            // Imported records keep their text trimmed and never carry an audio path.
            additions.add(
                r.copy(
                    id = id,
                    translateTargetLanguage = r.translateTargetLanguage,
                    polishedText = text,
                    audioFilePath = "",
                    executionSource = r.executionSource
                )
            )
        }
        if (additions.isEmpty()) return 0
        // A NEVER retention is treated as FOREVER here, so imported records are not all removed at
        // once. Any other retention still prunes old imports.
        val retention = _settings.value.historyRetention.let {
            if (it == HistoryRetention.NEVER) HistoryRetention.FOREVER else it
        }
        val merged = (existing + additions)
            .sortedByDescending { it.timestamp }
        val pruned = pruneHistoryByRetention(merged, retention)
        // The return value counts additions before pruning and the cap, so it can exceed the
        // number of imported records that remain.
        val capped = pruned.take(MAX_HISTORY_ITEMS)
        _history.value = capped
        publicStore.putString(KEY_HISTORY, gson.toJson(capped))
        return additions.size
    }

    /** 导入备份中的日历统计（见 [DailyStatsStore.mergeImportedRecords]），并写入 backfilled 标记。 */
    fun mergeImportedDailyStats(records: List<DailyStatsRecord>): Int {
        if (records.isEmpty()) return 0
        // The flag is set before merging, so startup never backfills on top of imported days.
        publicStore.putBoolean(KEY_DAILY_STATS_BACKFILLED, true)
        return dailyStatsStore.mergeImportedRecords(records)
    }

    /** 将导入条目按文本去重后作为置顶项并入剪贴板。 */
    fun mergeImportedPinnedClipboard(items: List<ClipboardEntry>): Int {
        if (items.isEmpty()) return 0
        // New texts are appended as pinned entries. An existing text becomes pinned and takes the
        // later timestamp, and counts as added only if it was unpinned before. saveClipboardList
        // sorts afterwards, so append order does not matter.
        val merged = _clipboardItems.value.toMutableList()
        var added = 0
        for (incoming in items) {
            val text0 = incoming.text.trim()
            if (text0.isEmpty()) continue
            val text = if (text0.length > MAX_CLIP_CHARS) text0.take(MAX_CLIP_CHARS) else text0
            val ts = if (incoming.timestamp > 0L) incoming.timestamp else System.currentTimeMillis()
            val idx = merged.indexOfFirst { it.text == text }
            if (idx < 0) {
                val id = incoming.id.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
                merged.add(ClipboardEntry(id = id, text = text, timestamp = ts, isPinned = true))
                added++
            } else {
                val existing = merged[idx]
                if (!existing.isPinned || ts > existing.timestamp) {
                    merged[idx] = existing.copy(
                        timestamp = maxOf(existing.timestamp, ts),
                        isPinned = true
                    )
                    if (!existing.isPinned) added++
                }
            }
        }
        // Nothing is written when no entry was added or newly pinned and the list size is
        // unchanged.
        if (added <= 0 && merged.size == _clipboardItems.value.size) return 0
        saveClipboardList(merged)
        return added
    }

    /** 导出预测词库；无 Context 或导出结果为空时使用内存 fallback。 */
    fun exportPredictionsArchive(): PredictionBackupArchive {
        val ctx = appContext
        return if (ctx != null) {
            // A null from the on-disk export falls back to the in-memory store.
            PredictionStore.exportBackupArchive(ctx) ?: fallbackPredictionStore.exportArchive()
        } else {
            fallbackPredictionStore.exportArchive()
        }
    }

    /** 合并导入的预测词库；无 Context 或合并结果为空时使用内存 fallback。 */
    fun importAndMergePredictions(archive: PredictionBackupArchive): Pair<Int, Int> {
        // An empty archive returns 0 to 0 without touching either store.
        if (archive.isEmpty) return 0 to 0
        val ctx = appContext
        val result = if (ctx != null) {
            PredictionStore.importAndMergeArchive(ctx, archive)
                ?: fallbackPredictionStore.mergeArchive(archive)
        } else {
            fallbackPredictionStore.mergeArchive(archive)
        }
        return result
    }

    /** 修改离线配置字段。 */
    fun updateOfflineConfig(transform: (OfflineModelConfig) -> OfflineModelConfig) {
        // Goes through updateSettings, so the change is stored with the rest of the settings and
        // its secrets handling.
        updateSettings { s -> s.copy(offlineConfig = transform(s.offlineConfig)) }
    }

    /** 清除暂存的离线恢复状态。 */
    fun clearPendingOfflineRestore() {
        // Skips the write when there is nothing to clear.
        if (_settings.value.pendingOfflineRestore == null) return
        updateSettings { it.copy(pendingOfflineRestore = null) }
    }

    fun addHistory(record: HistoryRecord) {
        val s0 = _settings.value
        // Daily stats are recorded whenever stats are enabled and incognito is off, even when
        // retention is NEVER and the record itself is not kept.
        if (s0.inputStatsEnabled && !s0.manualIncognitoMode) {
            dailyStatsStore.recordVoiceAndAi(record)
        }
        val retention = s0.historyRetention
        if (retention == HistoryRetention.NEVER) return
        // Old records are pruned before the new one is prepended. The list is then cut to
        // MAX_HISTORY_ITEMS, dropping the oldest.
        val pruned = pruneHistoryByRetention(_history.value, retention)
        val newList = (listOf(record) + pruned).take(MAX_HISTORY_ITEMS)
        _history.value = newList
        publicStore.putString(KEY_HISTORY, gson.toJson(newList))
    }

    fun deleteHistoryItem(id: String) {
        // Filters and rewrites even when the id is absent.
        val newList = _history.value.filter { it.id != id }
        _history.value = newList
        publicStore.putString(KEY_HISTORY, gson.toJson(newList))
    }

    fun clearHistory(alsoResetStats: Boolean = false) {
        _history.value = emptyList()
        // Removes the key rather than storing an empty list. Daily stats are kept unless
        // alsoResetStats is true.
        publicStore.remove(KEY_HISTORY)
        if (alsoResetStats) {
            resetDailyStats()
        }
    }

    fun deleteDictionaryEntries(ids: Set<String>) {
        if (ids.isEmpty()) return
        updateSettings { settings ->
            val newDict = settings.dictionary.filterNot { it.id in ids }
            settings.copy(dictionary = newDict)
        }
    }

    fun removeDictionaryEntry(id: String) {
        deleteDictionaryEntries(setOf(id))
    }

    fun setDictionaryEntryEnabled(id: String, enabled: Boolean) {
        // An unknown id leaves the dictionary as it was, but the settings are still rewritten.
        updateSettings { settings ->
            settings.copy(dictionary = settings.dictionary.map { if (it.id == id) it.copy(enabled = enabled) else it })
        }
    }

    /**
     * Turning app-aware tone on also clears a manual lock ("auto"), since [resolveActiveStyle]
     * lets a manual style win over app matching.
     */
    fun updateAppAwareToneEnabled(enabled: Boolean) {
        updateSettings {
            it.copy(
                appAwareToneEnabled = enabled,
                selectedManualStyleId = if (enabled) "auto" else it.selectedManualStyleId,
            )
        }
    }

    /** Locks [styleId] for every app ([AppSettings.selectedManualStyleId]). */
    fun updateDefaultToneStyleId(styleId: String) {
        updateSettings { it.copy(selectedManualStyleId = styleId) }
    }

    /**
     * AI sentence completion for the prediction bar: the polish LLM at [temperature], given at most
     * [budgetMs]. Returns null on failure, on timeout, or when no AI engine is running.
     */
    suspend fun completeSentenceForPrediction(prompt: String, temperature: Float, budgetMs: Long): String? {
        // A failed engine lookup returns null. The prompt uses the polish config at the given
        // temperature and the style resolved with no package, which is the manual choice or the
        // default. A negative budget becomes 0, which returns null at once.
        val engine = runCatching { TypeFreeApp.instance.aiEngine }.getOrNull() ?: return null
        val s = _settings.value
        val tuned = s.copy(llmConfig = s.llmConfig.copy(temperature = temperature))
        return withTimeoutOrNull(budgetMs.coerceAtLeast(0L)) {
            engine.completeSentence(tuned, resolveActiveStyle(null).first, prompt).getOrNull()
        }
    }

    // The style a history record was written with, or the style that applies to its app now.
    private fun styleForRecord(record: HistoryRecord): ToneStyle =
        _settings.value.styles.firstOrNull { it.name == record.styleName }
            ?: resolveActiveStyle(record.targetPackage).first

    /**
     * Polishes a history record's text again and hands the result to the repolish dialog. Records
     * whose mode label starts with [multimodalPrefixZh] have no separate transcript, so their output
     * is polished instead. One record at a time: nothing starts while another record is busy.
     */
    internal fun triggerTextRepolish(
        record: HistoryRecord,
        appLang: AppLang,
        scope: CoroutineScope,
        activeBusyRecordId: MutableState<String?>,
        activeBusyLabel: MutableState<String?>,
        aiEngine: AiPipelineEngine,
        multimodalPrefixZh: String,
        settings: State<AppSettings>,
        repolishDialogState: MutableState<RepolishDialogState?>,
        context: Context,
    ) {
        // The busy id acts as a lock shared with triggerAudioRetry. Each returns early while any
        // record is busy, sets the id before launching, and clears it in finally, so failures
        // release the lock too.
        if (activeBusyRecordId.value != null) return
        // A blank transcript, or a record whose mode label has the multimodal prefix, uses the
        // polished text; every other record uses the raw transcript. An empty prefix turns the
        // multimodal check off.
        val source = if (record.rawTranscript.isBlank() ||
            (multimodalPrefixZh.isNotEmpty() && record.modeLabel.startsWith(multimodalPrefixZh))
        ) {
            record.polishedText
        } else {
            record.rawTranscript
        }
        if (source.isBlank()) return
        // The style is resolved before launching from the repository's settings, while the
        // transform reads settings from the passed State.
        val style = styleForRecord(record)
        activeBusyRecordId.value = record.id
        activeBusyLabel.value = AppStrings.pick(appLang, "重新整理中…", "Repolishing…", "重新整理中…")
        scope.launch {
            try {
                // Runs with an empty explicit instruction and no chat context, so only the chosen
                // text and style shape the result. Success replaces the dialog state; failure
                // shows the error message or a localized fallback.
                AiPipelineTextTransform(
                    engine = aiEngine,
                    settings = settings.value,
                    activeStyle = style,
                    rawOrSelectedText = source,
                    explicitInstruction = "",
                    targetAppName = record.targetAppName,
                    chatContextMessages = emptyList(),
                    chatContextScreenshotBase64 = "",
                ).run().onSuccess { result ->
                    repolishDialogState.value = RepolishDialogState(record, style, result)
                }.onFailure { error ->
                    Toast.makeText(
                        context,
                        error.message ?: AppStrings.pick(appLang, "重新整理失败", "Repolish failed", "重新整理失敗"),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            } finally {
                activeBusyRecordId.value = null
                activeBusyLabel.value = null
            }
        }
    }

    /**
     * Runs the record's saved recording [wavFile] through the voice pipeline again, with the
     * record's intent and translate target, and hands the result to the repolish dialog.
     */
    internal fun triggerAudioRetry(
        record: HistoryRecord,
        appLang: AppLang,
        scope: CoroutineScope,
        activeBusyRecordId: MutableState<String?>,
        settings: State<AppSettings>,
        activeBusyLabel: MutableState<String?>,
        aiEngine: AiPipelineEngine,
        repolishDialogState: MutableState<RepolishDialogState?>,
        context: Context,
        wavFile: File,
    ) {
        if (activeBusyRecordId.value != null) return
        // A missing file is reported with a toast, and no busy state is set.
        if (!wavFile.exists()) {
            Toast.makeText(
                context,
                AppStrings.pick(appLang, "录音文件已不存在", "The recording no longer exists", "錄音檔案已不存在"),
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        val style = styleForRecord(record)
        activeBusyRecordId.value = record.id
        activeBusyLabel.value = AppStrings.pick(appLang, "重新识别中…", "Retrying from audio…", "重新辨識中…")
        scope.launch {
            try {
                val s = settings.value
                // Surrounding text is empty. A record with no stored translate target uses the
                // current active target.
                aiEngine.processVoiceAudio(
                    wavFile = wavFile,
                    settings = s,
                    activeStyle = style,
                    targetAppName = record.targetAppName,
                    selectedText = record.originalSelectedText,
                    surroundingBeforeCursor = "",
                    intentMode = record.intentMode,
                    translateTargetLanguage = record.translateTargetLanguage.ifBlank { s.activeTranslateTarget },
                ).onSuccess { result ->
                    repolishDialogState.value = RepolishDialogState(record, style, result, fromAudioRetry = true)
                }.onFailure { error ->
                    Toast.makeText(
                        context,
                        error.message ?: AppStrings.pick(appLang, "重新识别失败", "Retry failed", "重新辨識失敗"),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            } finally {
                activeBusyRecordId.value = null
                activeBusyLabel.value = null
            }
        }
    }

    /**
     * Does nothing unless auto-learn is on and the diff yields a pair. A term that matches the
     * correction case-insensitively gains the wrong text as an extra variant and is re-enabled;
     * otherwise a new AUTO_LEARNED entry goes to the front. resultEntry is set inside the
     * transform, which runs before updateSettings returns.
     */
    fun learnCorrectionFromDiff(beforeText: String, afterText: String): DictionaryEntry? {
        if (!_settings.value.autoLearnDictionary) return null
        val (wrongPart, correctPart) = extractAutoLearnedReplacement(beforeText, afterText) ?: return null
        var resultEntry: DictionaryEntry? = null
        updateSettings { settings ->
            val idx = settings.dictionary.indexOfFirst { it.term.equals(correctPart, ignoreCase = true) }
            val newList = if (idx >= 0) {
                val old = settings.dictionary[idx]
                // Variants are split on ASCII and full-width commas and rejoined with ", ", and a
                // case-insensitive repeat leaves the string as it was. For example, existing "teh"
                // plus "hte" becomes "teh, hte".
                val variants = old.wrongVariants.split(',', '，').map { it.trim() }.filter { it.isNotEmpty() }
                val merged = if (wrongPart.isBlank() || wrongPart.equals(correctPart, true) || variants.any { it.equals(wrongPart, true) }) {
                    old.wrongVariants
                } else {
                    (variants + wrongPart).joinToString(", ")
                }
                val updated = old.copy(wrongVariants = merged, enabled = true)
                resultEntry = updated
                settings.dictionary.toMutableList().apply { this[idx] = updated }
            } else {
                val created = DictionaryEntry(
                    term = correctPart,
                    wrongVariants = wrongPart.takeIf { !it.equals(correctPart, true) } ?: "",
                    note = "打字改错自动学习",
                    enabled = true,
                    source = DictionarySource.AUTO_LEARNED
                )
                resultEntry = created
                listOf(created) + settings.dictionary
            }
            settings.copy(dictionary = newList)
        }
        return resultEntry
    }

    /**
     * Blank input gives a fixed placeholder, then a rule's app name is tried, then the system
     * label. Without a context or for an unknown package, the capitalized last segment is used
     * (for example, "com.example.notes" gives "Notes"); any other lookup error returns the package
     * name itself.
     */
    fun resolveAppName(packageName: String?): String {
        if (packageName.isNullOrBlank()) return "未知应用"

        // 优先使用规则中定义的应用名
        val userRule = _settings.value.appRules.firstOrNull { it.packageName == packageName }
        if (!userRule?.appName.isNullOrBlank()) {
            return userRule!!.appName
        }

        val ctx = appContext
        if (ctx == null) {
            val segment = packageName.substringAfterLast('.')
            return segment.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        }

        return try {
            val pm = ctx.packageManager
            val ai = pm.getApplicationInfo(packageName, 0)
            pm.getApplicationLabel(ai).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            val segment = packageName.substringAfterLast('.')
            segment.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        } catch (e: Exception) {
            packageName
        }
    }

    /**
     * Returns the chosen style and whether it was picked automatically: a manual choice returns
     * false and every other path returns true. An empty style list falls back to the presets, and
     * the default is "smart_default" or else the first style.
     */
    fun resolveActiveStyle(packageName: String?, inputType: Int = 0): Pair<ToneStyle, Boolean> {
        val currentSettings = _settings.value
        val styles = currentSettings.styles.ifEmpty { DefaultPresets.defaultStyles() }
        val defaultStyle = styles.firstOrNull { it.id == "smart_default" } ?: styles.first()

        // 1. 手动覆盖优先 (用户手动选过模板时，它是第一优先级)
        if (currentSettings.selectedManualStyleId != "auto") {
            // A manual id that no longer exists falls back to the default but still reports false.
            return (styles.firstOrNull { it.id == currentSettings.selectedManualStyleId } ?: defaultStyle) to false
        }

        // 智能微调开关关闭时不做自动识别，直接使用基准通用模板
        if (!currentSettings.appAwareToneEnabled) {
            return defaultStyle to true
        }

        if (packageName.isNullOrBlank()) {
            return defaultStyle to true
        }

        // 2. 用户自定义规则命中 (App Aware)
        val appAwareHit = currentSettings.appRules
            .firstOrNull { it.enabled && it.packageName.equals(packageName, ignoreCase = true) }
        if (appAwareHit != null) {
            // A matching rule whose style id is missing falls through to keyword inference, not
            // straight to the default.
            val matched = styles.firstOrNull { it.id == appAwareHit.styleId }
            if (matched != null) return matched to true
        }

        // 3. 按输入类型与包名关键词推断
        val lowercasePkg = packageName.lowercase()
        // Checks run in order and the first match wins. An email-subject field gets formal_doc
        // whatever the package, and a package containing both "mail" and "chat" also gets
        // formal_doc. Package checks match plain substrings of the lowercased name.
        val targetStyleId = when {
            // 邮件主题输入框
            (inputType and InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT -> {
                "formal_doc"
            }

            // 邮件 / 文档 / 笔记
            lowercasePkg.contains("mail") || lowercasePkg.contains("docs") || lowercasePkg.contains("note") -> {
                "formal_doc"
            }

            // 即时通信
            lowercasePkg.contains("chat") || lowercasePkg.contains("messenger") || lowercasePkg.contains("weibo") -> {
                "casual_chat"
            }

            // 职场协作
            lowercasePkg.contains("work") || lowercasePkg.contains("lark") || lowercasePkg.contains("ding") ||
            lowercasePkg.contains("teams") -> {
                "work_collab"
            }

            // 编程 / 终端
            lowercasePkg.contains("code") || lowercasePkg.contains("term") || lowercasePkg.contains("git") -> {
                "code_prompt"
            }

            else -> {
                "smart_default"
            }
        }

        // An inferred id that is absent from the style list falls back to the default.
        return styles.firstOrNull { it.id == targetStyleId }?.let { it to true } ?: (defaultStyle to true)
    }
}

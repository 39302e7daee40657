/*
 * Builds the insights dashboard from per-day stat records, voice history, settings and JEV style
 * memory, and separately builds a token-usage summary from the cloud token counters in the same
 * day records. buildSnapshot first works out "today" and the start of a seven-day window from
 * nowMs and the time zone. It filters the day records and the history to the requested range, sums
 * clamped counters from the filtered days, and derives rates, shares, streaks, charts, JEV style
 * items and milestones. Dates move through the code as yyyymmdd integers, so every range test is
 * plain integer comparison or division. Headline totals use only the filtered days, while the
 * streak, mini chart, heatmap, monthly trend, milestones and lifetime figures always use all day
 * records. The object holds no state, and every result depends only on the arguments.
 */
package com.elsalin.ime.data.stats

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.DictionarySource
import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.ime.jev.memory.AxisPreferenceStats
import com.elsalin.ime.ime.jev.memory.BucketStyleProfile
import com.elsalin.ime.ime.jev.memory.FeatureCounter
import com.elsalin.ime.ime.jev.memory.JevAxisGroup
import com.elsalin.ime.ime.jev.memory.JevPreferenceLearner
import com.elsalin.ime.ime.jev.memory.SessionMemoryRecord
import com.elsalin.ime.ime.jev.memory.StyleFeatureKey
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * 洞察看板聚合器：把 DailyStatsRecord、历史记录、配置与 JEV 记忆聚合成
 * InsightsSnapshot / TokenUsageSnapshot。
 */
internal object InsightsAggregator {

    /**
     * Divisor that turns characters into the minutes typing them would take, and the baseline for
     * the speed multiplier; for example 84 voice characters / 42 gives 2 typing minutes.
     */
    private const val MOBILE_TYPING_CHARS_PER_MIN = 42.0
    /**
     * Divisor that turns prediction-saved keystrokes into minutes; for example 180 saved keys / 90
     * gives 2 minutes.
     */
    private const val PREDICTION_KEYS_PER_MIN = 90.0
    /**
     * A history entry or a day counts toward measured speed only if its duration reaches this
     * value, and a source is chosen only if its summed duration reaches it too.
     */
    private const val MIN_VALID_WPM_DURATION_MS = 3_000L
    /**
     * nowMs and timeZone default to the live clock and the device zone; passing them explicitly
     * makes the whole snapshot reproducible. The personal n-gram counts and the db size are only
     * floored at zero, and topWordChains is passed through as given.
     */
    fun buildSnapshot(
        range: StatsTimeRange,
        dailyRecords: List<DailyStatsRecord>,
        history: List<HistoryRecord>,
        settings: AppSettings,
        jevSessions: List<SessionMemoryRecord>,
        jevBuckets: List<BucketStyleProfile>,
        personalBigramCount: Int,
        personalTrigramCount: Int,
        topWordChains: List<String>,
        dbSizeBytes: Long,
        nowMs: Long = System.currentTimeMillis(),
        timeZone: TimeZone = TimeZone.getDefault(),
    ): InsightsSnapshot {
        // One Calendar at nowMs in the given zone is the base for all later date math;
        // Calendar.MONTH is zero-based, hence the +1 on the month.
        val cal = Calendar.getInstance(timeZone).apply { timeInMillis = nowMs }
        val todayY = cal.get(Calendar.YEAR)
        val todayM = cal.get(Calendar.MONTH) + 1
        val todayKey = calendarDateKey(cal)
        // Cloned so that stepping back six days leaves cal untouched, because cal is later passed
        // to the streak, mini-chart and heatmap builders. Six days back plus today gives an
        // inclusive seven-day window, and Calendar rolls over month and year, so a window ending
        // on the 3rd starts late in the previous month.
        val cal7 = cal.clone() as Calendar
        cal7.add(Calendar.DAY_OF_YEAR, -6)
        val sevenDayStartKey = calendarDateKey(cal7)

        // The range-filtered days feed every headline total below; the unfiltered list is still
        // used for lifetime figures and the date index.
        val ranged = filterDailyForRange(
            dailyRecords = dailyRecords,
            range = range,
            todayKey = todayKey,
            sevenDayStartKey = sevenDayStartKey,
            todayY = todayY,
            todayM = todayM,
        )
        // Filtered history is used only for the measured speed calculation.
        val rangedHistory = filterHistoryByRange(
            history = history,
            range = range,
            todayKey = todayKey,
            sevenDayStartKey = sevenDayStartKey,
            todayY = todayY,
            todayM = todayM,
            timeZone = timeZone,
        )

        // Each counter is floored at zero before summing, so a negative stored value can never
        // shrink a total.
        val voiceChars = ranged.sumOf { it.voiceChars.coerceAtLeast(0) }
        val keyChars = ranged.sumOf { it.keyChars.coerceAtLeast(0) }
        val totalChars = voiceChars + keyChars
        val voiceCount = ranged.sumOf { it.voiceCount.coerceAtLeast(0) }
        val keyCommits = ranged.sumOf { it.keyCommits.coerceAtLeast(0) }
        val snippetHits = ranged.sumOf { it.snippetHits.coerceAtLeast(0) }
        val snippetSavedChars = ranged.sumOf { it.snippetSavedChars.coerceAtLeast(0) }
        val predictionHits = ranged.sumOf { it.predictionHits.coerceAtLeast(0) }
        val predictionSavedKeys = ranged.sumOf { it.predictionSavedKeys.coerceAtLeast(0) }
        // Lifetime totals over every record, regardless of range; they decide the cold-start flag
        // and fill the lifetime fields.
        val allTotalChars = dailyRecords.sumOf { it.totalChars.coerceAtLeast(0) }
        val allVoiceCount = dailyRecords.sumOf { it.voiceCount.coerceAtLeast(0) }
        val allKeyCommits = dailyRecords.sumOf { it.keyCommits.coerceAtLeast(0) }
        val allDaysWithData = dailyRecords.count { it.hasActivity }

        // JEV 累计
        val jevAdoptSessions = jevSessions.size
        // Adoptions are counted from two stores, the session interaction counts and the per-day
        // jevAdopts, and the larger wins; for example 3 session interactions against 7 daily
        // adopts gives 7.
        val jevInteractionsCum = jevSessions.sumOf { it.interactionCount.coerceAtLeast(0) }
        val jevOutputSessionsCum = dailyRecords.sumOf { it.jevAdopts.coerceAtLeast(0) }
        val jevInteractionsTotal = maxOf(jevInteractionsCum, jevOutputSessionsCum)
        // Cold start means no lifetime activity and no JEV interactions at all; a range that
        // happens to be empty while older data exists is not cold start.
        val isEmpty = allTotalChars == 0 && allVoiceCount == 0 && allKeyCommits == 0 && jevInteractionsTotal == 0
        val activeDays = ranged.count { it.hasActivity }
        // Lifetime active-day count, reported both as lifetimeActiveDays and as statsTrackedDays.
        val daysWithData = allDaysWithData

        // Triple holds (whether a measured speed exists, characters per minute, ratio to typing
        // speed); when no source qualifies it is (false, 0, 0f).
        val measuredWpmResult = computeMeasuredWpm(
            rangedDaily = ranged,
            rangedHistory = rangedHistory,
        )
        val measuredWhaleWpm = measuredWpmResult.first
        val wpm = measuredWpmResult.second
        val wpmRatio = measuredWpmResult.third

        // 节省时 = (语音字数/42 - 语音时长分钟数) + 短语省字/42 + 预判省键/90
        val totalVoiceDurationMs = ranged.sumOf { it.voiceDurationMs.coerceAtLeast(0L) }
        // Voice saving is the typing minutes for the dictated characters minus the minutes spent
        // speaking, floored at zero so slow dictation cannot give negative savings; for example
        // 420 characters spoken in 4 minutes gives 420/42 - 4 = 6.
        val typingMinSaved = (voiceChars / MOBILE_TYPING_CHARS_PER_MIN - totalVoiceDurationMs / 60_000.0).coerceAtLeast(0.0)
        // This part and the prediction part cannot be negative because their inputs are already
        // clamped sums.
        val snippetMinSaved = snippetSavedChars / MOBILE_TYPING_CHARS_PER_MIN
        val predictionMinSaved = predictionSavedKeys / PREDICTION_KEYS_PER_MIN
        val savedMinutesRaw = typingMinSaved + snippetMinSaved + predictionMinSaved
        // Totals of half a minute or more are rounded normally. Between 0.08 and 0.5 the result
        // shows as 1, but only if there were voice inputs, snippet hits or prediction hits, so a
        // small real saving does not read as zero. Anything else is 0; for example 0.3 minutes
        // with two voice inputs shows 1.
        val savedMinutes = when {
            savedMinutesRaw >= 0.5 -> savedMinutesRaw.roundToInt()
            savedMinutesRaw > 0.08 && (voiceCount > 0 || snippetHits > 0 || predictionHits > 0) -> 1
            else -> 0
        }

        // 语音平均延迟：无延迟样本时为 0。
        val latencySum = ranged.sumOf { it.voiceLatencySumMs.coerceAtLeast(0L) }
        val latencyN = ranged.sumOf { it.voiceLatencyCount.coerceAtLeast(0) }
        // Integer division truncates; for example 2,500 ms over 3 samples gives 833 ms.
        val avgVoiceLatencyMs = if (latencyN > 0) latencySum / latencyN else 0L

        // 助写倍率
        val hwRaw = ranged.sumOf { it.helpWriteRawChars.coerceAtLeast(0) }
        val hwPolished = ranged.sumOf { it.helpWritePolishedChars.coerceAtLeast(0) }
        val helpWriteCount = ranged.sumOf { it.helpWriteCount.coerceAtLeast(0) }
        // Ratio of polished to raw characters, clamped to 0.5–25; it is 0 when any of the three
        // counters is zero. For example 200 raw characters polished into 900 gives 4.5.
        val helpWriteRatio = if (helpWriteCount <= 0 || hwRaw <= 0 || hwPolished <= 0) 0f else (hwPolished.toFloat() / hwRaw).coerceIn(0.5f, 25f)

        // 离线占比
        val offlineCount = ranged.sumOf { it.offlineCount.coerceAtLeast(0) }
        val cloudCount = ranged.sumOf { it.cloudCount.coerceAtLeast(0) }
        val totalCount = offlineCount + cloudCount
        val hasReasoningCounts = totalCount > 0
        // Offline share of offline plus cloud runs; for example 3 offline and 1 cloud gives 75.
        // hasReasoningCounts lets the UI tell a true 0% from "no runs".
        val offlinePercent = if (totalCount > 0) (offlineCount * 100.0 / totalCount).roundToInt().coerceIn(0, 100) else 0

        // 全量按天索引（连签 / 迷你7日 / 热力图）
        val byDateKey = HashMap<Int, DailyStatsRecord>(dailyRecords.size * 2)
        for (r in dailyRecords) {
            val existing = byDateKey[r.dateKey]
            byDateKey[r.dateKey] = if (existing != null) mergeSameDay(existing, r) else r
        }

        // These three use the full index anchored at today and ignore the selected range.
        val streakDays = computeStreakDays(byDateKey = byDateKey, todayCal = cal)
        val mini7DayChars = buildMini7DayChars(byDateKey = byDateKey, todayCal = cal)
        val heatmapCells = buildHeatmap56Days(byDateKey = byDateKey, todayCal = cal)
        // The monthly trend always covers the current calendar year, whatever the range.
        val monthlyTrend = buildMonthlyTrend(
            dailyRecords = dailyRecords,
            currentYear = todayY,
            currentMonth = todayM,
        )

        // 24 hourly buckets summed across the filtered days; they feed both the hourly charts and
        // the rhythm headline.
        val hourlyVoice = sumHourly(ranged) { it.hourlyVoiceChars }
        val hourlyKey = sumHourly(ranged) { it.hourlyKeyChars }

        val schemeShares = buildSchemeShares(ranged)
        val intentShares = buildIntentShares(ranged)
        val topAppScenes = buildTopAppScenes(ranged)
        val jevStyleDnaItems = buildJevStyleDnaItems(jevBuckets, jevSessions)
        val jevAxisTendency = buildJevAxisTendency(jevBuckets, jevSessions)
        // Dictionary counts come straight from settings and are not range-filtered.
        val autoLearnedCount = settings.dictionary.count { it.source == DictionarySource.AUTO_LEARNED }
        val dictionarySize = settings.dictionary.size
        // Milestones are lifetime: all day records plus the larger of the two JEV adoption counts.
        val milestones = buildMilestones(
            allDailyRecords = dailyRecords,
            jevDnaItems = jevStyleDnaItems,
            jevInteractionsCum = jevInteractionsTotal,
        )
        val metaphorSentence = buildMetaphorLine(totalChars, savedMinutes)
        val rhythmHeadline = buildRhythmHeadline(hourlyVoice, hourlyKey)

        // When hasMeasuredWpm is false, averageWpm and speedMultiplier are both 0 rather than an
        // estimate.
        return InsightsSnapshot(
            range = range,
            isColdStart = isEmpty,
            totalChars = totalChars,
            voiceChars = voiceChars,
            keyChars = keyChars,
            voiceCount = voiceCount,
            keyCommits = keyCommits,
            savedMinutes = savedMinutes,
            averageWpm = wpm,
            hasMeasuredWpm = measuredWhaleWpm,
            speedMultiplier = wpmRatio,
            avgLatencyMs = avgVoiceLatencyMs,
            helpWriteLeverage = helpWriteRatio,
            offlinePercent = offlinePercent,
            hasOfflineSplitData = hasReasoningCounts,
            streakDays = streakDays,
            activeDaysInRange = activeDays,
            lifetimeActiveDays = daysWithData,
            lifetimeTotalChars = allTotalChars,
            metaphorLine = metaphorSentence,
            rhythmHeadline = rhythmHeadline,
            mini7DayChars = mini7DayChars,
            heatmapDays = heatmapCells,
            monthlyTrend = monthlyTrend,
            hourlyVoiceChars = hourlyVoice,
            hourlyKeyChars = hourlyKey,
            schemeShares = schemeShares,
            intentShares = intentShares,
            topAppScenes = topAppScenes,
            snippetHits = snippetHits,
            snippetSavedChars = snippetSavedChars,
            predictionHits = predictionHits,
            predictionSavedKeys = predictionSavedKeys,
            jevDnaItems = jevStyleDnaItems,
            jevAxisTendency = jevAxisTendency,
            jevSessionCount = jevAdoptSessions,
            jevTotalInteractions = jevInteractionsTotal,
            autoLearnedDictCount = autoLearnedCount,
            totalDictCount = dictionarySize,
            personalBigramCount = personalBigramCount.coerceAtLeast(0),
            personalTrigramCount = personalTrigramCount.coerceAtLeast(0),
            topWordChains = topWordChains,
            milestones = milestones,
            statsDbSizeBytes = dbSizeBytes.coerceAtLeast(0L),
            statsTrackedDays = daysWithData,
        )
    }

    /**
     * Sums the cloud token and voice-duration counters over the range. Range filtering repeats
     * filterDailyForRange inline, with the date keys built the same way as calendarDateKey.
     */
    fun buildTokenUsageSnapshot(
        range: StatsTimeRange,
        dailyRecords: List<DailyStatsRecord>,
        nowMs: Long = System.currentTimeMillis(),
        timeZone: TimeZone = TimeZone.getDefault(),
    ): TokenUsageSnapshot {
        val calNow = Calendar.getInstance(timeZone).apply { timeInMillis = nowMs }
        // yyyymmdd key for today: year*10,000 + month*100 + day.
        val todayCalActual = calNow.get(Calendar.YEAR) * 10_000 +
            (calNow.get(Calendar.MONTH) + 1) * 100 +
            calNow.get(Calendar.DAY_OF_MONTH)
        val calNowYear = calNow.get(Calendar.YEAR)
        val calNowMonth = calNow.get(Calendar.MONTH) + 1
        val todayCal = todayCalActual

        // A second Calendar at nowMs is moved back six days to give the inclusive start key of the
        // seven-day window.
        val cal7 = Calendar.getInstance(timeZone).apply { timeInMillis = nowMs }
        cal7.add(Calendar.DAY_OF_YEAR, -6)
        val sevenDayStartKey = cal7.get(Calendar.YEAR) * 10_000 +
            (cal7.get(Calendar.MONTH) + 1) * 100 +
            cal7.get(Calendar.DAY_OF_MONTH)

        // For a key Y*10,000 + M*100 + D, dividing by 10,000 gives Y and (key / 100) % 100 gives
        // M, which is how the month and year tests work.
        val ranged = dailyRecords.filter { rec ->
            when (range) {
                StatsTimeRange.ALL -> true
                StatsTimeRange.DAYS_7 -> rec.dateKey in sevenDayStartKey..todayCal
                StatsTimeRange.THIS_MONTH -> {
                    val recY = rec.dateKey / 10_000
                    val recM = (rec.dateKey / 100) % 100
                    recY == calNowYear && recM == calNowMonth
                }
                StatsTimeRange.THIS_YEAR -> rec.dateKey / 10_000 == calNowYear
            }
        }

        val promptTokens = ranged.sumOf { it.cloudPromptTokens.coerceAtLeast(0L) }
        // Each day's cached tokens are clamped to [0, that day's prompt tokens] and the sum is
        // capped at the total prompt tokens, so uncached prompt tokens can never go negative.
        val cachedTokens = ranged.sumOf { it.cloudCachedTokens.coerceIn(0L, it.cloudPromptTokens.coerceAtLeast(0L)) }
            .coerceAtMost(promptTokens)
        val uncachedPromptTokens = (promptTokens - cachedTokens).coerceAtLeast(0L)
        val completionTokens = ranged.sumOf { it.cloudCompletionTokens.coerceAtLeast(0L) }
        val reasoningTokens = ranged.sumOf { it.cloudReasoningTokens.coerceAtLeast(0L) }
        // Total counts prompt tokens, cached ones included, plus completion and reasoning tokens.
        val totalTokens = promptTokens + completionTokens + reasoningTokens
        // For example 1,500 cached out of 6,000 prompt tokens gives 25; with no prompt tokens the
        // share is 0.
        val cachedTokenPercent = if (promptTokens > 0L) {
            (cachedTokens * 100.0 / promptTokens).roundToInt().coerceIn(0, 100)
        } else {
            0
        }
        val estimatedCalls = ranged.sumOf { it.cloudEstimatedTokenCalls.coerceAtLeast(0) }
        val cloudVoiceDurationMs = ranged.sumOf { it.cloudVoiceDurationMs.coerceAtLeast(0L) }
        val offlineVoiceDurationMs = ranged.sumOf { it.offlineVoiceDurationMs.coerceAtLeast(0L) }
        val offlineCount = ranged.sumOf { it.offlineCount.coerceAtLeast(0) }
        // Feature breakdown keeps at most 8 rows, labelled through TokenFeatureKeys; with no
        // otherLabel, features beyond the eighth are dropped, not folded.
        val tokenByFeature = buildTokenShareItems(
            rangedDay = ranged,
            selector = { it.tokenByFeature },
            labelProvider = { TokenFeatureKeys.displayNameForKey(it) },
            maxItems = 8,
        )
        // Model breakdown keeps at most 6 rows and folds the tail into one "other" row; model keys
        // double as their labels.
        val tokenByModel = buildTokenShareItems(
            rangedDay = ranged,
            selector = { it.tokenByModel },
            labelProvider = { it },
            maxItems = 6,
            otherLabel = "其他模型",
        )
        return TokenUsageSnapshot(
            range = range,
            hasData = totalTokens > 0L || cloudVoiceDurationMs > 0L || offlineVoiceDurationMs > 0L || offlineCount > 0,
            totalTokens = totalTokens,
            promptTokens = promptTokens,
            cachedTokens = cachedTokens,
            uncachedPromptTokens = uncachedPromptTokens,
            visibleOutputTokens = completionTokens,
            reasoningTokens = reasoningTokens,
            cacheHitPercent = cachedTokenPercent,
            estimatedCallCount = estimatedCalls,
            cloudVoiceDurationMs = cloudVoiceDurationMs,
            offlineVoiceDurationMs = offlineVoiceDurationMs,
            offlineSavedCloudCalls = offlineCount,
            byFeature = tokenByFeature,
            byModel = tokenByModel,
        )
    }

    /**
     * Merges one map per day into totals under trimmed keys, skipping blank keys and non-positive
     * values. The LinkedHashMap keeps first-seen order, and the stable descending sort keeps that
     * order among equal totals.
     */
    private fun buildTokenShareItems(
        rangedDay: List<DailyStatsRecord>,
        selector: (DailyStatsRecord) -> Map<String, Long>,
        labelProvider: (String) -> String,
        maxItems: Int,
        otherLabel: String? = null,
    ): List<TokenShareItem> {
        val merged = LinkedHashMap<String, Long>()
        for (day in rangedDay) {
            selector(day).forEach { (key, value) ->
                val normalized = key.trim()
                if (normalized.isEmpty() || value <= 0L) return@forEach
                merged[normalized] = (merged[normalized] ?: 0L) + value
            }
        }
        if (merged.isEmpty()) return emptyList()
        val sorted = merged.entries.sortedByDescending { it.value }
        // With otherLabel and more than maxItems entries, the largest maxItems-1 are kept and the
        // rest are summed into one row, so exactly maxItems rows are shown; for example 9 models
        // with maxItems 6 gives 5 models plus one row summing the other 4.
        val displayRows = if (otherLabel != null && sorted.size > maxItems) {
            val head = sorted.take(maxItems - 1).map { it.key to it.value }
            val otherTokens = sorted.drop(maxItems - 1).sumOf { it.value }
            head + (otherLabel to otherTokens)
        } else {
            sorted.take(maxItems).map { it.key to it.value }
        }
        // Percentages are taken over the rows shown, so when rows are truncated the visible rows
        // still add up to 100.
        val total = displayRows.sumOf { it.second }.coerceAtLeast(1L)
        val percents = computeNormalizedLongPercents(displayRows.map { it.second }, total)
        return displayRows.mapIndexed { index, (key, tokens) ->
            TokenShareItem(
                key = key,
                label = if (key == otherLabel) otherLabel else labelProvider(key),
                tokens = tokens,
                percent = percents[index],
            )
        }
    }

    /**
     * Rounds each value's share to a whole percent with a floor of 1, then adds the rounding
     * difference to the row with the largest value so the list sums to 100, that row also floored
     * at 1. For example 995,1,1,1,1,1 out of 1,000 rounds to 100,1,1,1,1,1 (sum 105), and the
     * first row becomes 95.
     */
    private fun computeNormalizedLongPercents(values: List<Long>, total: Long): List<Int> {
        if (values.isEmpty()) return emptyList()
        val safeTotal = total.coerceAtLeast(1L).toDouble()
        val raw = values.map { (it * 100.0 / safeTotal).roundToInt().coerceAtLeast(1) }.toMutableList()
        val diff = 100 - raw.sum()
        if (diff != 0) {
            // maxByOrNull returns the first index among equal maxima, so ties adjust the earliest
            // row.
            val maxIndex = values.indices.maxByOrNull { values[it] } ?: 0
            raw[maxIndex] = (raw[maxIndex] + diff).coerceAtLeast(1)
        }
        return raw
    }

    /**
     * Two sources are possible: history entries of at least 3 s with non-empty polished text, or
     * days of at least 3 s of voice with characters. History wins if its total reaches 3 s, has
     * characters and covers at least half the daily duration; otherwise days are used; otherwise
     * there is no measurement. For example 60 s of history against 200 s of daily voice fails the
     * half test (60 < 100), so the daily figures are used.
     */
    private fun computeMeasuredWpm(
        rangedDaily: List<DailyStatsRecord>,
        rangedHistory: List<HistoryRecord>,
    ): Triple<Boolean, Int, Float> {
        val historyDuration = rangedHistory.filter { it.durationMs >= MIN_VALID_WPM_DURATION_MS && it.polishedText.isNotEmpty() }
        val historyDurationMs = historyDuration.sumOf { it.durationMs }
        val historyChars = historyDuration.sumOf { it.polishedText.length }
        val dailyDurationMs = rangedDaily.filter { it.voiceDurationMs >= MIN_VALID_WPM_DURATION_MS && it.voiceChars > 0 }
            .sumOf { it.voiceDurationMs }
        val dailyChars = rangedDaily.filter { it.voiceDurationMs >= MIN_VALID_WPM_DURATION_MS && it.voiceChars > 0 }
            .sumOf { it.voiceChars }
        val (usedChars, usedDurationMs) = when {
            historyDurationMs >= MIN_VALID_WPM_DURATION_MS && historyChars > 0 && historyDurationMs >= dailyDurationMs / 2 ->
                historyChars to historyDurationMs
            dailyDurationMs >= MIN_VALID_WPM_DURATION_MS && dailyChars > 0 ->
                dailyChars to dailyDurationMs
            else -> return Triple(false, 0, 0f)
        }
        val minutes = usedDurationMs / 60_000.0
        if (minutes <= 0.0) return Triple(false, 0, 0f)
        // Characters per minute are clamped to 30–360 and the ratio to the typing baseline to 1–8;
        // for example 126 characters in one minute gives 126 and a ratio of 3.0, while 20 per
        // minute becomes 30 and a ratio of 1.
        val cpm = (usedChars / minutes).roundToInt().coerceIn(30, 360)
        val ratio = (cpm / MOBILE_TYPING_CHARS_PER_MIN.toFloat()).coerceIn(1f, 8f)
        return Triple(true, cpm, ratio)
    }

    /**
     * Keeps the day records whose dateKey falls in the range; ALL returns the input list itself.
     */
    private fun filterDailyForRange(
        dailyRecords: List<DailyStatsRecord>,
        range: StatsTimeRange,
        todayKey: Int,
        sevenDayStartKey: Int,
        todayY: Int,
        todayM: Int,
    ): List<DailyStatsRecord> {
        return when (range) {
            StatsTimeRange.DAYS_7 ->
                dailyRecords.filter { it.dateKey in sevenDayStartKey..todayKey }
            StatsTimeRange.THIS_MONTH ->
                dailyRecords.filter {
                    val recY = it.dateKey / 10_000
                    val recM = (it.dateKey / 100) % 100
                    recY == todayY && recM == todayM
                }
            StatsTimeRange.THIS_YEAR ->
                dailyRecords.filter { it.dateKey / 10_000 == todayY }
            StatsTimeRange.ALL -> dailyRecords
        }
    }

    /** 按时间范围筛选历史记录（时间戳按给定时区换算为日期键）。 */
    private fun filterHistoryByRange(
        history: List<HistoryRecord>,
        range: StatsTimeRange,
        todayKey: Int,
        sevenDayStartKey: Int,
        todayY: Int,
        todayM: Int,
        timeZone: TimeZone,
    ): List<HistoryRecord> {
        // An empty list or the ALL range is returned as is, without converting any timestamps.
        if (history.isEmpty() || range == StatsTimeRange.ALL) return history
        // monthKey is year*100 + month, compared with dateKey / 100, which drops the day part.
        val monthKey = todayY * 100 + todayM
        return history.filter { record ->
            val dateKey = DailyStatsStore.toDateKey(record.timestamp, timeZone)
            when (range) {
                StatsTimeRange.DAYS_7 -> dateKey in sevenDayStartKey..todayKey
                StatsTimeRange.THIS_MONTH -> dateKey / 100 == monthKey
                StatsTimeRange.THIS_YEAR -> dateKey / 10_000 == todayY
                StatsTimeRange.ALL -> true
            }
        }
    }

    /**
     * Builds a yyyymmdd key; keys sort in calendar order as plain integers, which is why the range
     * tests can use `in start..end`.
     */
    private fun calendarDateKey(cal: Calendar): Int =
        cal.get(Calendar.YEAR) * 10_000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH)

    /** 合并相同 dateKey 的两份记录。 */
    private fun mergeSameDay(a: DailyStatsRecord, b: DailyStatsRecord): DailyStatsRecord {
        return DailyStatsRecord(
            dateKey = a.dateKey,
            voiceChars = a.voiceChars + b.voiceChars,
            voiceCount = a.voiceCount + b.voiceCount,
            voiceDurationMs = a.voiceDurationMs + b.voiceDurationMs,
            voiceLatencySumMs = a.voiceLatencySumMs + b.voiceLatencySumMs,
            voiceLatencyCount = a.voiceLatencyCount + b.voiceLatencyCount,
            helpWriteRawChars = a.helpWriteRawChars + b.helpWriteRawChars,
            helpWritePolishedChars = a.helpWritePolishedChars + b.helpWritePolishedChars,
            helpWriteCount = a.helpWriteCount + b.helpWriteCount,
            keyChars = a.keyChars + b.keyChars,
            keyCommits = a.keyCommits + b.keyCommits,
            offlineCount = a.offlineCount + b.offlineCount,
            cloudCount = a.cloudCount + b.cloudCount,
            snippetHits = a.snippetHits + b.snippetHits,
            snippetSavedChars = a.snippetSavedChars + b.snippetSavedChars,
            predictionHits = a.predictionHits + b.predictionHits,
            predictionSavedKeys = a.predictionSavedKeys + b.predictionSavedKeys,
            jevAdopts = a.jevAdopts + b.jevAdopts,
            hourlyVoiceChars = (0 until 24).map { h ->
                (a.hourlyVoiceChars.getOrNull(h) ?: 0) + (b.hourlyVoiceChars.getOrNull(h) ?: 0)
            },
            hourlyKeyChars = (0 until 24).map { h ->
                (a.hourlyKeyChars.getOrNull(h) ?: 0) + (b.hourlyKeyChars.getOrNull(h) ?: 0)
            },
            schemeChars = mergeMaps(a.schemeChars, b.schemeChars),
            intentCounts = mergeMaps(a.intentCounts, b.intentCounts),
            appCounts = mergeMaps(a.appCounts, b.appCounts),
            styleCounts = mergeMaps(a.styleCounts, b.styleCounts),
            cloudPromptTokens = a.cloudPromptTokens + b.cloudPromptTokens,
            cloudCachedTokens = (a.cloudCachedTokens + b.cloudCachedTokens)
                .coerceAtMost(a.cloudPromptTokens + b.cloudPromptTokens),
            cloudCompletionTokens = a.cloudCompletionTokens + b.cloudCompletionTokens,
            cloudReasoningTokens = a.cloudReasoningTokens + b.cloudReasoningTokens,
            cloudEstimatedTokenCalls = a.cloudEstimatedTokenCalls + b.cloudEstimatedTokenCalls,
            cloudVoiceDurationMs = a.cloudVoiceDurationMs + b.cloudVoiceDurationMs,
            offlineVoiceDurationMs = a.offlineVoiceDurationMs + b.offlineVoiceDurationMs,
            tokenByModel = mergeLongMaps(a.tokenByModel, b.tokenByModel),
            tokenByFeature = mergeLongMaps(a.tokenByFeature, b.tokenByFeature),
        )
    }

    /**
     * When one side is empty the other map is returned unchanged. Otherwise a's entries come
     * first, then b's new keys, and shared keys are summed; for example {x:2} plus {x:3, y:1}
     * gives {x:5, y:1}.
     */
    private fun mergeMaps(a: Map<String, Int>, b: Map<String, Int>): Map<String, Int> {
        if (a.isEmpty()) return b
        if (b.isEmpty()) return a
        val out = LinkedHashMap<String, Int>(a.size + b.size)
        out.putAll(a)
        b.forEach { (k, v) -> out[k] = (out[k] ?: 0) + v }
        return out
    }

    /**
     * Same merge as mergeMaps for Long-valued token maps.
     */
    private fun mergeLongMaps(a: Map<String, Long>, b: Map<String, Long>): Map<String, Long> {
        if (a.isEmpty()) return b
        if (b.isEmpty()) return a
        val out = LinkedHashMap<String, Long>(a.size + b.size)
        out.putAll(a)
        b.forEach { (k, v) -> out[k] = (out[k] ?: 0L) + v }
        return out
    }

    /** 当前连续活跃天数：今天无活动时从昨天起算，中断即停。 */
    private fun computeStreakDays(
        byDateKey: Map<Int, DailyStatsRecord>,
        todayCal: Calendar,
    ): Int {
        var streak = 0
        val cal = todayCal.clone() as Calendar
        val todayKey = calendarDateKey(cal)
        // When today has no activity yet, counting starts at yesterday, so an unbroken run up to
        // yesterday still counts; for example yesterday and the day before active, three days ago
        // idle, gives 2.
        val todayActive = byDateKey[todayKey]?.hasActivity == true
        if (!todayActive) {
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }
        // The 3,650-step cap bounds the backward walk; the walk stops at the first day with no
        // record or no activity.
        while (streak < 3650) {
            val key = calendarDateKey(cal)
            if (byDateKey[key]?.hasActivity != true) break
            streak++
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }
        return streak
    }

    /** 近 7 天逐日总字数（顺序：6 天前 → 今天）。 */
    private fun buildMini7DayChars(
        byDateKey: Map<Int, DailyStatsRecord>,
        todayCal: Calendar,
    ): List<Int> {
        val out = ArrayList<Int>(7)
        // A fresh clone for each offset keeps every step relative to today; days with no record
        // give 0.
        for (offset in 6 downTo 0) {
            val cal = todayCal.clone() as Calendar
            cal.add(Calendar.DAY_OF_YEAR, -offset)
            val key = calendarDateKey(cal)
            out.add(byDateKey[key]?.totalChars ?: 0)
        }
        return out
    }

    /**
     * 近 56 天热力图格子（顺序：55 天前 → 今天）。level 按非零日分位划分；
     * 非零日不足 4 天或分位重合时改按与峰值之比划分。
     */
    private fun buildHeatmap56Days(
        byDateKey: Map<Int, DailyStatsRecord>,
        todayCal: Calendar,
    ): List<HeatmapDayCell> {
        val rawCells = ArrayList<Triple<Int, String, DailyStatsRecord?>>(56)
        for (offset in 55 downTo 0) {
            val cal = todayCal.clone() as Calendar
            cal.add(Calendar.DAY_OF_YEAR, -offset)
            val key = calendarDateKey(cal)
            // Label is month and day only, with no year.
            val label = "${cal.get(Calendar.MONTH) + 1}月${cal.get(Calendar.DAY_OF_MONTH)}日"
            rawCells.add(Triple(key, label, byDateKey[key]))
        }
        // Only days with a positive total enter the sorted list used for the quartiles and the
        // peak.
        val vals = rawCells.mapNotNull { it.third?.totalChars?.takeIf { v -> v > 0 } }.sorted()
        val maxV = vals.lastOrNull() ?: 0

        // Quartile cut points taken by index; for example 8 values give indexes 2, 4 and 6.
        val m1 = if (vals.size >= 4) vals[(vals.size * 0.25).toInt()] else 0
        val m2 = if (vals.size >= 4) vals[(vals.size * 0.5).toInt()] else 0
        val m3 = if (vals.size >= 4) vals[(vals.size * 0.75).toInt()] else 0
        // Ratio levels apply when there are fewer than 4 non-zero days or the lower and upper cut
        // points are equal, because then the quartile bands would collapse.
        val useRatioLevels = vals.size < 4 || m1 == m3

        return rawCells.map { (dateKey, dateLabel, rec) ->
            val v = rec?.totalChars ?: 0
            val level = when {
                // No record, or an inactive record with no characters, is level 0; a day with
                // activity but zero characters is level 1.
                rec == null || (!rec.hasActivity && v == 0) -> 0
                v == 0 || maxV <= 0 -> 1
                useRatioLevels -> {
                    // For example a peak of 1,000 and a day of 500 gives a ratio of 0.5, which is
                    // level 2.
                    val ratio = v.toFloat() / maxV
                    when {
                        ratio <= 0.25f -> 1
                        ratio <= 0.55f -> 2
                        ratio <= 0.85f -> 3
                        else -> 4
                    }
                }
                // For example values 10..80 in steps of 10 give cut points 30, 50 and 70, so 60 is
                // level 3 and 80 is level 4.
                v <= m1 -> 1
                v <= m2 -> 2
                v <= m3 -> 3
                else -> 4
            }
            // The app with the highest count that day, or an empty string when there is no record
            // or no app counts.
            val topApp = rec?.appCounts?.maxByOrNull { it.value }?.key.orEmpty()
            HeatmapDayCell(
                dateKey = dateKey,
                dateLabel = dateLabel,
                voiceChars = rec?.voiceChars ?: 0,
                keyChars = rec?.keyChars ?: 0,
                voiceCount = rec?.voiceCount ?: 0,
                topAppName = topApp,
                intensityLevel = level,
            )
        }
    }

    /**
     * Arrays of 13 let the month number index them directly; slot 0 is never used. Records from
     * other years or with month digits outside 1–12 are skipped, and months after the current one
     * are marked isFuture.
     */
    private fun buildMonthlyTrend(
        dailyRecords: List<DailyStatsRecord>,
        currentYear: Int,
        currentMonth: Int,
    ): List<MonthlyTrendPoint> {
        val voiceByMonth = IntArray(13)
        val keyByMonth = IntArray(13)
        for (r in dailyRecords) {
            val recY = r.dateKey / 10_000
            if (recY != currentYear) continue
            val m = (r.dateKey / 100) % 100
            if (m !in 1..12) continue
            voiceByMonth[m] += r.voiceChars.coerceAtLeast(0)
            keyByMonth[m] += r.keyChars.coerceAtLeast(0)
        }
        return (1..12).map { month ->
            MonthlyTrendPoint(
                year = currentYear,
                month = month,
                label = "${month}月",
                voiceChars = voiceByMonth[month],
                keyChars = keyByMonth[month],
                isFuture = month > currentMonth,
            )
        }
    }

    /**
     * Reads at most 24 entries from each record's list and floors each at zero, so short lists are
     * fine and longer ones are cut.
     */
    private fun sumHourly(
        records: List<DailyStatsRecord>,
        picker: (DailyStatsRecord) -> List<Int>,
    ): List<Int> {
        val out = IntArray(24)
        for (r in records) {
            val arr = picker(r)
            for (h in 0 until minOf(24, arr.size)) {
                out[h] += arr[h].coerceAtLeast(0)
            }
        }
        return out.toList()
    }

    /**
     * Blank keys and non-positive values are skipped and every remaining scheme is kept, with no
     * cap; names come from SchemeStatsKeys.
     */
    private fun buildSchemeShares(records: List<DailyStatsRecord>): List<SchemeShareItem> {
        val merged = LinkedHashMap<String, Int>()
        for (r in records) {
            for ((key, value) in r.schemeChars) {
                if (key.isBlank() || value <= 0) continue
                merged[key] = (merged[key] ?: 0) + value
            }
        }
        if (merged.isEmpty()) return emptyList()
        val sorted = merged.entries.sortedByDescending { it.value }
        val total = sorted.sumOf { it.value }.coerceAtLeast(1)
        val percents = computeNormalizedPercents(sorted.map { it.value }, total)
        return sorted.mapIndexed { index, entry ->
            SchemeShareItem(
                key = entry.key,
                displayName = SchemeStatsKeys.displayNameForKey(entry.key),
                chars = entry.value,
                percent = percents[index],
            )
        }
    }

    private fun buildIntentShares(records: List<DailyStatsRecord>): List<IntentShareItem> {
        val merged = LinkedHashMap<VoiceIntentMode, Int>()
        for (r in records) {
            for ((key, value) in r.intentCounts) {
                if (value <= 0) continue
                // Keys are parsed as VoiceIntentMode enum names; a name that does not parse is
                // dropped silently instead of failing the snapshot.
                val mode = runCatching { VoiceIntentMode.valueOf(key) }.getOrNull() ?: continue
                merged[mode] = (merged[mode] ?: 0) + value
            }
        }
        if (merged.isEmpty()) return emptyList()
        val sorted = merged.entries.sortedByDescending { it.value }
        val total = sorted.sumOf { it.value }.coerceAtLeast(1)
        val percents = computeNormalizedPercents(sorted.map { it.value }, total)
        return sorted.mapIndexed { index, entry ->
            IntentShareItem(
                mode = entry.key,
                label = entry.key.label,
                count = entry.value,
                percent = percents[index],
            )
        }
    }

    /**
     * Names are trimmed, and empty names, the unknown-app placeholder and non-positive counts are
     * skipped.
     */
    private fun buildTopAppScenes(records: List<DailyStatsRecord>): List<AppSceneShareItem> {
        val merged = LinkedHashMap<String, Int>()
        for (r in records) {
            for ((name, count) in r.appCounts) {
                val key = name.trim()
                if (key.isEmpty() || key == "未知应用" || count <= 0) continue
                merged[key] = (merged[key] ?: 0) + count
            }
        }
        if (merged.isEmpty()) return emptyList()
        // Percentages are taken against every app, not just the six shown, and each is clamped to
        // 1–100 on its own, so the visible rows need not add up to 100.
        val total = merged.values.sum().coerceAtLeast(1)
        return merged.entries
            .sortedByDescending { it.value }
            .take(6)
            .map { entry ->
                AppSceneShareItem(
                    appName = entry.key,
                    sceneCategory = classifySceneCategory(entry.key),
                    count = entry.value,
                    percent = (entry.value * 100.0 / total).roundToInt().coerceIn(1, 100),
                )
            }
    }

    /**
     * For each style feature, counters are gathered from the GLOBAL bucket (only when the feature
     * allows global scope), every other bucket and every session. A counter locked off by the user
     * is always dropped; a locked-on counter is always kept; the rest are kept if active or if
     * they have seen any opportunity. The best counter is the largest by locked-on, then
     * effectiveActive, then opportunity count, then EMA, with the EMA inverted for
     * COMPRESS_LENGTH. Features with no candidate yield no item.
     */
    private fun buildJevStyleDnaItems(
        buckets: List<BucketStyleProfile>,
        sessions: List<SessionMemoryRecord>,
    ): List<JevStyleDnaItem> {
        val globalBucket = buckets.firstOrNull { it.bucketKey == "GLOBAL" }
        val snippetBuckets = buckets.filter { it.bucketKey != "GLOBAL" }
        return StyleFeatureKey.entries.mapNotNull { key ->
            val candidates = buildList {
                if (key.allowGlobalScope && globalBucket != null) {
                    globalBucket.featureCounters[key]?.let(::add)
                }
                snippetBuckets.forEach { bucket ->
                    bucket.featureCounters[key]?.let(::add)
                }
                sessions.forEach { record ->
                    record.featureCounters[key]?.let(::add)
                }
            }.filter {
                it.userOverride == true ||
                    (it.userOverride != false && (it.isActive || it.opportunityCount > 0))
            }
            val counter = candidates
                .maxWithOrNull(
                    compareBy<FeatureCounter>({ it.userOverride == true })
                        .thenBy { it.effectiveActive }
                        .thenBy { it.opportunityCount }
                        .thenBy { if (key == StyleFeatureKey.COMPRESS_LENGTH) 1.0 - it.emaValue else it.emaValue },
                )
                ?: return@mapNotNull null
            val requiredAdoptions = requiredOpportunitiesFor(key)
            val userLocked = counter.userOverride == true
            val active = counter.effectiveActive
            // A locked item with no samples shows full confidence; otherwise confidence is the EMA
            // as a percent, inverted for COMPRESS_LENGTH, so an EMA of 0.3 there reads 70.
            val confidencePercent = if (userLocked && counter.opportunityCount == 0) {
                100
            } else {
                when (key) {
                    StyleFeatureKey.COMPRESS_LENGTH ->
                        ((1.0 - counter.emaValue.coerceIn(0.0, 1.0)) * 100.0).roundToInt()
                    else -> (counter.emaValue.coerceIn(0.0, 1.0) * 100.0).roundToInt()
                }
            }
            val ruleText = JevPreferenceLearner.formatRuleText(key, counter)
            // The locked state takes priority over active in the text, matching the ranking above.
            val description = when {
                userLocked ->
                    "你已手动锁定此项语体习惯：" + ruleText + "，Jev 军师生成回复时将始终遵循。"
                active ->
                    "已在 ${counter.opportunityCount} 次真实采纳中稳定识别到你的表达偏好（置信度 $confidencePercent%），Jev 军师会自动应用「" + ruleText + "」。"
                else ->
                    "端侧正在安静观察你的改稿倾向（已累计 ${counter.opportunityCount}/$requiredAdoptions 次样本），稳定后将自动生效。"
            }
            JevStyleDnaItem(
                key = key,
                title = key.displayTitle,
                isActive = active,
                isManualOverride = userLocked,
                currentCount = counter.opportunityCount.coerceAtLeast(0),
                requiredCount = requiredAdoptions,
                emaPercent = confidencePercent.coerceIn(0, 100),
                explanation = description,
            )
        }.sortedWith(
            compareByDescending<JevStyleDnaItem> { it.isManualOverride }
                .thenByDescending { it.isActive }
                .thenByDescending { it.emaPercent }
                .thenByDescending { it.currentCount },
        )
    }

    private fun buildJevAxisTendency(
        buckets: List<BucketStyleProfile>,
        sessions: List<SessionMemoryRecord>,
    ): JevAxisTendencySummary? {
        val globalBucket = buckets.firstOrNull { it.bucketKey == "GLOBAL" }
        val stats = collectAxisStats(buckets, sessions, globalBucket)
        // Chooses the axis group with the most samples; returns null when no group has any.
        val pick = stats.entries
            .filter { it.value.sampleCount > 0 }
            .maxByOrNull { it.value.sampleCount }
            ?: return null
        val axisStats = pick.value.sanitized()
        val percents = JevPreferenceLearner.normalizeToIntPercentages(axisStats.probs)
        return JevAxisTendencySummary(
            group = pick.key,
            groupTitle = axisGroupTitle(pick.key),
            sampleCount = axisStats.sampleCount,
            labels = pick.key.axisLabels,
            percents = percents,
        )
    }

    /** 轴统计来源优先级：GLOBAL 桶 → 各桶加权汇总 → 会话加权汇总。 */
    private fun collectAxisStats(
        buckets: List<BucketStyleProfile>,
        sessions: List<SessionMemoryRecord>,
        globalBucket: BucketStyleProfile?,
    ): Map<JevAxisGroup, AxisPreferenceStats> {
        // The GLOBAL bucket's whole map is used as soon as any of its axes has samples; groups
        // with zero samples stay in the map but are filtered out by buildJevAxisTendency.
        globalBucket?.axisStats
            ?.takeIf { it.values.any { axis -> axis.sampleCount > 0 } }
            ?.let { return it.mapValues { (_, v) -> v.sanitized() } }

        // This check also covers the GLOBAL bucket, which is still in the list here.
        if (buckets.any { bucket -> bucket.axisStats.values.any { axis -> axis.sampleCount > 0 } }) {
            return aggregateAxisStats(buckets.map { it.axisStats })
        }
        return aggregateAxisStats(sessions.map { it.axisStats })
    }

    /**
     * Per group, averages the three probabilities weighted by sample count, sums the samples and
     * keeps the latest update time. For example [0.6,0.3,0.1] with 10 samples and [0.2,0.4,0.4]
     * with 30 give [0.3,0.375,0.325] with 40. Groups with no samples are left out.
     */
    private fun aggregateAxisStats(
        statsList: List<Map<JevAxisGroup, AxisPreferenceStats>>,
    ): Map<JevAxisGroup, AxisPreferenceStats> {
        return JevAxisGroup.entries.mapNotNull { group ->
            var weightSum = 0
            var updatedAtMax = 0L
            val blended = DoubleArray(3)
            statsList.forEach { map ->
                val stats = map[group]?.sanitized() ?: return@forEach
                if (stats.sampleCount <= 0) return@forEach
                weightSum += stats.sampleCount
                updatedAtMax = maxOf(updatedAtMax, stats.updatedAtMs)
                for (index in 0 until 3) {
                    blended[index] += stats.probs[index].toDouble() * stats.sampleCount
                }
            }
            if (weightSum <= 0) return@mapNotNull null
            group to AxisPreferenceStats(
                probs = (0 until 3).map { index -> blended[index] / weightSum },
                sampleCount = weightSum,
                updatedAtMs = updatedAtMax,
            ).sanitized()
        }.toMap()
    }

    /** 里程碑：基于全量 daily 记录与 JEV 数据计算达成状态与进度。 */
    private fun buildMilestones(
        allDailyRecords: List<DailyStatsRecord>,
        jevDnaItems: List<JevStyleDnaItem>,
        jevInteractionsCum: Int,
    ): List<MilestoneItem> {
        val allChars = allDailyRecords.sumOf { it.totalChars.coerceAtLeast(0) }
        val allVoice = allDailyRecords.sumOf { it.voiceCount.coerceAtLeast(0) }
        val allKeyChars = allDailyRecords.sumOf { it.keyChars.coerceAtLeast(0) }
        val allSnippet = allDailyRecords.sumOf { it.snippetHits.coerceAtLeast(0) }
        val offline = allDailyRecords.sumOf { it.offlineCount.coerceAtLeast(0) }
        val cloud = allDailyRecords.sumOf { it.cloudCount.coerceAtLeast(0) }
        val offlineTotal = offline + cloud
        val offlinePercent = if (offlineTotal > 0) (offline * 100.0 / offlineTotal).roundToInt().coerceIn(0, 100) else 0
        val evolvedCount = jevDnaItems.count { it.isActive }

        // The target stays 10,000 even after the title switches at 100,000; for example 2,500
        // characters give 25%.
        val milestoneExpressionTarget = 10_000
        val milestoneExpressionDone = allChars >= milestoneExpressionTarget
        val milestoneExpressionTitle = if (allChars >= 100_000) "十万字表达" else "万字表达"
        val milestoneExpressionDesc = if (allChars >= 100_000) {
            "累计语音与键盘输出突破 100,000 字"
        } else {
            "累计语音与键盘输出满 10,000 字"
        }
        // Every unfinished milestone is capped at 99%, so 100% appears only together with
        // unlocked.
        val milestoneExpressionPercent = if (milestoneExpressionDone) {
            100
        } else {
            ((allChars * 100L) / milestoneExpressionTarget.toLong()).toInt().coerceIn(0, 99)
        }
        val milestoneExpressionProgress = if (milestoneExpressionDone) {
            "已达成 · 累计 ${allChars.formatCount()} 字"
        } else {
            "${allChars.formatCount()} / ${milestoneExpressionTarget.formatCount()} 字"
        }

        val milestoneVoiceDone = allVoice >= 100
        // The target is 100 inputs, so the percent equals the count until unlocked.
        val milestoneVoicePercent = if (milestoneVoiceDone) 100 else (allVoice * 100 / 100).coerceIn(0, 99)

        val milestoneKeyboardDone = allKeyChars >= 10_000
        val milestoneKeyboardPercent = if (milestoneKeyboardDone) {
            100
        } else {
            ((allKeyChars * 100L) / 10_000L).toInt().coerceIn(0, 99)
        }

        val milestoneSnippetDone = allSnippet >= 30
        val milestoneSnippetPercent = if (milestoneSnippetDone) 100 else (allSnippet * 100 / 30).coerceIn(0, 99)

        // Needs both at least 10 offline runs and a share of at least 50%; progress is the lower
        // of the two partial progresses. For example 8 offline and 2 cloud give a count part of 80
        // and a share part capped at 100, so 80.
        val milestoneOfflineGuardDone = offline >= 10 && offlinePercent >= 50
        val milestoneOfflineGuardPercent = when {
            milestoneOfflineGuardDone -> 100
            else -> {
                val countPart = (offline * 100 / 10).coerceIn(0, 100)
                val pctPart = if (offline > 0) (offlinePercent * 100 / 50).coerceIn(0, 100) else 0
                minOf(countPart, pctPart).coerceIn(0, 99)
            }
        }

        // Either two active habits or five adoptions unlock it, and progress is the larger
        // partial; for example 1 habit and 2 adoptions give max(50, 40) = 50.
        val milestoneJevDone = evolvedCount >= 2 || jevInteractionsCum >= 5
        val milestoneJevPercent = if (milestoneJevDone) {
            100
        } else {
            maxOf(evolvedCount * 100 / 2, jevInteractionsCum * 100 / 5).coerceIn(0, 99)
        }

        return listOf(
            MilestoneItem(
                id = "chars_expression",
                glyph = "📖",
                title = milestoneExpressionTitle,
                description = milestoneExpressionDesc,
                unlocked = milestoneExpressionDone,
                progressPercent = milestoneExpressionPercent,
                progressText = milestoneExpressionProgress,
            ),
            MilestoneItem(
                id = "voice_master",
                glyph = "🎙",
                title = "口述达人",
                description = "累计完成 100 次语音输入",
                unlocked = milestoneVoiceDone,
                progressPercent = milestoneVoicePercent,
                progressText = if (milestoneVoiceDone) "已达成 · $allVoice 次" else "$allVoice / 100 次",
            ),
            MilestoneItem(
                id = "keyboard_artisan",
                glyph = "⌨",
                title = "键盘匠人",
                description = "键盘累计输出满 10,000 字",
                unlocked = milestoneKeyboardDone,
                progressPercent = milestoneKeyboardPercent,
                progressText = if (milestoneKeyboardDone) {
                    "已达成 · ${allKeyChars.formatCount()} 字"
                } else {
                    "${allKeyChars.formatCount()} / 10,000 字"
                },
            ),
            MilestoneItem(
                id = "snippet_magician",
                glyph = "⚡",
                title = "短语魔术师",
                description = "快捷短语累计命中 30 次",
                unlocked = milestoneSnippetDone,
                progressPercent = milestoneSnippetPercent,
                progressText = if (milestoneSnippetDone) "已达成 · $allSnippet 次" else "$allSnippet / 30 次",
            ),
            MilestoneItem(
                id = "offline_guardian",
                glyph = "🔒",
                title = "离线守护者",
                description = "本机离线推理满 10 次且占比 ≥ 50%",
                unlocked = milestoneOfflineGuardDone,
                progressPercent = milestoneOfflineGuardPercent,
                progressText = if (milestoneOfflineGuardDone) {
                    "已达成 · 离线占比 $offlinePercent%"
                } else {
                    "${offline}/10 次 · 占比 $offlinePercent%"
                },
            ),
            MilestoneItem(
                id = "jev_partner",
                glyph = "✦",
                title = "军师默契派",
                description = "习得 2 条语体习惯或采纳军师 5 次",
                unlocked = milestoneJevDone,
                progressPercent = milestoneJevPercent,
                progressText = if (milestoneJevDone) {
                    "已达成 · $evolvedCount 条习惯 / $jevInteractionsCum 次采纳"
                } else {
                    "$evolvedCount/2 习惯 · $jevInteractionsCum/5 采纳"
                },
            ),
        )
    }

    /**
     * Tiers by character count, checked from the largest down; for example 30,000 characters give
     * 30,000 / 1,500 = 20 long articles and 4,000 give 4,000 / 800 = 5 essays. The saved-minutes
     * line is reached only below 3,000 characters.
     */
    private fun buildMetaphorLine(totalChars: Int, savedMinutes: Int): String {
        if (totalChars <= 0) {
            return "每一次开口与落键，都在本地为你沉淀静默的数字注脚。"
        }
        return when {
            totalChars >= 100_000 -> "累计输出约等于一本中篇小说，想法从未因打字速度而停顿。"
            totalChars >= 20_000 -> "约等于 ${(totalChars / 1500)} 篇深度长文，表达节奏从容顺手。"
            totalChars >= 3_000 -> "相当于 ${maxOf(1, totalChars / 800)} 篇日常随笔，语音与键盘配合默契。"
            savedMinutes >= 5 -> "这段时间已悄悄为你省下约 $savedMinutes 分钟手动敲击。"
            else -> "已在本地轻声记录 ${totalChars.formatCount()} 字表达，越用越顺手。"
        }
    }

    private fun buildRhythmHeadline(
        hourlyVoice: List<Int>,
        hourlyKey: List<Int>,
    ): String {
        // Voice and key characters are added per hour, reading missing slots as zero.
        val totals = IntArray(24) { h ->
            (hourlyVoice.getOrNull(h) ?: 0).coerceAtLeast(0) +
                (hourlyKey.getOrNull(h) ?: 0).coerceAtLeast(0)
        }
        if (totals.sum() <= 0) {
            return "开始输入后，这里将浮现你的 24 小时表达节律"
        }
        var hour = 0
        var value = -1
        // The strict > keeps the earliest hour when totals tie.
        for (h in 0 until 24) {
            if (totals[h] > value) {
                value = totals[h]
                hour = h
            }
        }
        val window = formatHourWindow(hour)
        // Hours 22 through 4 all fall into the last, night-time branch.
        return when (hour) {
            in 5..8 -> "清晨思绪清晰，$window 是你的表达高峰"
            in 9..11 -> "上午专注高效，$window 输出最为集中"
            in 12..13 -> "午间节奏轻快，$window 表达最活跃"
            in 14..17 -> "午后表达渐入佳境，$window 迎来峰值"
            in 18..21 -> "傍晚与晚间灵感充沛，$window 最爱表达"
            else -> "偏爱静谧夜色，$window 是你的灵感高光时段"
        }
    }

    private fun formatHourWindow(hour: Int): String {
        val h0 = hour.coerceIn(0, 23)
        // The window wraps past midnight, so hour 23 gives "23:00-00:00"; Locale.US keeps the
        // digits ASCII.
        val h1 = (h0 + 1) % 24
        return String.format(Locale.US, "%02d:00-%02d:00", h0, h1)
    }

    /**
     * Used as the sample target in the "collected/required" text and in the requiredCount field;
     * the `when` covers every feature without an else, so a new feature must be added here to
     * compile.
     */
    internal fun requiredOpportunitiesFor(key: StyleFeatureKey): Int = when (key) {
        StyleFeatureKey.DROP_TRAILING_PERIOD -> 5
        StyleFeatureKey.DAMPEN_EXCLAMATION_TILDE -> 5
        StyleFeatureKey.STRIP_EMOJI -> 4
        StyleFeatureKey.HONORIFIC_NIN_TO_NI -> 3
        StyleFeatureKey.HONORIFIC_NI_TO_NIN -> 3
        StyleFeatureKey.TRIM_MODAL_PARTICLE -> 5
        StyleFeatureKey.TRIM_POLITE_PREFIX -> 5
        StyleFeatureKey.COMPRESS_LENGTH -> 6
    }

    /**
     * Also written without an else, so a new axis group must get a title here to compile.
     */
    private fun axisGroupTitle(group: JevAxisGroup): String = when (group) {
        JevAxisGroup.PEER_TECH -> "技术与同频探讨"
        JevAxisGroup.TKI_GAME -> "沟通博弈策略"
        JevAxisGroup.GROUP_BYSTANDER -> "群聊旁观互动"
        JevAxisGroup.BOTTOM_LINE_LOCKED -> "底牌锁定表达"
    }

    /**
     * The name is lowercased with Locale.ROOT and checked against substrings in order, and the
     * first match wins. The first messenger test excludes names that also contain the enterprise
     * marker, so those fall through to the workplace branch; one short name must match exactly
     * rather than as a substring.
     */
    internal fun classifySceneCategory(appName: String): String {
        val raw = appName.lowercase(Locale.ROOT)
        return when {
            raw.contains("微信") && !raw.contains("企业") -> "即时社交"
            raw == "qq" || raw.contains("telegram") || raw.contains("whatsapp") ||
                raw.contains("小红书") || raw.contains("微博") || raw.contains("抖音") || raw.contains("豆瓣") -> "即时社交"
            raw.contains("飞书") || raw.contains("lark") || raw.contains("钉钉") ||
                raw.contains("企业微信") || raw.contains("企微") || raw.contains("slack") ||
                raw.contains("teams") -> "职场协作"
            raw.contains("mail") || raw.contains("邮箱") || raw.contains("outlook") ||
                raw.contains("notion") || raw.contains("wps") || raw.contains("备忘") ||
                raw.contains("笔记") || raw.contains("docs") || raw.contains("obsidian") -> "邮件与文档"
            raw.contains("termux") || raw.contains("github") || raw.contains("chatgpt") ||
                raw.contains("claude") || raw.contains("gemini") || raw.contains("deepseek") ||
                raw.contains("终端") || raw.contains("code") -> "编程与 AI"
            raw.contains("胶囊") -> "跨应用快输"
            else -> "日常表达"
        }
    }

    /**
     * Int version of computeNormalizedLongPercents: shares rounded with a floor of 1, and the
     * difference to 100 goes to the largest value's row.
     */
    private fun computeNormalizedPercents(values: List<Int>, total: Int): List<Int> {
        if (values.isEmpty()) return emptyList()
        val safeTotal = total.coerceAtLeast(1).toDouble()
        val raw = values.map { (it * 100.0 / safeTotal).roundToInt().coerceAtLeast(1) }.toMutableList()
        val diff = 100 - raw.sum()
        if (diff != 0) {
            val maxIndex = values.indices.maxByOrNull { values[it] } ?: 0
            raw[maxIndex] = (raw[maxIndex] + diff).coerceAtLeast(1)
        }
        return raw
    }

    /**
     * Groups digits with commas and shows negatives as 0; for example 12345 becomes "12,345".
     */
    private fun Int.formatCount(): String = String.format(Locale.US, "%,d", coerceAtLeast(0))
}

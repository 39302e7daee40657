/*
 * Learns which of three candidate slots a user prefers, and which style rules they keep, and turns
 * this into display weights and rule text. updateAxisStats folds each adoption into an EMA
 * probability vector. fuseUtilityWeights takes session and bucket vectors and decays stale ones
 * toward uniform. It then gates them by sample count, layers session over bucket, and mixes a
 * capped share into the model weights. It returns integer percentages. updateFeatureCounters runs
 * style observations through per-key EMAs with on/off hysteresis. The object keeps no mutable
 * state, so callers must store the returned stats and counters.
 */
package com.elsalin.ime.ime.jev.memory

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 在线偏好学习：根据用户对三候选槽位的采纳更新轴向概率分布，并与模型原始权重融合；
 * 同时维护样式特征计数器，决定各样式规则是否生效。
 */
object JevPreferenceLearner {
    private const val DAY_MS = 24L * 60L * 60L * 1000L

    /** EMA 动量：非 top 槽位权重更高，学习更快 */
    const val LAMBDA_NON_TOP_SLOT = 0.20
    /** EMA 动量：top 槽位权重较低 */
    const val LAMBDA_TOP_SLOT = 0.12

    /** 最小样本门控：采样点 < 5 时 gate=0（不信任数据），≥10 达到满信任 */
    const val MIN_SAMPLES_COLD_START = 5

    /** 样式特征计数器 EMA 上限 */
    private const val ACTIVE_EMA_CAP = 0.90

    /** 信息融合权重：越小越依赖原始模型，越大越偏向本地学习分布 */
    const val BETA_MAX = 0.35

    /** 时间衰减起算线：超过此天数开始执行 EMA 半衰 */
    const val STALE_START_DAYS = 60.0
    /** 陈旧样本半衰期 */
    const val STALE_HALF_LIFE_DAYS = 120.0

    /**
     * Ramps trust linearly from 1/6 at 5 samples to 1.0 at 10 samples; below 5 it is 0. For
     * example, 7 samples gives (7-4)/6 = 0.5.
     */
    fun coldStartGate(sampleCount: Int): Double {
        if (sampleCount < MIN_SAMPLES_COLD_START) return 0.0
        return ((sampleCount - (MIN_SAMPLES_COLD_START - 1)).toDouble() / 6.0)
            .coerceIn(0.0, 1.0)
    }

    fun applyTemporalDecayToAxis(stats: AxisPreferenceStats?, nowMs: Long): AxisPreferenceStats? {
        if (stats == null) return null
        val sanitized = stats.sanitized()
        // A missing timestamp, or one at or after now, skips decay entirely.
        if (sanitized.updatedAtMs <= 0L || nowMs <= sanitized.updatedAtMs) return sanitized
        val days = (nowMs - sanitized.updatedAtMs).toDouble() / DAY_MS
        if (days <= STALE_START_DAYS) return sanitized
        val overflow = days - STALE_START_DAYS
        // Only time past 60 days counts. At 180 days the overflow is 120 days, so 0.5 of the
        // learned distribution is kept and the rest moves to DEFAULT_UNIFORM_PROBS.
        val halfRetention = Math.pow(0.5, overflow / STALE_HALF_LIFE_DAYS)
        val uniformProbs = AxisPreferenceStats.DEFAULT_UNIFORM_PROBS
        val decayedProbs = sanitized.probs.mapIndexed { index, value ->
            value * halfRetention + uniformProbs[index] * (1.0 - halfRetention)
        }
        return sanitized.copy(probs = decayedProbs).sanitized()
    }

    /**
     * 基于一次采纳事件更新单轴 EMA 概率分布。
     *
     * @param adoptedIndex 用户采纳的候选槽位（0..2）
     * @param wasTopPinnedSlot 该槽位是否是模型首选 top（决定 λ）
     */
    fun updateAxisStats(
        current: AxisPreferenceStats?,
        adoptedIndex: Int,
        wasTopPinnedSlot: Boolean,
        nowMs: Long
    ): AxisPreferenceStats {
        val base = (current ?: AxisPreferenceStats()).sanitized()
        // An out-of-range slot returns the stats without adding a sample or touching the
        // timestamp.
        if (adoptedIndex !in 0..2) return base
        val lambda = if (wasTopPinnedSlot) LAMBDA_TOP_SLOT else LAMBDA_NON_TOP_SLOT
        val next = DoubleArray(3)
        for (i in 0..2) {
            val target = if (i == adoptedIndex) 1.0 else 0.0
            // Worked example: probs [0.5, 0.3, 0.2], slot 1 adopted, non-top λ 0.2. This gives
            // [0.4, 0.44, 0.16].
            next[i] = (1.0 - lambda) * base.probs[i] + lambda * target
        }
        // 归一化
        var total = next.sum()
        // Dividing by the total keeps the vector summing to 1 even when the base did not. A
        // non-finite or non-positive total falls back to divisor 1 instead of dividing by zero.
        if (!total.isFinite() || total <= 0.0) total = 1.0
        for (i in next.indices) next[i] = (next[i] / total)
        return AxisPreferenceStats(
            probs = next.map { it.coerceIn(0.0, 1.0) },
            sampleCount = base.sampleCount + 1,
            updatedAtMs = nowMs
        ).sanitized()
    }

    /**
     * 融合模型原始权重 + 会话级 + Bucket 级统计。
     *
     * 输出为长度 3 的整数百分比权重列表，总和为 100。
     *
     * @param rawModelWeights 模型原始权重（长度不为 3 时原样返回）
     * @param sessionStats 当前会话轴统计（可为 null）
     * @param bucketStats 当前 Bucket 轴统计（可为 null）
     */
    fun fuseUtilityWeights(
        rawModelWeights: List<Int>,
        sessionStats: AxisPreferenceStats?,
        bucketStats: AxisPreferenceStats?,
        nowMs: Long
    ): List<Int> {
        if (rawModelWeights.size != 3) return rawModelWeights
        // Negative model weights count as 0. If every weight is zero or negative, the model side
        // becomes DEFAULT_UNIFORM_PROBS.
        val modelProbs = rawModelWeights.map { it.coerceAtLeast(0).toDouble() }
            .let { w ->
                val sum = w.sum()
                if (sum <= 0.0) AxisPreferenceStats.DEFAULT_UNIFORM_PROBS else w.map { it / sum }
            }
        val sessLearned = applyTemporalDecayToAxis(sessionStats, nowMs)
        val bucketLearned = applyTemporalDecayToAxis(bucketStats, nowMs)

        val gateSession = coldStartGate(sessLearned?.sampleCount ?: 0)
        val gateBucket = coldStartGate(bucketLearned?.sampleCount ?: 0)
        // Bucket data can supply at most 70% of the trust. With 10 bucket samples and no session
        // samples, gateMix is 0.7.
        val gateMix = max(gateSession, 0.7 * gateBucket).coerceIn(0.0, 1.0)
        // While neither source has 5 samples, the raw model weights come back untouched and are
        // not renormalised.
        if (gateMix <= 0.0) return rawModelWeights

        val uniform = AxisPreferenceStats.DEFAULT_UNIFORM_PROBS
        val bucketBase = bucketLearned?.probs ?: uniform
        val sessionBase = sessLearned?.probs ?: uniform
        val bucketMixed = (0..2).map { i -> bucketBase[i] * gateBucket + uniform[i] * (1.0 - gateBucket) }
        // Layering: the bucket vector fades toward uniform by its own gate, and the session vector
        // fades toward that blended bucket vector by the session gate.
        val sessionMixed = (0..2).map { i -> sessionBase[i] * gateSession + bucketMixed[i] * (1.0 - gateSession) }
        // At full trust beta is 0.35, so the model keeps 65%. At gateMix 0.7 beta is 0.245.
        val beta = (gateMix * BETA_MAX).coerceIn(0.0, BETA_MAX)
        val fused = (0..2).map { i -> (1.0 - beta) * modelProbs[i] + beta * sessionMixed[i] }
        return normalizeToIntPercentages(fused)
    }

    /**
     * Rounds each share to a whole percent with a floor of 1, then pushes any remainder onto the
     * highest raw score. For [0.333, 0.333, 0.334] the rounding gives 33, 33, 33; the drift is +1,
     * so slot 2 becomes 34.
     */
    fun normalizeToIntPercentages(scores: List<Double>): List<Int> {
        if (scores.isEmpty()) return emptyList()
        // The tiny floor avoids dividing by zero when every score is 0.
        val sum = scores.sum().coerceAtLeast(1e-9)
        val mapped = scores.map { ((it / sum) * 100.0).roundToInt().coerceAtLeast(1) }
        val drift = 100 - mapped.sum()
        if (drift == 0) return mapped
        // 把舍入误差加给最大原始权重的槽位
        val topIdx = scores.indices.maxByOrNull { scores[it] } ?: 0
        return mapped.toMutableList().apply {
            this[topIdx] = (this[topIdx] + drift).coerceAtLeast(1)
        }
    }

    /**
     * 将一次会话的特征观测聚合进样式规则库：
     * - 一般特征按 EMA 更新并按阈值开关；
     * - COMPRESS_LENGTH 特殊化处理。
     *
     * 入参的 [observations] 顺序敏感：counter 会被逐条更新。
     */
    fun updateFeatureCounters(
        current: Map<StyleFeatureKey, FeatureCounter>,
        observations: List<FeatureObservation>,
        nowMs: Long
    ): Map<StyleFeatureKey, FeatureCounter> {
        // With no observations the caller's own map is returned as is.
        if (observations.isEmpty()) return current
        val next = current.toMutableMap()
        for (obs in observations) {
            val prev = next[obs.key] ?: FeatureCounter()
            // Several observations for the same key are applied in sequence, so later ones build
            // on earlier updates.
            next[obs.key] = updateSingleCounter(obs.key, prev, obs, nowMs)
        }
        return next
    }

    private data class ThresholdSpec(
        val minOpp: Int,
        val onThreshold: Double,
        val offThreshold: Double
    )

    /**
     * Each key has an on threshold above its off threshold, and this gap keeps a rule from
     * flipping on every observation. Keys not listed use 5, 0.75 and 0.55.
     */
    private val FEATURE_THRESHOLDS: Map<StyleFeatureKey, ThresholdSpec> = mapOf(
        StyleFeatureKey.DROP_TRAILING_PERIOD to ThresholdSpec(minOpp = 5, onThreshold = 0.75, offThreshold = 0.55),
        StyleFeatureKey.DAMPEN_EXCLAMATION_TILDE to ThresholdSpec(minOpp = 5, onThreshold = 0.72, offThreshold = 0.50),
        StyleFeatureKey.STRIP_EMOJI to ThresholdSpec(minOpp = 4, onThreshold = 0.75, offThreshold = 0.50),
        StyleFeatureKey.HONORIFIC_NIN_TO_NI to ThresholdSpec(minOpp = 3, onThreshold = 0.70, offThreshold = 0.45),
        StyleFeatureKey.HONORIFIC_NI_TO_NIN to ThresholdSpec(minOpp = 3, onThreshold = 0.70, offThreshold = 0.45),
        StyleFeatureKey.TRIM_MODAL_PARTICLE to ThresholdSpec(minOpp = 5, onThreshold = 0.72, offThreshold = 0.50),
        StyleFeatureKey.TRIM_POLITE_PREFIX to ThresholdSpec(minOpp = 5, onThreshold = 0.72, offThreshold = 0.50)
    )

    private fun updateSingleCounter(
        key: StyleFeatureKey,
        prev: FeatureCounter,
        obs: FeatureObservation,
        nowMs: Long
    ): FeatureCounter {
        /**
         * COMPRESS_LENGTH works the other way round from the other keys. A low EMA (at most 0.65,
         * after at least 6 opportunities) turns it on, and an EMA above 0.78 turns it off.
         */
        if (key == StyleFeatureKey.COMPRESS_LENGTH) {
            // secondaryEma 记录平均原文长度
            val newOpportunity = prev.opportunityCount + 1
            val lambda = if (prev.isActive) {
                // While active, a reverse escape or a target above 0.78 uses λ 0.3 to leave the
                // state faster. Otherwise λ is max(0.2, 1/n), so it is 0.5 at n=2 and settles at
                // 0.2 from n=5.
                if (obs.isReverseEscape || obs.targetValue > 0.78) 0.30 else max(0.20, 1.0 / newOpportunity.toDouble())
            } else {
                max(0.20, 1.0 / newOpportunity.toDouble())
            }
            val adaptTarget = if (prev.isActive && obs.isReverseEscape) {
                // While the rule is active, a reverse-escape target is capped at 1.25 so a single
                // outlier cannot swing the EMA too far.
                obs.targetValue.coerceAtMost(1.25)
            } else {
                obs.targetValue
            }
            val newEma = if (prev.opportunityCount == 0) adaptTarget
            else (1.0 - lambda) * prev.emaValue + lambda * adaptTarget
            // 平均句长按 max(0.2, 1/n) 衰减
            val secondaryLambda = max(0.20, 1.0 / newOpportunity.toDouble())
            // The average length restarts from the observation itself on the first opportunity, or
            // when no positive average is stored yet.
            val newSecondary = if (prev.opportunityCount == 0 || prev.secondaryEma <= 0.0) {
                obs.secondaryValue
            } else {
                (1.0 - secondaryLambda) * prev.secondaryEma + secondaryLambda * obs.secondaryValue
            }
            val newActive = when {
                !prev.isActive && newOpportunity >= 6 && newEma <= 0.65 -> true
                prev.isActive && newEma > 0.78 -> false
                else -> prev.isActive
            }
            return prev.copy(
                emaValue = newEma,
                secondaryEma = newSecondary,
                opportunityCount = newOpportunity,
                isActive = newActive,
                updatedAtMs = nowMs
            )
        }
        val thr = FEATURE_THRESHOLDS[key] ?: ThresholdSpec(5, 0.75, 0.55)
        val newOpportunity = prev.opportunityCount + 1
        val lambda = if (prev.isActive) {
            // While active, a reverse escape or a target below 0.50 speeds the EMA down with λ 0.3
            // so the rule can switch off sooner.
            if (obs.isReverseEscape || obs.targetValue < 0.50) 0.30 else max(0.20, 1.0 / newOpportunity.toDouble())
        } else {
            max(0.20, 1.0 / newOpportunity.toDouble())
        }
        val newEma = if (prev.opportunityCount == 0) {
            obs.targetValue
        } else {
            (1.0 - lambda) * prev.emaValue + lambda * obs.targetValue
        }.coerceIn(0.0, ACTIVE_EMA_CAP)
        val newActive = when {
            // For example, DROP_TRAILING_PERIOD switches on once it has 5 opportunities and an EMA
            // of at least 0.75. It stays on until the EMA drops below 0.55.
            !prev.isActive && newOpportunity >= thr.minOpp && newEma >= thr.onThreshold -> true
            prev.isActive && newEma < thr.offThreshold -> false
            else -> prev.isActive
        }
        return prev.copy(
            emaValue = newEma,
            opportunityCount = newOpportunity,
            isActive = newActive,
            updatedAtMs = nowMs
        )
    }

    /** COMPRESS_LENGTH 的长度上限（字符数），取历史均句长 *1.15 四舍五入到 5 的倍数，clamp 15..45 */
    fun computeCompressedLengthCap(avgSentChars: Double): Int {
        // An invalid or non-positive average, including an unset secondaryEma of 0, falls back to
        // 25 characters.
        if (avgSentChars.isNaN() || avgSentChars.isInfinite() || avgSentChars <= 0.0) return 25
        // For example, an average of 20 becomes 23 after scaling, 4.6 after dividing by 5, rounds
        // to 5, and gives 25. An average of 10 gives 10, which is clamped up to 15.
        val scaled = ((avgSentChars * 1.15) / 5.0).roundToInt() * 5
        return scaled.coerceIn(15, 45)
    }

    /** 规则文本 */
    fun formatRuleText(key: StyleFeatureKey, counter: FeatureCounter): String = when (key) {
        // The length cap is taken from secondaryEma, the running average sentence length kept by
        // updateSingleCounter.
        StyleFeatureKey.COMPRESS_LENGTH -> "极简短句：每条候选严格控制在 ${computeCompressedLengthCap(counter.secondaryEma)} 字以内"
        else -> key.defaultRuleText
    }
}

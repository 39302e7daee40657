package com.elsalin.ime.localai

import com.elsalin.core.offline.LocalModelSlot

/** 本地 AI 跨进程协议版本。 */
const val LOCAL_AI_PROTOCOL_VERSION: Int = 1

/**
 * Wire 槽位编号（对应 [com.elsalin.core.offline.LocalModelSlot]）。
 */
const val SLOT_ASR: Int = 0
const val SLOT_SLM: Int = 1

/** Convert wire Int to canonical [LocalModelSlot]; null for unknown values. */
fun Int.toLocalModelSlotOrNull(): LocalModelSlot? = when (this) {
    SLOT_ASR -> LocalModelSlot.ASR
    SLOT_SLM -> LocalModelSlot.SLM
    else -> null
}

/** Convert canonical [LocalModelSlot] to wire Int. */
fun LocalModelSlot.toWireSlot(): Int = when (this) {
    LocalModelSlot.ASR -> SLOT_ASR
    LocalModelSlot.SLM -> SLOT_SLM
}

/** ASR 热词数量与单个热词 UTF-8 字节上限。 */
const val MAX_ASR_HOTWORDS: Int = 64
const val MAX_ASR_HOTWORD_BYTES: Int = 128

/** 生成请求的总 UTF-8 字节上限与 system prompt 字节上限。 */
const val MAX_GEN_REQUEST_BYTES: Int = 65536
const val MAX_SYSTEM_PROMPT_BYTES: Int = 16384

/**
 * Service 端错误码：
 *
 * - `1` — 用户取消
 * - `2` — 被更高优先级请求抢占
 * - `3` — 模型未装载成功或已被卸载
 * - `4` — SLM 不可用
 * - `5` — OOM / 内存不足
 * - `6` — 入参无效
 * - `7` — Service 断开
 * - `8` — 过期的 generation
 * - `-1` — 未知错误
 */
const val ERR_UNKNOWN: Int = -1
const val ERR_CANCELLED: Int = 1
const val ERR_PREEMPTED: Int = 2
const val ERR_MODEL_NOT_READY: Int = 3
const val ERR_SLM_UNAVAILABLE: Int = 4
const val ERR_OOM_OR_LOW_MEMORY: Int = 5
const val ERR_INVALID_INPUT: Int = 6
const val ERR_SERVICE_DISCONNECTED: Int = 7
const val ERR_STALE_GENERATION: Int = 8

/**
 * 跨进程请求的优先级常量。
 */
const val PRIORITY_VOICE: Int = 100
const val PRIORITY_EDIT_WRITE: Int = 60
const val PRIORITY_COMPLETION: Int = 20

/**
 * 在 UTF-8 字节计数上截断字符串到 [maxBytes]（不破坏 UTF-16 surrogate pair，
 * 返回 first 是截断后的字符串，second 是是否发生了截断）。
 */
fun truncateUtf8Bytes(text: String, maxBytes: Int): Pair<String, Boolean> {
    // A zero or negative limit yields "", and it reports truncation only when the input was
    // non-empty.
    if (maxBytes <= 0) return "" to text.isNotEmpty()
    val bytes = text.toByteArray(Charsets.UTF_8)
    if (bytes.size <= maxBytes) return text to false

    var byteCount = 0
    var charIdx = 0
    while (charIdx < text.length) {
        // codePointAt reads a whole surrogate pair and charCount advances past both halves, so the
        // cut never lands inside a pair.
        val cp = Character.codePointAt(text, charIdx)
        // These are UTF-8 lengths: "a中😀" is 1 + 3 + 4 = 8 bytes, and maxBytes = 5 keeps "a中" and
        // reports true.
        val cpBytes = when {
            cp <= 0x7F -> 1
            cp <= 0x7FF -> 2
            cp <= 0xFFFF -> 3
            else -> 4
        }
        // The loop stops at the first code point that would overflow, so the result never exceeds
        // maxBytes.
        if (byteCount + cpBytes > maxBytes) break
        byteCount += cpBytes
        charIdx += Character.charCount(cp)
    }
    return text.substring(0, charIdx) to true
}

/**
 * 把 system/user prompt 限制在 [maxTotalBytes] 个 UTF-8 字节内：
 * 先把 system prompt 截到 [MAX_SYSTEM_PROMPT_BYTES]，剩余预算留给 user prompt。
 */
fun enforceGenPromptBudget(
    systemPrompt: String,
    userPrompt: String,
    maxTotalBytes: Int = MAX_GEN_REQUEST_BYTES
): TruncatedPromptPair {
    // A negative budget is treated as zero.
    val budget = maxTotalBytes.coerceAtLeast(0)
    val originalSystemBytes = systemPrompt.toByteArray(Charsets.UTF_8).size
    val originalUserBytes = userPrompt.toByteArray(Charsets.UTF_8).size
    val originalTotal = originalSystemBytes + originalUserBytes
    if (originalTotal <= budget) {
        return TruncatedPromptPair(systemPrompt, userPrompt, originalTotal, false)
    }

    // The system prompt is cut first. With system 20000 bytes, user 50000 and budget 65536, system
    // keeps 16384 and user gets the remaining 49152.
    val (newSystem, systemTruncated) = truncateUtf8Bytes(
        text = systemPrompt,
        maxBytes = minOf(originalSystemBytes, MAX_SYSTEM_PROMPT_BYTES, budget)
    )
    val systemBytes = newSystem.toByteArray(Charsets.UTF_8).size
    // The user prompt gets whatever the system prompt left, never below zero.
    val userBudget = (budget - systemBytes).coerceAtLeast(0)
    val (newUser, userTruncated) = truncateUtf8Bytes(userPrompt, userBudget)
    val userBytes = newUser.toByteArray(Charsets.UTF_8).size
    return TruncatedPromptPair(
        systemPrompt = newSystem,
        userPrompt = newUser,
        totalBytes = systemBytes + userBytes,
        wasTruncated = systemTruncated || userTruncated
    )
}

/*
 * Pure decision helpers for the input method. Each function maps editor flags, settings, gesture
 * offsets, timings or pipeline state to a label, mode, index or flag, and none of them touches
 * views or the input connection. The editor-type checks build on one another: the password test
 * feeds the ASCII test, and the ASCII test feeds the emoji-block test, while the incognito test
 * combines the password test with a manual switch and the personalization flag. Keyboard startup
 * goes through resolveSessionKeyboardMode, which defers to resolveInitialKeyboardMode unless the
 * session is restarting. Undo works as a pair: createUndoSnapshot records a commit and
 * applyUndoToBuffer reverses it on plain text buffers.
 */
package com.elsalin.ime.ime

import android.text.InputType
import android.view.inputmethod.EditorInfo
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.DefaultPresets
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.data.SpaceLongPressAction
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.network.PipelineStage
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 输入法键盘、手势与语音编排中的纯逻辑判定。
 */
object ImeLogic {

    /**
     * 根据 [EditorInfo.imeOptions] 解析回车键文案与动作 id。
     */
    fun resolveEnterAction(
        imeOptions: Int,
        inputType: Int = 0,
        isChineseLocale: Boolean = true,
    ): EnterActionInfo {
        // IME_FLAG_NO_ENTER_ACTION：回车只换行，不触发编辑器动作。
        if ((imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            // The no-enter-action flag is tested before the action mask, so it takes priority even
            // when an action such as Send is also set. A null id means no editor action is
            // attached to the key.
            return EnterActionInfo(
                label = if (isChineseLocale) "换行" else "Return",
                performEditorActionId = null,
            )
        }
        // Only the action bits are compared, so other flag bits outside the mask do not affect the
        // match. Any action not listed here, such as unspecified, none or previous, falls to the
        // newline label with a null id.
        return when (imeOptions and EditorInfo.IME_MASK_ACTION) {
            EditorInfo.IME_ACTION_GO -> EnterActionInfo(
                label = if (isChineseLocale) "前往" else "Go",
                performEditorActionId = EditorInfo.IME_ACTION_GO,
            )
            EditorInfo.IME_ACTION_SEARCH -> EnterActionInfo(
                label = if (isChineseLocale) "搜索" else "Search",
                performEditorActionId = EditorInfo.IME_ACTION_SEARCH,
            )
            EditorInfo.IME_ACTION_SEND -> EnterActionInfo(
                label = if (isChineseLocale) "发送" else "Send",
                performEditorActionId = EditorInfo.IME_ACTION_SEND,
            )
            EditorInfo.IME_ACTION_NEXT -> EnterActionInfo(
                label = if (isChineseLocale) "下一步" else "Next",
                performEditorActionId = EditorInfo.IME_ACTION_NEXT,
            )
            EditorInfo.IME_ACTION_DONE -> EnterActionInfo(
                label = if (isChineseLocale) "完成" else "Done",
                performEditorActionId = EditorInfo.IME_ACTION_DONE,
            )
            else -> EnterActionInfo(
                label = if (isChineseLocale) "换行" else "Return",
                performEditorActionId = null,
            )
        }
    }

    /**
     * Keeps only the label from resolveEnterAction, so the label and the action id come from the
     * same branch.
     */
    fun resolveEnterLabel(
        imeOptions: Int,
        inputType: Int = 0,
        isChineseLocale: Boolean = true,
    ): String = resolveEnterAction(imeOptions, inputType, isChineseLocale).label

    /** 密码/邮箱/URL 等应强制英文；带 IME_FLAG_FORCE_ASCII 时同样强制英文. */
    fun isAsciiPreferredEditor(inputType: Int, imeOptions: Int = 0): Boolean {
        // Password editors are checked first, so every password variation, numeric ones included,
        // prefers ASCII whatever the other flags say.
        if (isPasswordEditorInputType(inputType)) return true
        if ((imeOptions and EditorInfo.IME_FLAG_FORCE_ASCII) != 0) return true
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        // URI and email variations count only inside the text class, because variation values are
        // interpreted relative to their class.
        val classText = (inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
        return classText && (
            variation == InputType.TYPE_TEXT_VARIATION_URI ||
                variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
            )
    }

    /** 过滤框/URL/邮箱/密码等非普通文本输入框不推荐 Emoji。 */
    fun isEmojiSuggestionBlockedEditor(inputType: Int, imeOptions: Int = 0): Boolean {
        // Reuses the ASCII check, so password, URI, email and force-ASCII editors are blocked
        // before the class is examined.
        if (isAsciiPreferredEditor(inputType, imeOptions)) return true
        val cls = inputType and InputType.TYPE_MASK_CLASS
        // Every non-text class, such as number, phone or datetime, is blocked. Among text editors,
        // only the filter variation is blocked in addition.
        if (cls != InputType.TYPE_CLASS_TEXT) return true
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        return variation == InputType.TYPE_TEXT_VARIATION_FILTER
    }

    fun isPasswordEditorInputType(inputType: Int): Boolean {
        val cls = inputType and InputType.TYPE_MASK_CLASS
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        // Variation bits are read per class because the same value means different things in the
        // text and number classes. Any other class returns false.
        return when (cls) {
            InputType.TYPE_CLASS_TEXT ->
                variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            InputType.TYPE_CLASS_NUMBER ->
                variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> false
        }
    }

    /** 无痕判定：手动开关 / IME 禁止个性化学习标志 / 密码框. */
    fun isIncognitoImeOptions(
        imeOptions: Int,
        inputType: Int = 0,
        manualIncognitoMode: Boolean = false,
    ): Boolean =
        manualIncognitoMode ||
            (imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0 ||
            isPasswordEditorInputType(inputType)

    /**
     * 解析初始键盘。
     * - 开启记忆上次键盘时，按 [AppSettings.lastKeyboardTab] 选择 Tab，中英状态取上次 QWERTY 状态。
     * - 否则默认 VOICE，中英状态取 flypyEnabled。
     * - 只用英文键盘（englishOnlyInput）时中英状态总是英文。
     * - 密码框强制 QWERTY 并静音。
     */
    fun resolveInitialKeyboardMode(
        settings: AppSettings,
        isPasswordField: Boolean,
    ): InitialKeyboardResolution {
        // Password fields return before any remembered state is read. They get the QWERTY tab in
        // English with voice muted, whatever the settings hold.
        if (isPasswordField) {
            return InitialKeyboardResolution(
                tabMode = KeyboardTabMode.QWERTY,
                flypyChineseMode = false,
                muteVoiceForEditor = true,
            )
        }
        return if (settings.rememberLastKeyboardMode) {
            // The stored tab name is trimmed and upper-cased with a fixed locale, so " translate"
            // matches TRANSLATE on any device language. An empty or unknown value falls back to
            // VOICE.
            val tab = when (settings.lastKeyboardTab.trim().uppercase(Locale.US)) {
                "VOICE" -> KeyboardTabMode.VOICE
                "QWERTY" -> KeyboardTabMode.QWERTY
                "TRANSLATE" -> KeyboardTabMode.TRANSLATE
                else -> KeyboardTabMode.VOICE
            }
            // englishOnlyInput overrides the remembered state: lastQwertyIsChinese=true together
            // with englishOnlyInput=true still yields English.
            InitialKeyboardResolution(
                tabMode = tab,
                flypyChineseMode = settings.lastQwertyIsChinese && !settings.englishOnlyInput,
                muteVoiceForEditor = false,
            )
        } else {
            // Without memory, the tab is VOICE and the Chinese state comes from flypyEnabled,
            // again cleared by englishOnlyInput.
            InitialKeyboardResolution(
                tabMode = KeyboardTabMode.VOICE,
                flypyChineseMode = settings.flypyEnabled && !settings.englishOnlyInput,
                muteVoiceForEditor = false,
            )
        }
    }

    /** 非重启时按 [resolveInitialKeyboardMode] 解析；[restarting] 时保留当前 Tab（密码框除外）。 */
    fun resolveSessionKeyboardMode(
        previousTabMode: KeyboardTabMode,
        previousFlypyChineseMode: Boolean,
        settings: AppSettings,
        isPasswordField: Boolean,
        restarting: Boolean,
    ): InitialKeyboardResolution {
        // A fresh start ignores the previous tab and language state and applies the initial rules,
        // including the password handling.
        if (!restarting) {
            return resolveInitialKeyboardMode(settings, isPasswordField)
        }
        if (isPasswordField) {
            // Even on a restart, a password field forces QWERTY, English and muted voice, so a
            // previous VOICE tab is not kept.
            return InitialKeyboardResolution(
                tabMode = KeyboardTabMode.QWERTY,
                flypyChineseMode = false,
                muteVoiceForEditor = true,
            )
        }
        // 重启：保留当前 Tab 与中英状态。
        return InitialKeyboardResolution(
            tabMode = previousTabMode,
            flypyChineseMode = previousFlypyChineseMode,
            muteVoiceForEditor = false,
        )
    }

    /** 录音计时文案 mm:ss。 */
    fun formatElapsedTimer(elapsedMs: Long): String {
        // Negative input is clamped to zero and sub-second remainders are dropped. For example,
        // 125900 ms gives 125 s, shown as 02:05. Minutes do not wrap at 60, so 3700000 ms prints
        // 61:40.
        val totalSeconds = elapsedMs.coerceAtLeast(0L) / 1000L
        val minutes = totalSeconds / 60L
        val seconds = totalSeconds % 60L
        // Locale.US keeps ASCII digits regardless of the device locale.
        return String.format(Locale.US, "%02d:%02d", minutes, seconds)
    }

    /**
     * 是否将弧区手势锁定为免按住模式；已从免按住模式开始时返回 false。
     */
    fun shouldLockArcIntoHandsFree(startedFromHandsFree: Boolean): Boolean =
        !startedFromHandsFree

    /** 弧区上滑超过触发阈值时进入翻译。 */
    fun shouldEnterArcTranslate(dragOffsetY: Float, triggerPx: Float): Boolean {
        // A non-positive trigger would let a zero drag qualify, so it is rejected outright. Upward
        // drags are negative: with triggerPx 90, an offset of -90 enters translate and -89 does
        // not.
        if (triggerPx <= 0f) return false
        return dragOffsetY <= -triggerPx
    }

    /** 下滑超过取消阈值时处于取消区。 */
    fun isInArcCancelZone(dragOffsetY: Float, cancelThresholdPx: Float): Boolean =
        dragOffsetY >= cancelThresholdPx

    /** 弧形轮盘拖动后的选中下标，按步长四舍五入并循环取模。 */
    fun computeArcWheelIndex(initialIndex: Int, targetCount: Int, dragOffsetX: Float, stepPx: Float): Int {
        // With zero or one target there is nothing to rotate, so 0 is returned, even for an empty
        // list.
        if (targetCount <= 1) return 0
        val start = initialIndex.coerceIn(0, targetCount - 1)
        // A non-positive step cannot be divided by meaningfully, so the clamped start index is
        // kept.
        if (stepPx <= 0f) return start
        // Drag distance is rounded to the nearest whole step, so 30 px with a 56 px step already
        // moves one slot.
        val shift = (dragOffsetX / stepPx).roundToInt()
        // Kotlin's % keeps the sign of the dividend, so targetCount is added and % is taken again
        // to bring negative results back into range. For example, start 1, shift -3 and count 4
        // give (-2 + 4) % 4 = 2.
        return ((start + shift) % targetCount + targetCount) % targetCount
    }

    /** 弧形轮盘槽位：前一项 / 当前项 / 后一项；仅两项时不循环；无有效项时回落 "English (US)"。 */
    fun resolveArcWheelSlots(targets: List<String>, selectedIndex: Int): ArcWheelSlots {
        // Blank entries are removed before indexing, so selectedIndex refers to the filtered list.
        // If nothing remains, a single fallback label is used, which keeps size at least one for
        // the clamp below.
        val list = targets.filter { !it.isBlank() }.ifEmpty { listOf("English (US)") }
        val size = list.size
        // An out-of-range index is clamped, not wrapped: index 7 in a three-item list selects the
        // last item.
        val index = selectedIndex.coerceIn(0, size - 1)
        val current = list[index]
        // With three or more items, both neighbours wrap: index 0 of [A, B, C] shows C as previous
        // and B as next.
        return when (size) {
            1 -> ArcWheelSlots(null, current, null)
            // With exactly two items, wrapping would show the same neighbour on both sides. So
            // only the side holding the other item is filled: index 0 shows it as next, and index
            // 1 shows it as previous.
            2 -> ArcWheelSlots(
                if (index == 1) list[0] else null,
                current,
                if (index == 0) list[1] else null,
            )
            else -> ArcWheelSlots(list[(index - 1 + size) % size], current, list[(index + 1) % size])
        }
    }

    /** 水平滑动切换 Tab；位移不足阈值或偏竖直时返回 null。 */
    fun resolveNextTabByHorizontalSwipe(
        currentTab: KeyboardTabMode,
        dragOffsetX: Float,
        dragOffsetY: Float,
        thresholdPx: Float,
    ): KeyboardTabMode? {
        // A non-positive threshold disables tab switching rather than turning every touch into a
        // swipe.
        if (thresholdPx <= 0f) return null
        if (abs(dragOffsetX) < thresholdPx) return null
        // The horizontal move must be at least 1.35 times the vertical move. For example, dx 100
        // with dy 70 passes (94.5), but dy 80 needs 108 and is rejected as too vertical.
        if (abs(dragOffsetX) < abs(dragOffsetY) * 1.35f) return null
        // VOICE and QWERTY swap in either direction. Only TRANSLATE uses the sign, going to VOICE
        // on a rightward drag and to QWERTY on a leftward one.
        return when (currentTab) {
            KeyboardTabMode.VOICE -> KeyboardTabMode.QWERTY
            KeyboardTabMode.QWERTY -> KeyboardTabMode.VOICE
            KeyboardTabMode.TRANSLATE ->
                if (dragOffsetX > 0f) KeyboardTabMode.VOICE else KeyboardTabMode.QWERTY
        }
    }

    /**
     * Quick punctuation strip. The last entry holds a pair of quotes as a single item.
     */
    val quickPunctuationItems = listOf("@", "，", "。", "？", "！", "、", ".", ",", "“”")

    // 9 键快捷标点列表（含 @）。
    val t9QuickPunctuationItems = listOf("，", "。", "@", "？", "！", "、", "：", "；")

    // 9 键 Key1 单键轮盘：逗号/句号/@/问号/感叹号.
    val t9Key1CycleSymbols = listOf("，", "。", "@", "？", "！")

    /** 9 键 Key1 连点轮换的时间窗口（ms）。 */
    const val T9_KEY1_CYCLE_WINDOW_MS = 1_200L

    // Shift 双击判定窗口（ms），窗口内再点进入 CapsLock。
    const val DOUBLE_TAP_SHIFT_MS = 360L

    /** 顶栏语音键长按判定时长（ms）。 */
    const val TOP_BAR_VOICE_HOLD_MS = 220L

    /**
     * Given in dp, while isInArcCancelZone compares pixel offsets, so the value has to be
     * converted before comparing.
     */
    const val ARC_CANCEL_THRESHOLD_DP = 20f

    const val ARC_PUSH_TO_TALK_MIN_MS = 1_400L

    /**
     * Distance per slot for the arc wheel, in dp. computeArcWheelIndex takes its step in pixels.
     */
    const val ARC_WHEEL_STEP_DP = 56f

    const val SECONDARY_KEY_LONG_PRESS_MS = 250L

    const val SECONDARY_KEY_SWIPE_UP_DP = 18f

    /**
     * Horizontal distance in dp before a space-bar slide starts moving the cursor.
     */
    const val SPACE_CURSOR_SLIDE_ACTIVATE_DP = 10f

    /**
     * Distance in dp per cursor step. In pixels, it is the step passed to
     * computeSpaceCursorSlideSteps.
     */
    const val SPACE_CURSOR_SLIDE_STEP_DP = 11f

    /**
     * Full punctuation list. Compared with quickPunctuationItems, it adds colon, semicolon, paired
     * brackets and a newline entry.
     */
    val punctuationItems = listOf(
        "@", "，", "。", "？", "！", "、", ".", ",", "：", "；", "“”", "（）", "换行",
    )

    /**
     * Compiled once and reused by formatSelectionPreview. It matches any run of whitespace,
     * including tabs and newlines.
     */
    private val WHITESPACE_COLLAPSE_REGEX = Regex("\\s+")

    // 帮我写预设 Prompt。
    val helpWritePresets = listOf(
        HelpWritePromptPreset(
            id = "meeting_invite",
            label = "📧 约周五下午三点开会",
            instruction = "写一封得体简洁的邮件，询问对方这周五下午三点是否有空开会同步进展",
        ),
        HelpWritePromptPreset(
            id = "polite_decline",
            label = "💬 委婉礼貌拒绝邀请",
            instruction = "写一段真诚、礼貌而得体的回复，感谢对方的邀请，说明因日程冲突无法出席并期待下次交流",
        ),
        HelpWritePromptPreset(
            id = "weekly_recap",
            label = "📝 起草本周工作简报",
            instruction = "起草一份条理清晰的本周核心成果总结与下周重点计划简报模板",
        ),
    )

    /** 智能回复态度预设；设置为空时回落 [DefaultPresets.defaultReplyAttitudes]. */
    fun resolveReplyAttitudePresets(settings: AppSettings): List<HelpWritePromptPreset> {
        // An empty settings list falls back to the defaults, while a non-empty list is used as it
        // is. Each entry is mapped into a HelpWritePromptPreset with the same id, label and
        // instruction.
        val src = settings.replyAttitudePresets.ifEmpty { DefaultPresets.defaultReplyAttitudes() }
        return src.map { HelpWritePromptPreset(id = it.id, label = it.label, instruction = it.instruction) }
    }

    /** 默认回复态度预设，来自 [DefaultPresets.defaultReplyAttitudes]. */
    val smartReplyAttitudePresets = DefaultPresets.defaultReplyAttitudes().map {
        // Built once, when the object is initialised, from the defaults alone. It does not reflect
        // replyAttitudePresets, which resolveReplyAttitudePresets reads instead.
        HelpWritePromptPreset(id = it.id, label = it.label, instruction = it.instruction)
    }

    // 选中文本快捷改写预设。
    val quickEditChips = listOf(
        QuickEditChip(
            id = "smart_polish",
            label = "✨ 智能润色",
            instruction = "保持原意，清理口语赘余与语病，优化表达流畅度与标点排版",
        ),
        QuickEditChip(
            id = "make_formal",
            label = "💼 改正式",
            instruction = "改写为专业、得体、干练的正式职场或书面表达",
        ),
        QuickEditChip(
            id = "translate_en",
            label = "🌐 译英文",
            instruction = "将选中内容翻译为自然、地道、符合母语习惯的英文，仅输出译文",
        ),
        QuickEditChip(
            id = "translate_zh",
            label = "🇨🇳 译中文",
            instruction = "将选中内容翻译为自然、准确、通顺的简体中文，仅输出译文",
        ),
        QuickEditChip(
            id = "bullet_summary",
            label = "📌 提炼要点",
            instruction = "提炼核心结论与关键信息，整理为简洁清晰的分点要点列表",
        ),
    )

    /**
     * 成功上屏 Toast 耗时：优先流水线延迟，否则录音时长；两者均无效时为 0，否则至少 100ms.
     */
    fun resolveSuccessToastElapsedMs(pipelineLatencyMs: Long, recordingDurationMs: Long = 0L): Long {
        // Values under 100 ms are raised so the toast shows at least 0.1 s. For example, latency
        // 40 with recording 3000 gives 3000, and latency 40 with recording 0 gives 100. Both at or
        // below zero gives 0, which makes formatSuccessToastSubtitle omit the time.
        return when {
            pipelineLatencyMs >= 100L -> pipelineLatencyMs
            recordingDurationMs >= 100L -> recordingDurationMs
            pipelineLatencyMs <= 0L && recordingDurationMs <= 0L -> 0L
            else -> 100L
        }
    }

    /** 成功上屏 Toast 副标题；有耗时时附加秒数（至少 0.1s）。 */
    fun formatSuccessToastSubtitle(latencyMs: Long, isChineseLocale: Boolean = true): String {
        val base = if (isChineseLocale) "✓ 已上屏" else "✓ Inserted"
        // Zero or negative latency returns the bare label without a seconds part.
        if (latencyMs <= 0L) return base
        // Uses float division with one decimal, so 1234 ms shows 1.2s and anything below 100 ms is
        // raised to 0.1s. Locale.US keeps the decimal point a dot.
        val seconds = (latencyMs / 1000f).coerceAtLeast(0.1f)
        return base + " · " + String.format(Locale.US, "%.1fs", seconds)
    }

    /** 选中文本预览：合并空白，超出 [maxChars] 时截断并加省略号。 */
    fun formatSelectionPreview(selectedText: String, maxChars: Int = 36): String {
        // The text is trimmed first, then every whitespace run, newlines included, becomes one
        // space. For example, "a", two newlines and spaces, then "b" becomes "a b".
        val collapsed = WHITESPACE_COLLAPSE_REGEX.replace(selectedText.trim(), " ")
        if (collapsed.isEmpty()) return ""
        // A limit below 1 is raised to 1, so non-blank input never yields an empty preview.
        val limit = maxChars.coerceAtLeast(1)
        if (collapsed.length <= limit) return collapsed
        // Keeps limit characters, trims trailing spaces from that cut, then appends one ellipsis,
        // so the result can be up to limit plus one characters long.
        return collapsed.take(limit).trimEnd() + "…"
    }

    const val AUTO_LEARN_WINDOW_MS = 60_000L

    /**
     * 预编辑展示：非 Rime 方案优先显示 rawCode（以 [ 开头的占位及前 2 码加分隔的写法原样保留）；
     * Rime 方案超长时保留末尾并加省略号。
     */
    fun formatPreeditDisplay(
        preedit: String,
        rawCode: String = "",
        scheme: InputScheme = InputScheme.RIME_PINYIN,
        maxVisibleChars: Int = 38,
    ): String {
        // Non-Rime schemes prefer the raw key code over the converted preedit, except in the two
        // cases below.
        if (!scheme.usesRime) {
            // 以 [ 开头的占位原样显示.
            if (preedit.startsWith("[")) return preedit
            // For 3 or 4 typed codes, a preedit written as the first two codes, an apostrophe and
            // the rest is kept. For example, raw abcd with preedit ab'cd shows ab'cd, while any
            // other preedit shows abcd.
            if (rawCode.length in 3 until 5) {
                val abbrev = rawCode.substring(0, 2) + "'" + rawCode.substring(2)
                if (preedit == abbrev) return preedit
            }
            // An empty raw code falls back to the preedit text.
            return rawCode.ifEmpty { preedit }
        }
        // Rime schemes show the composed preedit, or the raw code when the preedit is empty.
        val composed = preedit.ifEmpty { rawCode }
        // The visible width is at least 4. Longer text keeps its last characters behind an
        // ellipsis: 40 characters with limit 38 show "…" plus the final 38.
        val limit = maxVisibleChars.coerceAtLeast(4)
        return if (composed.length <= limit) composed else "…${composed.takeLast(limit)}"
    }

    /** 空格滑动移光标：返回整步数与剩余位移。 */
    fun computeSpaceCursorSlideSteps(accumulatedDxPx: Float, stepPx: Float): Pair<Int, Float> {
        // A non-positive step moves nothing and hands back the whole accumulated distance
        // unchanged.
        if (stepPx <= 0f) return 0 to accumulatedDxPx
        // toInt truncates toward zero, so leftward drags give negative steps: -25 px with an 11 px
        // step gives -2 steps and -3 px left over.
        val steps = (accumulatedDxPx / stepPx).toInt()
        if (steps == 0) return 0 to accumulatedDxPx
        // The remainder keeps the sub-step part of the drag with its sign. For example, 30 px at
        // 11 px per step gives 2 steps and 8 px.
        return steps to (accumulatedDxPx - steps * stepPx)
    }

    // QWERTY 空格键状态文案。
    fun resolveQwertySpaceBarLabel(
        lang: AppLang,
        isSpaceVoiceActive: Boolean,
        isCursorSliding: Boolean,
        hasComposing: Boolean,
        isFlypyChineseMode: Boolean,
        fiveKeyBottomRow: Boolean,
        resolvedChineseSchemeName: String,
    ): String =
        when {
            // Branches are checked in order: active space voice wins over cursor sliding, and
            // cursor sliding wins over composing. AppStrings.pick receives the three text variants
            // for lang.
            isSpaceVoiceActive -> AppStrings.pick(
                lang,
                "🎙 聆听中 · 松手上屏",
                "🎙 Listening · Release",
                "🎙 聆聽中 · 放開上屏",
            )
            isCursorSliding -> AppStrings.pick(
                lang,
                "‹ 滑动移光标 ›",
                "‹ Slide cursor ›",
                "‹ 滑動移游標 ›",
            )
            hasComposing -> AppStrings.pick(
                lang,
                "空格首选",
                "Space: 1st",
                "空白首選",
            )
            // Chinese mode shows the resolved scheme name as given and adds a language marker only
            // on the five-key bottom row.
            isFlypyChineseMode -> {
                // 五键底排时附加语言标记。
                if (fiveKeyBottomRow) "$resolvedChineseSchemeName · 中" else resolvedChineseSchemeName
            }
            else -> {
                // English mode uses fixed text and also marks the language only on the five-key
                // bottom row.
                if (fiveKeyBottomRow) "English · EN" else "English"
            }
        }

    /**
     * 空格长按触发延迟：VOICE_HOLD 240ms，TOGGLE_LANGUAGE 420ms。
     */
    fun resolveSpaceHoldDelayMs(action: SpaceLongPressAction): Long =
        when (action) {
            // Each long-press action maps to its own delay constant. Because this when is an
            // exhaustive expression over the enum, a new SpaceLongPressAction value must be
            // handled here for the code to compile.
            SpaceLongPressAction.VOICE_HOLD -> SPACE_VOICE_HOLD_MS
            SpaceLongPressAction.TOGGLE_LANGUAGE -> SPACE_LANGUAGE_LONG_PRESS_MS
        }

    /** 空格长按阈值（语音 / 切换语言，ms）。 */
    const val SPACE_VOICE_HOLD_MS = 240L
    const val SPACE_LANGUAGE_LONG_PRESS_MS = 420L

    /** 五键底排且空格长按为语音时：空格上滑超过阈值切换中英。 */
    fun shouldSwipeUpSpaceToggleLanguage(
        fiveKeyBottomRow: Boolean,
        spaceLongPressAction: SpaceLongPressAction,
        dxPx: Float,
        dyPx: Float,
        thresholdPx: Float,
    ): Boolean {
        // Every precondition must hold: the five-key bottom row, the voice long-press action, and
        // a positive threshold.
        if (!fiveKeyBottomRow) return false
        if (spaceLongPressAction != SpaceLongPressAction.VOICE_HOLD) return false
        if (thresholdPx <= 0f) return false
        // Upward swipes are negative, and the vertical move must also exceed the horizontal one.
        // With threshold 30, dy -40 and dx 30 toggles the language, while dy -40 and dx 50 does
        // not.
        return dyPx <= -thresholdPx && kotlin.math.abs(dyPx) > kotlin.math.abs(dxPx)
    }

    /** 五键底排中文模式下，无组合且非符号层时轻点 Shift 切换中英。 */
    fun shouldFiveKeyShiftTapToggleLanguage(
        fiveKeyBottomRow: Boolean,
        isFlypyChineseMode: Boolean,
        hasActiveFlypyComposing: Boolean,
        isSymbolLayer: Boolean = false,
    ): Boolean = fiveKeyBottomRow && isFlypyChineseMode && !hasActiveFlypyComposing && !isSymbolLayer

    /**
     * Only the inserted length is stored, not the text, so applyUndoToBuffer removes that many
     * trailing characters from whatever precedes the cursor.
     */
    fun createUndoSnapshot(committedText: String, replacedSelection: String = ""): UndoSnapshot? {
        // When nothing was inserted and nothing was replaced there is nothing to undo, so null is
        // returned.
        if (committedText.isEmpty() && replacedSelection.isEmpty()) return null
        return UndoSnapshot(
            replacedOriginalText = replacedSelection,
            insertedTextLength = committedText.length,
        )
    }

    /** 撤销：从 beforeCursor 末尾剔除插入段并还原被替换的原文。 */
    fun applyUndoToBuffer(
        beforeCursor: String,
        afterCursor: String,
        snapshot: UndoSnapshot,
    ): Pair<String, String> {
        // The length is clamped to the buffer, so a snapshot longer than the text empties
        // beforeCursor instead of throwing.
        val dropLen = snapshot.insertedTextLength.coerceIn(0, beforeCursor.length)
        val trimmedBefore = beforeCursor.dropLast(dropLen)
        // The replaced original takes the place of the removed insertion, and afterCursor passes
        // through unchanged. For example, "Hello world" with length 5 and original "there" becomes
        // "Hello there".
        return (trimmedBefore + snapshot.replacedOriginalText) to afterCursor
    }

    /** 退格删除长度：末尾为 Emoji 等代理对时整对删除。 */
    fun computeBackspaceDeleteLength(beforeCursor: String): Int {
        // Empty text deletes nothing.
        if (beforeCursor.isEmpty()) return 0
        if (beforeCursor.length >= 2) {
            val last = beforeCursor[beforeCursor.length - 2]
            val current = beforeCursor[beforeCursor.length - 1]
            // A high surrogate followed by a low one is deleted as two units. A lone surrogate or
            // any other character deletes one unit, and multi-pair emoji sequences lose one pair
            // per call.
            if (Character.isHighSurrogate(last) && Character.isLowSurrogate(current)) {
                return 2
            }
        }
        return 1
    }

    /**
     * 语音错误分类：是否可用缓存音频重试、是否为 API 配置问题、是否缺少麦克风权限。
     */
    fun classifyErrorFlags(
        errorMessage: String,
        hasCachedAudio: Boolean,
        hasMicPermission: Boolean,
    ): VoicePhase.Error {
        // A blank message is replaced by a default prompt, so the phrase checks below and the
        // returned error have text.
        val message = errorMessage.trim().ifEmpty { "语音处理失败，请重试" }
        // Missing permission is flagged either from the real permission state or from a message
        // that contains both the microphone and permission words.
        val needsMicPermission = !hasMicPermission ||
            (message.contains("麦克风") && message.contains("权限"))
        // API configuration errors are found by phrase matching, including 401 and 403 written in
        // parentheses. This flag does not feed into canRetry.
        val isApiConfigError = message.contains("API Key", ignoreCase = true) ||
            message.contains("API 配置") ||
            message.contains("云端 API") ||
            message.contains("接口地址") ||
            message.contains("(401)") ||
            message.contains("(403)")
        val isTooShort = message.contains("说话时间太短") ||
            message.contains("录音时间太短") ||
            message.contains("未检测到清晰说话声")
        // Retry requires cached audio and is refused when microphone permission is missing or the
        // recording was too short, regardless of isApiConfigError.
        val canRetry = hasCachedAudio && !needsMicPermission && !isTooShort
        return VoicePhase.Error(message, canRetry, isApiConfigError, needsMicPermission)
    }

    /** 处理阶段文案。 */
    fun stageDisplayText(
        stage: PipelineStage,
        isSpeakToEdit: Boolean = false,
        isChineseLocale: Boolean = true,
    ): String =
        if (!isChineseLocale) {
            // Exhaustive when over PipelineStage. The "1/2" and "2/2" prefixes appear only on the
            // STT and LLM stages, and the multimodal label has no step count.
            when (stage) {
                PipelineStage.TRANSCRIBING_STT -> "1/2 Transcribing..."
                // Speak-to-edit turns the polishing label into a rewriting label. The STT label is
                // the same for both modes.
                PipelineStage.POLISHING_LLM ->
                    if (isSpeakToEdit) "2/2 Rewriting..." else "2/2 Polishing..."
                PipelineStage.MULTIMODAL_PROCESSING ->
                    if (isSpeakToEdit) "Rewriting..." else "Polishing..."
            }
        } else {
            when (stage) {
                PipelineStage.TRANSCRIBING_STT -> "1/2 语音识别中..."
                PipelineStage.POLISHING_LLM ->
                    if (isSpeakToEdit) "2/2 AI 改写中..." else "2/2 AI 润色中..."
                PipelineStage.MULTIMODAL_PROCESSING ->
                    if (isSpeakToEdit) "多模态改写中..." else "多模态直出中..."
            }
        }

    /**
     * 按语音意图生成处理阶段文案。
     */
    fun stageDisplayTextForIntent(
        stage: PipelineStage,
        intentMode: VoiceIntentMode,
        targetLanguage: String = "",
        isChineseLocale: Boolean = true,
    ): String {
        // The English and Chinese branches mirror each other. Dictate and speak-to-edit delegate
        // to stageDisplayText, while the other intents have their own labels.
        if (!isChineseLocale) {
            return when (intentMode) {
                VoiceIntentMode.DICTATE ->
                    stageDisplayText(stage, isSpeakToEdit = false, isChineseLocale = false)
                VoiceIntentMode.SPEAK_TO_EDIT ->
                    stageDisplayText(stage, isSpeakToEdit = true, isChineseLocale = false)
                VoiceIntentMode.HELP_ME_WRITE -> when (stage) {
                    PipelineStage.TRANSCRIBING_STT -> "1/2 Hearing prompt..."
                    PipelineStage.POLISHING_LLM -> "2/2 AI drafting..."
                    PipelineStage.MULTIMODAL_PROCESSING -> "AI drafting..."
                }
                VoiceIntentMode.JEV_COPILOT -> when (stage) {
                    PipelineStage.TRANSCRIBING_STT -> "1/2 Hearing intent..."
                    PipelineStage.POLISHING_LLM -> "2/2 Crafting replies..."
                    PipelineStage.MULTIMODAL_PROCESSING -> "Crafting replies..."
                }
                VoiceIntentMode.TRANSLATE -> {
                    // A blank target language shows a generic phrase. Otherwise the name is
                    // inserted exactly as passed.
                    val lang = targetLanguage.ifBlank { "target language" }
                    when (stage) {
                        PipelineStage.TRANSCRIBING_STT -> "1/2 Transcribing..."
                        PipelineStage.POLISHING_LLM -> "2/2 Translating to $lang..."
                        PipelineStage.MULTIMODAL_PROCESSING -> "Translating to $lang..."
                    }
                }
            }
        }
        return when (intentMode) {
            VoiceIntentMode.DICTATE ->
                stageDisplayText(stage, isSpeakToEdit = false, isChineseLocale = true)
            VoiceIntentMode.SPEAK_TO_EDIT ->
                stageDisplayText(stage, isSpeakToEdit = true, isChineseLocale = true)
            VoiceIntentMode.HELP_ME_WRITE -> when (stage) {
                PipelineStage.TRANSCRIBING_STT -> "1/2 识别写作需求中..."
                PipelineStage.POLISHING_LLM -> "2/2 AI 正在起草..."
                PipelineStage.MULTIMODAL_PROCESSING -> "多模态起草中..."
            }
            VoiceIntentMode.JEV_COPILOT -> when (stage) {
                PipelineStage.TRANSCRIBING_STT -> "1/2 识别军师底牌中..."
                PipelineStage.POLISHING_LLM -> "2/2 军师正在推演三策..."
                PipelineStage.MULTIMODAL_PROCESSING -> "多模态推演三策中..."
            }
            VoiceIntentMode.TRANSLATE -> {
                // Same fallback as the English branch, using a Chinese phrase, and the given
                // language name is inserted unchanged.
                val lang = targetLanguage.ifBlank { "目标语言" }
                when (stage) {
                    PipelineStage.TRANSCRIBING_STT -> "1/2 语音识别中..."
                    PipelineStage.POLISHING_LLM -> "2/2 译为 $lang..."
                    PipelineStage.MULTIMODAL_PROCESSING -> "直译为 $lang..."
                }
            }
        }
    }

    /**
     * 风格胶囊文案：自动匹配时显示「✨ 自动 · {应用名}：{名称}」（应用名未知时省略），否则显示固定风格。
     */
    fun buildStylePillText(
        activeStyle: ToneStyle,
        isAutoMatched: Boolean,
        appName: String,
    ): String =
        if (isAutoMatched) {
            // The app name is trimmed, and a blank name or the unknown-app placeholder drops the
            // app part. For example, app "Mail" with style "Formal" gives "✨ 自动 · Mail：Formal".
            val app = appName.trim()
            if (app.isNotEmpty() && app != "未知应用") {
                "✨ 自动 · $app：${activeStyle.name}"
            } else {
                "✨ 自动 · ${activeStyle.name}"
            }
        } else {
            "${activeStyle.emoji} 固定 · ${activeStyle.name}"
        }

    /** 紧凑风格徽标：自动匹配用 ✨，否则用风格自身 emoji。 */
    fun buildCompactStyleBadgeText(activeStyle: ToneStyle, isAutoMatched: Boolean): String =
        if (isAutoMatched) "✨ ${activeStyle.name}" else "${activeStyle.emoji} ${activeStyle.name}"

    /** Shift 状态切换：OFF→ONCE；ONCE 在双击窗口内→CAPS_LOCK，否则→OFF；CAPS_LOCK→OFF。 */
    fun nextShiftState(current: ShiftKeyState, timeSinceLastTapMs: Long, doubleTapWindowMs: Long = DOUBLE_TAP_SHIFT_MS): ShiftKeyState =
        when (current) {
            // A first tap arms shift for one character.
            ShiftKeyState.OFF -> ShiftKeyState.ONCE
            // The second tap locks caps only if the gap lies between 0 and the window, inclusive.
            // With the 360 ms default, 300 ms locks caps, while 400 ms or a negative gap turns
            // shift off.
            ShiftKeyState.ONCE ->
                if (timeSinceLastTapMs in 0..doubleTapWindowMs) ShiftKeyState.CAPS_LOCK else ShiftKeyState.OFF
            // From caps lock, any tap turns shift off without a timing check.
            ShiftKeyState.CAPS_LOCK -> ShiftKeyState.OFF
        }

    /** 上屏字母后 ONCE 自动跌回 OFF；CAPS_LOCK 不变。 */
    fun consumeShiftAfterCharCommit(current: ShiftKeyState): ShiftKeyState =
        if (current == ShiftKeyState.ONCE) ShiftKeyState.OFF else current

    /**
     * 按住说话判定阈值（ms）。
     */
    const val PUSH_TO_TALK_THRESHOLD_MS = 280L

    /**
     * 按压时长达到阈值即视为按住手势。
     */
    fun isPressAndHoldGesture(pressDurationMs: Long, thresholdMs: Long = PUSH_TO_TALK_THRESHOLD_MS): Boolean =
        pressDurationMs >= thresholdMs

    /** 弧区上滑进入翻译的触发距离（dp）。 */
    const val ARC_TRANSLATE_TRIGGER_DP = 34f
}

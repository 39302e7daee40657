/*
 * Pure functions that decide which top-bar entries a keyboard tab shows and how the right-hand
 * pills fit into the available width in dp. resolveLeftSlots and shouldShowTopBarAskAiPill turn
 * editor and tab state into visibility flags. The two layout resolvers take a width budget,
 * subtract the cost of fixed left slots, and then collapse pills to icon-only width and, on
 * QWERTY, hide them in a fixed priority order. The functions keep no shared state, so callers may
 * invoke them in any order on every layout pass.
 */
package com.elsalin.ime.ime.chrome

import android.view.inputmethod.EditorInfo
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.ime.ImeLogic
import com.elsalin.ime.ime.KeyboardTabMode

/** 顶栏左右插槽的显示与折叠策略（纯函数）。 */
object TopBarSlotPolicy {
    /** inline banner 剩余可用宽度阈值：低于此值不展示 inline banner。 */
    const val MIN_INLINE_BANNER_WIDTH_DP = 72f

    /** Alpha of a pill shown in its collapsed (inactive) state. */
    const val COLLAPSED_PILL_ALPHA = 0.55f

    /**
     * Charged per undo and clipboard slot only in the non-QWERTY budget; the QWERTY budget counts
     * those slots at 30dp instead.
     */
    private const val WIDTH_SMALL_ICON_SLOT_DP = 31f
    /**
     * Charged unconditionally in both layouts because the tool button is always on the left.
     */
    private const val WIDTH_TOOL_BUTTON_DP = 28f
    private const val WIDTH_VOICE_CAPSULE_DP = 64f
    private const val WIDTH_RIGHT_PILL_SLOT_DP = 60f
    private const val WIDTH_INCOGNITO_BADGE_DP = 52f
    private const val WIDTH_GAP_BETWEEN_CLUSTERS_DP = 6f

    /** 解析顶栏左侧入口可用性（纯函数）。 */
    fun resolveLeftSlots(
        activeTab: KeyboardTabMode,
        isComposing: Boolean,
        hasUndoSnapshot: Boolean,
        hasFreshClipboardBanner: Boolean,
        hasActiveSelection: Boolean,
        jevCopilotEnabled: Boolean = true,
        lang: com.elsalin.ime.i18n.AppLang = com.elsalin.ime.i18n.AppLang.ZH_CN,
    ): TopBarLeftSlotState {
        // The label depends only on whether a selection exists, so both returns below carry the
        // same value, even while composing.
        val jumpEditLabel = if (hasActiveSelection) {
            com.elsalin.ime.i18n.AppStrings.pick(lang, "改写", "Edit", "改寫")
        } else {
            com.elsalin.ime.i18n.AppStrings.pick(lang, "帮写", "Write", "幫寫")
        }
        // While composing, every entry is hidden, so candidate UI is not crowded by top-bar pills.
        if (isComposing) {
            return TopBarLeftSlotState(
                showUndoButton = false,
                showClipboardQuickPaste = false,
                voicePenLabel = jumpEditLabel,
                showJevCopilotPill = false,
                showClipboardButton = false,
                showVoicePenPill = false,
            )
        }
        // 选区动作入口：QWERTY 常驻，语音页不显示，其余页仅在有选区时显示。
        val canRunSelectionAction = when (activeTab) {
            KeyboardTabMode.QWERTY -> true
            KeyboardTabMode.VOICE -> false
            else -> hasActiveSelection
        }
        return TopBarLeftSlotState(
            showUndoButton = hasUndoSnapshot,
            showClipboardQuickPaste = hasFreshClipboardBanner,
            voicePenLabel = jumpEditLabel,
            showJevCopilotPill = jevCopilotEnabled && when (activeTab) {
                // JEV 改写对话（帮写/改写）在 QWERTY 与语音页展示，标签随有无选区在「帮写」「改写」间切换。
                KeyboardTabMode.QWERTY -> true
                KeyboardTabMode.VOICE -> true
                else -> false
            },
            showClipboardButton = true,
            showVoicePenPill = activeTab == KeyboardTabMode.QWERTY,
        )
    }

    /**
     * 是否应在顶栏显示「ASK AI」入口。
     * 有真实选区，或编辑框文本（去空白后）至少 2 个字符时显示。
     */
    fun shouldShowTopBarAskAiPill(
        settings: AppSettings,
        activeTab: KeyboardTabMode,
        isComposing: Boolean,
        isToolPanelOpen: Boolean,
        isClipboardOpen: Boolean,
        currentInputType: Int,
        currentEditorText: String,
        // imeOptions 动作为 GO / SEARCH 时，不凭编辑框全文显示入口。
        // rawSelectedText 非空时直接显示入口。
        currentImeOptions: Int = EditorInfo.IME_ACTION_UNSPECIFIED,
        rawSelectedText: String = "",
    ): Boolean {
        // The cheap settings, tab and panel checks run first; any one of them rejects the pill
        // before the input type is inspected.
        if (!settings.equalEqualAskAiEnabled) return false
        if (activeTab != KeyboardTabMode.QWERTY) return false
        if (isComposing || isToolPanelOpen || isClipboardOpen) return false
        if (ImeLogic.isPasswordEditorInputType(currentInputType)) return false
        // Only the class bits of inputType are compared, so variation and flag bits do not affect
        // whether a number, phone or date field is rejected.
        val cls = currentInputType and android.text.InputType.TYPE_MASK_CLASS
        val isNonTextLike = cls == android.text.InputType.TYPE_CLASS_NUMBER ||
            cls == android.text.InputType.TYPE_CLASS_PHONE ||
            cls == android.text.InputType.TYPE_CLASS_DATETIME
        if (isNonTextLike) return false
        // 真实选区优先于编辑框全文：rawSelectedText 非空即显示入口。
        if (rawSelectedText.trim().isNotEmpty()) return true
        val hasHeavyAction = (currentImeOptions and EditorInfo.IME_MASK_ACTION) in
            setOf(EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEARCH)
        if (hasHeavyAction) return false
        // Whitespace is trimmed first, so "  a " counts as 1 character and hides the pill, while
        // "ab" shows it.
        return currentEditorText.trim().length >= 2
    }

    /**
     * QWERTY 顶栏布局：左侧固定插槽之外，右侧 ASK AI / J&V / 语音笔入口放不下时
     * 先折叠为 32dp，仍放不下再依次隐藏。有优先横幅时右侧入口全部让位。
     */
    fun resolveQwertyBarLayout(
        availableWidthDp: Float,
        showUndoButton: Boolean,
        showClipboardButton: Boolean,
        isIncognito: Boolean,
        hasPriorityBanner: Boolean,
        isClipboardBannerActive: Boolean,
        wantAskAi: Boolean,
        wantJevCopilot: Boolean,
        wantVoicePen: Boolean,
        lang: com.elsalin.ime.i18n.AppLang = com.elsalin.ime.i18n.AppLang.ZH_CN,
        // 有选区时先折叠 J&V，且 ASK AI 不在首轮隐藏。
        hasActiveSelection: Boolean = false,
        // 按当前语言实测的满宽；为 null 时使用估算值。
        measuredAskAiFullDp: Float? = null,
        measuredJevFullDp: Float? = null,
        measuredPenFullDp: Float? = null,
        measuredVoiceFullDp: Float? = null,
    ): QwertyTopBarLayoutPlan {
        val useEnglishWidth = lang == com.elsalin.ime.i18n.AppLang.EN
        // While the clipboard banner is active, the clipboard slot is left out of the width
        // budget.
        val showClipboardSlot = showClipboardButton && !isClipboardBannerActive
        val voiceSlot = measuredVoiceFullDp ?: 58f
        // Each right pill costs its measured or estimated full width plus 4dp of padding, so a
        // Chinese J&V pill without a measurement is 54dp.
        val jevSlot = (measuredJevFullDp ?: if (useEnglishWidth) 61f else 50f) + 4f
        val penSlot = (measuredPenFullDp ?: if (useEnglishWidth) 52f else 50f) + 4f
        val askAiSlot = (measuredAskAiFullDp ?: if (useEnglishWidth) 56f else 52f) + 4f
        // Example: 6dp base, no undo, clipboard slot at 30dp, tool button 28dp and no incognito
        // give a left cost of 64dp.
        val leftCost = 6f +
            (if (showUndoButton) 30f else 0f) +
            WIDTH_TOOL_BUTTON_DP +
            (if (showClipboardSlot) 30f else 0f) +
            (if (isIncognito) WIDTH_INCOGNITO_BADGE_DP else 0f)

        if (hasPriorityBanner) {
            // 横幅需在左侧插槽与语音胶囊之外仍留有最小宽度才内联展示。
            val voiceFits = (availableWidthDp - leftCost - voiceSlot) >= MIN_INLINE_BANNER_WIDTH_DP
            return QwertyTopBarLayoutPlan(
                showLeftInlineBanner = voiceFits,
                showClipboardIconButton = if (voiceFits) showClipboardSlot else showClipboardButton,
                showRightAskAi = false,
                showRightJevCopilot = false,
                showRightVoicePen = false,
                bannerTakesOverMiddle = voiceFits,
            )
        }

        var casualWantAskAi = wantAskAi
        var casualWantJevCopilot = wantJevCopilot
        var casualWantVoicePen = wantVoicePen
        var collapseAskAiOnSelection = false
        var collapseJevWhenNoSpace = false
        var collapseVoiceWhenNoSpace = false
        // This is a closure over the mutable flags, so each check below sees the decisions made
        // before it. Reordering the checks changes which pill gives way first. The voice capsule
        // is always counted, and a collapsed pill costs 32dp.
        fun rightClusterWidthDp(): Float {
            var width = voiceSlot
            if (casualWantVoicePen) {
                width += if (collapseVoiceWhenNoSpace) 32f else penSlot
            }
            if (casualWantJevCopilot) {
                width += if (collapseJevWhenNoSpace) 32f else jevSlot
            }
            if (casualWantAskAi) {
                width += if (collapseAskAiOnSelection) 32f else askAiSlot
            }
            return width
        }
        // 放不下时先折叠：有选区时依次为 J&V、ASK AI、语音笔；否则 ASK AI 在前。
        if (hasActiveSelection) {
            if (rightClusterWidthDp() + leftCost > availableWidthDp && casualWantJevCopilot && !collapseJevWhenNoSpace) {
                collapseJevWhenNoSpace = true
            }
            if (rightClusterWidthDp() + leftCost > availableWidthDp && casualWantAskAi && !collapseAskAiOnSelection) {
                collapseAskAiOnSelection = true
            }
            if (rightClusterWidthDp() + leftCost > availableWidthDp && casualWantVoicePen && !collapseVoiceWhenNoSpace) {
                collapseVoiceWhenNoSpace = true
            }
        } else {
            if (rightClusterWidthDp() + leftCost > availableWidthDp && casualWantAskAi && !collapseAskAiOnSelection) {
                collapseAskAiOnSelection = true
            }
            if (rightClusterWidthDp() + leftCost > availableWidthDp && casualWantJevCopilot && !collapseJevWhenNoSpace) {
                collapseJevWhenNoSpace = true
            }
            if (rightClusterWidthDp() + leftCost > availableWidthDp && casualWantVoicePen && !collapseVoiceWhenNoSpace) {
                collapseVoiceWhenNoSpace = true
            }
        }

        // 折叠后仍放不下时依次隐藏：ASK AI（无选区时）、J&V、ASK AI、语音笔。
        if (rightClusterWidthDp() + leftCost > availableWidthDp && casualWantAskAi && !hasActiveSelection) {
            casualWantAskAi = false
        }
        if (rightClusterWidthDp() + leftCost > availableWidthDp && casualWantJevCopilot) {
            casualWantJevCopilot = false
        }
        if (rightClusterWidthDp() + leftCost > availableWidthDp && casualWantAskAi) {
            casualWantAskAi = false
        }
        if (leftCost + rightClusterWidthDp() > availableWidthDp && casualWantVoicePen) {
            casualWantVoicePen = false
        }

        // A compact flag set during collapsing stays true even if that pill was hidden afterwards.
        return QwertyTopBarLayoutPlan(
            showLeftInlineBanner = false,
            showClipboardIconButton = showClipboardButton,
            showRightAskAi = casualWantAskAi,
            showRightJevCopilot = casualWantJevCopilot,
            showRightVoicePen = casualWantVoicePen,
            bannerTakesOverMiddle = false,
            compactAskAiIconOnly = collapseAskAiOnSelection,
            compactJevIconOnly = collapseJevWhenNoSpace,
            compactVoicePenIconOnly = collapseVoiceWhenNoSpace,
        )
    }

    fun resolveNonQwertyBarLayout(
        availableWidthDp: Float,
        showUndoButton: Boolean,
        showClipboardButton: Boolean,
        isIncognito: Boolean,
        hasPriorityBanner: Boolean,
        showStyleBadge: Boolean,
        hasVoiceReturnSegment: Boolean,
        wantJevCopilot: Boolean,
        wantVoicePen: Boolean,
        lang: com.elsalin.ime.i18n.AppLang = com.elsalin.ime.i18n.AppLang.ZH_CN,
        // 按当前语言实测的满宽；为 null 时使用估算值。
        measuredJevFullDp: Float? = null,
        measuredPenFullDp: Float? = null,
    ): NonQwertyTopBarLayoutPlan {
        // With neither tail entry wanted, there is nothing to collapse, and the default plan is
        // returned without measuring anything.
        val needTailCopilot = wantJevCopilot || wantVoicePen
        if (!needTailCopilot) {
            return NonQwertyTopBarLayoutPlan()
        }
        val englishWidth = lang == com.elsalin.ime.i18n.AppLang.EN
        // Non-QWERTY pills add 5dp of padding to their full width and cost 33dp when collapsed.
        val jevSlot = (measuredJevFullDp ?: if (englishWidth) 61f else 50f) + 5f
        val penAskAiSlot = (measuredPenFullDp ?: if (englishWidth) 52f else 50f) + 5f
        val voiceReturnSlot = if (hasVoiceReturnSegment) 32f else 0f
        val lockedLeftCorePx = (if (showUndoButton) WIDTH_SMALL_ICON_SLOT_DP else 0f) +
            WIDTH_TOOL_BUTTON_DP +
            (if (showClipboardButton) WIDTH_SMALL_ICON_SLOT_DP else 0f) +
            (if (isIncognito) WIDTH_INCOGNITO_BADGE_DP else 0f)
        // Room is reserved in the middle: 72dp for a priority banner, or 84dp (92dp in English)
        // for the style badge. The banner takes precedence when both apply.
        val bannerRunwayPx = when {
            hasPriorityBanner -> MIN_INLINE_BANNER_WIDTH_DP
            showStyleBadge -> if (englishWidth) 92f else 84f
            else -> 0f
        }
        // 右侧尾部固定预留 98dp + 6dp 间距，语音返回段另加 32dp。
        val tailReservePx = voiceReturnSlot + 98f + 6f
        var collapsePen = false
        var collapseJev = false
        // Example: undo and clipboard (90dp), a priority banner (72dp), a 104dp tail and two 55dp
        // pills sum to 376dp. At 360dp available, J&V collapses to 33dp, giving 354dp, so the pen
        // keeps its full width.
        fun wouldExceed(): Boolean = lockedLeftCorePx + bannerRunwayPx + tailReservePx +
            (if (wantJevCopilot) (if (collapseJev) 33f else jevSlot) else 0f) +
            (if (wantVoicePen) (if (collapsePen) 33f else penAskAiSlot) else 0f) > availableWidthDp
        // This layout only collapses and never hides. J&V is collapsed first, and the pen is
        // collapsed only if the budget still overflows.
        if (wouldExceed() && wantJevCopilot) collapseJev = true
        if (wouldExceed() && wantVoicePen) collapsePen = true
        return NonQwertyTopBarLayoutPlan(
            compactJevIconOnly = collapseJev,
            compactVoicePenIconOnly = collapsePen,
        )
    }
}

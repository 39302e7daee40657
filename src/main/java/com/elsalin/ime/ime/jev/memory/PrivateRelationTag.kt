/*
 * Defines the fixed set of relationship tags, each with a stored code, a Chinese short label, a
 * badge emoji and guideline text. fromCode maps stored codes back to entries and falls back to
 * UNSET, while shortLabelFor and compactBadgeFor pick localized text through AppStrings.pick.
 */
package com.elsalin.ime.ime.jev.memory

import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

/**
 * 私密关系语义标签。
 */
enum class PrivateRelationTag(val code: String, val shortLabel: String, val badgeEmoji: String, val guideline: String) {
    /**
     * UNSET is the fallback for blank or unknown codes and is the only entry with an empty
     * guideline.
     */
    UNSET(
        code = "unset",
        shortLabel = "关系",
        badgeEmoji = "⚡",
        guideline = ""
    ),
    SUPERIOR_ELDER(
        code = "superior_elder",
        shortLabel = "上级/长辈",
        badgeEmoji = "👔",
        guideline =
            "上级/长辈（高权力距离：结论先行，敬语得体，给可拍板选项，禁说教轻佻）"
    ),
    CLIENT_EXTERNAL(
        code = "client_external",
        shortLabel = "客户/外部",
        badgeEmoji = "💼",
        guideline =
            "客户/外部合作（外部专业边界：严守契约口径，不擅自承诺排期与兜底，礼貌但立场清晰）"
    ),
    PEER_COLLEAGUE(
        code = "peer_colleague",
        shortLabel = "平级同事",
        badgeEmoji = "🤝",
        guideline =
            "平级同事（平等协作：省去冗余寒暄，聚焦分工对齐与进展，温和留面不卑微）"
    ),
    CLOSE_FRIEND(
        code = "close_friend",
        shortLabel = "熟人朋友",
        badgeEmoji = "🍻",
        guideline =
            "熟人朋友（高亲密度：口语松弛直给，禁用职场黑话与书面敬语，短句自然）"
    ),
    INTIMATE_FAMILY(
        code = "intimate_family",
        shortLabel = "伴侣/家人",
        badgeEmoji = "❤️",
        guideline =
            "亲密伴侣/家人（亲密关系：情绪接纳优先于辩输赢，禁用公文腔与冷漠敷衍）"
    ),
    STRANGER_GAME(
        code = "stranger_game",
        shortLabel = "陌生博弈",
        badgeEmoji = "🛡️",
        guideline =
            "陌生博弈（高防御边界：事实与规则锚定，零情绪暴露，不主动让渡底线）"
    );

    /**
     * The Chinese choice in each branch matches the stored shortLabel; the when is exhaustive, so
     * a new entry needs a branch here and in compactBadgeFor.
     */
    fun shortLabelFor(lang: AppLang): String = when (this) {
        UNSET -> AppStrings.pick(lang, "关系", "Role", "關係")
        SUPERIOR_ELDER -> AppStrings.pick(lang, "上级/长辈", "Manager / Elder", "上級/長輩")
        CLIENT_EXTERNAL -> AppStrings.pick(lang, "客户/外部", "Client / External", "客戶/外部")
        PEER_COLLEAGUE -> AppStrings.pick(lang, "平级同事", "Peer / Teammate", "平級同事")
        CLOSE_FRIEND -> AppStrings.pick(lang, "熟人朋友", "Close Friend", "熟人朋友")
        INTIMATE_FAMILY -> AppStrings.pick(lang, "伴侣/家人", "Partner / Family", "伴侶/家人")
        STRANGER_GAME -> AppStrings.pick(lang, "陌生博弈", "Stranger / Bargain", "陌生博弈")
    }

    /** 极短标签文案。 */
    fun compactBadgeFor(lang: AppLang): String = when (this) {
        // UNSET keeps its full label here, while every other entry is cut to one word.
        UNSET -> AppStrings.pick(lang, "关系", "Role", "關係")
        SUPERIOR_ELDER -> AppStrings.pick(lang, "上级", "Mgr", "上級")
        CLIENT_EXTERNAL -> AppStrings.pick(lang, "客户", "Client", "客戶")
        PEER_COLLEAGUE -> AppStrings.pick(lang, "同事", "Peer", "同事")
        CLOSE_FRIEND -> AppStrings.pick(lang, "朋友", "Friend", "朋友")
        INTIMATE_FAMILY -> AppStrings.pick(lang, "家人", "Family", "家人")
        STRANGER_GAME -> AppStrings.pick(lang, "陌生", "Guard", "陌生")
    }

    companion object {
        /**
         * Trims the input, then matches either the code or the enum name, ignoring case, so "
         * Peer_Colleague " and "peer_colleague" both give PEER_COLLEAGUE; null, blank or unmatched
         * input gives UNSET.
         */
        fun fromCode(code: String?): PrivateRelationTag {
            if (code.isNullOrBlank()) return UNSET
            val t = code.trim()
            return entries.find { it.code.equals(t, ignoreCase = true) || it.name.equals(t, ignoreCase = true) }
                ?: UNSET
        }
    }
}

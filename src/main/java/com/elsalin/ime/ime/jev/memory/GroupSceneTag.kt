/*
 * Enumerates group-chat scene tags, each carrying a stored code, a Chinese short label, an emoji
 * badge and a guideline text, where UNSET's guideline is empty. fromCode maps a stored string back
 * to a tag and falls back to UNSET. Two per-language methods return full and compact labels
 * through AppStrings.pick.
 */
package com.elsalin.ime.ime.jev.memory

import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

/** 群聊场景业务标签。 */
enum class GroupSceneTag(
    val code: String,
    val shortLabel: String,
    val badgeEmoji: String,
    val guideline: String,
) {
    /**
     * Fallback that fromCode returns for null, blank or unmatched input.
     */
    UNSET(
        code = "unset",
        shortLabel = "群场景",
        badgeEmoji = "⚡",
        guideline = "",
    ),

    WORK_FORMAL_GROUP(
        code = "work_formal_group",
        shortLabel = "工作正式群",
        badgeEmoji = "🏢",
        guideline = "工作正式群（公开留痕意识，严谨克制，结论与时间节点明确，旁观态不抖机灵刷屏）",
    ),

    EXTERNAL_DOCKING_GROUP(
        code = "external_docking_group",
        shortLabel = "外部对接群",
        badgeEmoji = "🌐",
        guideline =
            "外部对接群（代表我方统一口径，维护专业形象，涉及变更/排期预留缓冲确认空间）",
    ),

    FRIENDS_CASUAL_GROUP(
        code = "friends_casual_group",
        shortLabel = "熟人闲聊群",
        badgeEmoji = "🎉",
        guideline =
            "熟人闲聊群（接梗松弛，避免长篇大论与扫兴说教，允许生活化短句与幽默转场）",
    ),

    TECH_INTEREST_GROUP(
        code = "tech_interest_group",
        shortLabel = "技术/兴趣群",
        badgeEmoji = "💻",
        guideline =
            "技术/兴趣社群（Layer 3 优先识别认知/技术探讨；高信息密度、内行平视，不灌水客套）",
    ),
    ;

    companion object {
        fun fromCode(code: String?): GroupSceneTag {
            if (code.isNullOrBlank()) return UNSET
            val key = code.trim()
            // Trims the input, then matches either the code or the enum name, ignoring case: "
            // Work_Formal_Group " and "WORK_FORMAL_GROUP" both give WORK_FORMAL_GROUP, while
            // "work" matches nothing and gives UNSET.
            return entries.firstOrNull { tag ->
                tag.code.equals(key, ignoreCase = true) || tag.name.equals(key, ignoreCase = true)
            } ?: UNSET
        }
    }

    /**
     * This when covers all five entries, so a new entry won't compile until it gets branches here
     * and in compactBadgeFor. Each branch passes three spellings to AppStrings.pick, which chooses
     * one by lang.
     */
    fun shortLabelFor(lang: AppLang): String =
        when (this) {
            UNSET ->
                AppStrings.pick(lang, "群场景", "Scene", "群場景")
            WORK_FORMAL_GROUP ->
                AppStrings.pick(lang, "工作正式群", "Work Channel", "工作正式群")
            EXTERNAL_DOCKING_GROUP ->
                AppStrings.pick(lang, "外部对接群", "Client / Partner Group", "外部對接群")
            FRIENDS_CASUAL_GROUP ->
                AppStrings.pick(lang, "熟人闲聊群", "Friends Group", "熟人閒聊群")
            TECH_INTEREST_GROUP ->
                AppStrings.pick(lang, "技术/兴趣群", "Tech / Hobby Group", "技術/興趣群")
        }

    /**
     * Returns a shorter one-word form of each label, chosen the same way as shortLabelFor.
     */
    fun compactBadgeFor(lang: AppLang): String =
        when (this) {
            UNSET ->
                AppStrings.pick(lang, "场景", "Scene", "場景")
            WORK_FORMAL_GROUP ->
                AppStrings.pick(lang, "工作", "Work", "工作")
            EXTERNAL_DOCKING_GROUP ->
                AppStrings.pick(lang, "外部", "Ext", "外部")
            FRIENDS_CASUAL_GROUP ->
                AppStrings.pick(lang, "熟人", "Casual", "熟人")
            TECH_INTEREST_GROUP ->
                AppStrings.pick(lang, "技术", "Tech", "技術")
        }
}

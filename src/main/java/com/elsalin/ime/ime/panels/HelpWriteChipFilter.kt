/*
 * Decides which HelpWrite prompt chips appear and in what order, from the target app's package
 * name, whether text is selected, and whether a chat context is active. The package checks trim
 * and lowercase the name, test an exact set first, and then fall back to substring matches.
 * shouldShowLongFormPresets is the one gate that both filterPresets and resolveVisiblePresets
 * consult, so changing it changes both chip lists. resolveCreativeGenres only reorders genres and
 * never removes any, while presetDisplayLabel maps fixed preset ids to localized labels. All data
 * here is read-only sets and lists, so the object holds no mutable state.
 */
package com.elsalin.ime.ime.panels

import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.HelpWritePromptPreset

/**
 * Rules for which HelpWrite prompt chips show and which apply in the current context.
 * Long-form work presets (report / email / to-do) only appear outside chat-centric apps,
 * and are hidden when chatContextActive is true even in docs-like apps.
 */
object HelpWriteChipFilter {

    /** Instant IM / work chat — short social copy + structured chat presets, no report/email chips */
    private val IM_CHAT_PACKAGES = setOf(
        "com.tencent.mm", "com.tencent.mobileqq", "com.tencent.tim", "com.tencent.wework",
        "com.ss.android.lark", "com.larksuite.suite", "com.alibaba.android.rimet",
        "org.telegram.messenger", "org.telegram.messenger.web", "tw.nekomimi.nekogram",
        "com.whatsapp", "com.whatsapp.w4b", "com.discord", "com.Slack",
        "jp.naver.line.android", "com.facebook.orca"
    )

    /** Chip ids that only apply outside chat-centric contexts (see [shouldShowLongFormPresets]) */
    private val LONG_FORM_PRESET_IDS = setOf("weekly_recap", "meeting_invite", "genre_weekly_recap")

    /** Short-form social apps — note seeding and witty replies ahead of office templates */
    val SOCIAL_CONTENT_PACKAGES = setOf(
        "com.xingin.xhs",
        "com.ss.android.ugc.aweme",
        "com.dianping.v1",
        "com.sina.weibo",
        "tv.danmaku.bili",
        "com.zhihu.android",
        "com.smile.gifmaker",
        "com.taobao.idlefish"
    )

    /**
     * Blank input returns false. For example, "com.ss.android.ugc.aweme.lite" is not in the exact
     * set but matches through the "aweme" substring.
     */
    fun isSocialContentPackage(targetPackage: String): Boolean {
        val pkg = targetPackage.trim().lowercase()
        if (pkg.isEmpty()) return false
        if (pkg in SOCIAL_CONTENT_PACKAGES) return true
        return pkg.contains("xhs") || pkg.contains("weibo") || pkg.contains("dianping") ||
            pkg.contains("zhihu") || pkg.contains("bili") || pkg.contains("aweme") ||
            pkg.contains("idlefish")
    }

    /**
     * Checks the exact chat set first, then the substring list. For example, "org.telegram.plus"
     * matches through "telegram". This substring list includes "wework", which the long-form
     * gate's list does not.
     */
    fun isImOrOfficePackage(targetPackage: String): Boolean {
        val pkg = targetPackage.trim().lowercase()
        if (pkg.isEmpty()) return false
        if (pkg in IM_CHAT_PACKAGES) return true
        return pkg.contains("wechat") || pkg.contains("mobileqq") ||
            pkg.contains("telegram") || pkg.contains("whatsapp") ||
            pkg.contains("lark") || pkg.contains("feishu") ||
            pkg.contains("dingtalk") || pkg.contains("wework")
    }

    /**
     * The social check runs first, so a package that matches both checks gets the social ordering.
     * Each branch moves its two ids to the front and keeps every genre's relative order from
     * creativeGenres. For a social app the result is seed_note, top_comment, moments,
     * group_announcement, leave_request, weekly_recap, business_email. The order inside the id set
     * has no effect; only the list order counts.
     */
    fun resolveCreativeGenres(targetPackage: String): List<HelpWritePromptPreset> {
        return when {
            isSocialContentPackage(targetPackage) -> {
                val ordered = setOf("genre_seed_note", "genre_top_comment")
                creativeGenres.filter { it.id in ordered } +
                    creativeGenres.filter { it.id !in ordered }
            }
            isImOrOfficePackage(targetPackage) -> {
                val ordered = setOf("genre_moments", "genre_group_announcement")
                creativeGenres.filter { it.id in ordered } +
                    creativeGenres.filter { it.id !in ordered }
            }
            else -> creativeGenres
        }
    }

    /**
     * Label-to-prompt pairs for rewriting selected text; resolveVisiblePresets uses them when
     * hasSelection is true.
     */
    val shortRewritePresets: List<Pair<String, String>> = listOf(
        "✨ 润色得体" to "将这段话润色得更加自然得体、通顺清晰",
        "💼 职场专业" to "改为专业、干练的职场沟通表达",
        "🤝 委婉高情商" to "用委婉、高情商、顾及对方感受的语气改写",
        "✂️ 精简短句" to "精简冗余字词，保留核心意思"
    )

    /**
     * Used instead of the rewrite pairs when nothing is selected, so these prompts draft new text
     * from the user's points.
     */
    val shortDraftPresets: List<Pair<String, String>> = listOf(
        "💬 礼貌回复" to "根据我说的要点，起草一段得体礼貌的回复",
        "🙏 委婉拒绝" to "根据我说的理由，写一段真诚委婉的谢绝回复",
        "⏰ 协调时间" to "起草一段简洁礼貌的沟通，询问并协调双方时间"
    )

    /** Multi-style creator / tone presets */
    val creativeGenres: List<HelpWritePromptPreset> = listOf(
        HelpWritePromptPreset(
            "genre_seed_note",
            "🌱 种草笔记",
            "根据要点撰写真诚有网感、分段清晰、重点突出的种草分享文案，自然不硬广"
        ),
        HelpWritePromptPreset(
            "genre_moments",
            "✨ 朋友圈文案",
            "根据要点撰写自然有呼吸感、不矫情不爹味的朋友圈/动态短文案"
        ),
        HelpWritePromptPreset(
            "genre_top_comment",
            "💬 高赞神评",
            "根据要点撰写幽默机智、有网感共鸣的评论互动短句"
        ),
        HelpWritePromptPreset(
            "genre_group_announcement",
            "📢 群通知/公告",
            "根据要点整理成重点清晰、时间事项一目了然的群通知或公告"
        ),
        HelpWritePromptPreset(
            "genre_leave_request",
            "🙏 请假/求助",
            "根据事由撰写得体真诚、干脆不卑微的请假或求助说明"
        ),
        HelpWritePromptPreset(
            "genre_weekly_recap",
            "📝 周报总结",
            "根据要点提炼为条理清晰、突出成果与下一步计划的工作简报/周报"
        ),
        HelpWritePromptPreset(
            "genre_business_email",
            "✉️ 商务邮件",
            "起草格式规范、语气专业得体的商务/工作邮件正文"
        )
    )

    /** Presets that transform the draft already in the input field */
    val draftTransformPresets: List<HelpWritePromptPreset> = listOf(
        HelpWritePromptPreset(
            "transform_expand_note",
            "🌱 扩成种草文 ⚡",
            "以输入框草稿为核心要点，扩写成一篇真诚有网感、分段清晰、重点突出的小红书/朋友圈种草文案，自然不硬广"
        ),
        HelpWritePromptPreset(
            "transform_polish",
            "✨ 润色得体",
            "保持输入框草稿原意，润色得更加自然得体、通顺清晰，修正错别字与语病并优化排版"
        ),
        HelpWritePromptPreset(
            "transform_formal",
            "👔 职场专业",
            "将输入框草稿改写为专业、干练、符合职场沟通规范的正式表达"
        ),
        HelpWritePromptPreset(
            "transform_concise",
            "✂️ 精简短句",
            "精简输入框草稿中的冗余字词，提炼为短平快、表意准确的短句"
        ),
        HelpWritePromptPreset(
            "transform_catchy_title",
            "🔥 生成吸睛标题",
            "根据输入框草稿内容，生成 3 到 5 个极具吸引力、有点击欲望的吸睛标题供选择"
        )
    )

    /**
     * Appended after the short pairs only when shouldShowLongFormPresets returns true.
     */
    val longFormOfficePresets: List<Pair<String, String>> = listOf(
        "📝 工作简报" to "根据我口述的要点，整理成结构清晰的工作简报/周报要点",
        "✉️ 正式邮件" to "起草一封格式规范、语气得体的商务/工作邮件",
        "📌 要点提炼" to "将核心内容提炼为条理清晰的分点结论",
        "📋 整理待办" to "提取关键行动项，整理为清晰的待办清单"
    )

    /**
     * Show long-form work templates (report / email / to-do).
     * Hidden when [chatContextActive] is true,
     * and in known IM packages even when [chatContextActive] is false.
     */
    fun shouldShowLongFormPresets(targetPackage: String, chatContextActive: Boolean): Boolean {
        // An active chat context overrides the package name entirely.
        if (chatContextActive) return false
        val pkg = targetPackage.trim()
        // Unlike the two is* checks, which return false on a blank name, an unknown target here
        // counts as non-chat and shows long-form presets.
        if (pkg.isEmpty()) return true
        // The exact match runs on the trimmed but not lowercased name, and the substring checks
        // use the lowercase form. For example, "com.tencent.mm" gives false, while
        // "com.example.notes" passes every check and gives true.
        if (pkg in IM_CHAT_PACKAGES) return false
        val lower = pkg.lowercase()
        return !lower.contains("wechat") &&
            !lower.contains("mobileqq") &&
            !lower.contains("telegram") &&
            !lower.contains("whatsapp") &&
            !lower.contains("lark") &&
            !lower.contains("feishu") &&
            !lower.contains("dingtalk")
    }

    fun filterPresets(
        presets: List<HelpWritePromptPreset>,
        targetPackage: String,
        chatContextActive: Boolean
    ): List<HelpWritePromptPreset> {
        // When long-form presets are allowed, the input list is returned as it is.
        if (shouldShowLongFormPresets(targetPackage, chatContextActive)) return presets
        // Removes presets either by id or by the raw simplified-Chinese label, not by the
        // localized display label. For example, genre_weekly_recap goes by id and
        // genre_business_email goes because its label contains 邮件.
        return presets.filter { it.id !in LONG_FORM_PRESET_IDS && !it.label.contains("工作简报") && !it.label.contains("邮件") }
    }

    fun resolveVisiblePresets(
        hasSelection: Boolean,
        targetPackage: String,
        chatContextActive: Boolean
    ): List<Pair<String, String>> {
        // A selection picks the rewrite pairs; otherwise the draft pairs are used.
        val short = if (hasSelection) shortRewritePresets else shortDraftPresets
        return if (shouldShowLongFormPresets(targetPackage, chatContextActive)) {
            // Short chips always come first, followed by the office templates.
            short + longFormOfficePresets
        } else {
            short
        }
    }

    /**
     * Each known id passes its stored label, then an English and a Traditional Chinese variant, to
     * AppStrings.pick, which chooses one for lang. Any other id falls back to preset.label
     * unchanged.
     */
    fun presetDisplayLabel(preset: HelpWritePromptPreset, lang: AppLang): String {
        return when (preset.id) {
            "transform_expand_note" -> AppStrings.pick(lang, preset.label, "🌱 Expand Draft ⚡", "🌱 擴成種草文 ⚡")
            "transform_polish" -> AppStrings.pick(lang, preset.label, "✨ Polish", "✨ 潤飾得體")
            "transform_formal" -> AppStrings.pick(lang, preset.label, "👔 Professional", "👔 職場專業")
            "transform_concise" -> AppStrings.pick(lang, preset.label, "✂️ Make Concise", "✂️ 精簡短句")
            "transform_catchy_title" -> AppStrings.pick(lang, preset.label, "🔥 Catchy Headlines", "🔥 生成吸睛標題")
            "genre_seed_note" -> AppStrings.pick(lang, preset.label, "🌱 Social Post", "🌱 種草筆記")
            "genre_moments" -> AppStrings.pick(lang, preset.label, "✨ Status Caption", "✨ 動態文案")
            "genre_top_comment" -> AppStrings.pick(lang, preset.label, "💬 Witty Reply", "💬 高讚神評")
            "genre_group_announcement" -> AppStrings.pick(lang, preset.label, "📢 Group Notice", "📢 群組公告")
            "genre_leave_request" -> AppStrings.pick(lang, preset.label, "🙏 Polite Request", "🙏 請假/求助")
            "genre_weekly_recap" -> AppStrings.pick(lang, preset.label, "📝 Weekly Recap", "📝 週報總結")
            "genre_business_email" -> AppStrings.pick(lang, preset.label, "✉️ Business Email", "✉️ 商務郵件")
            else -> preset.label
        }
    }

}

/*
 * Turns a stored language preference into one of three display languages: English, Simplified
 * Chinese or Traditional Chinese. It then returns the matching text for settings labels, keyboard
 * badges and Compose screens. normalizeAppLanguage folds raw strings into the four option codes.
 * resolveLang turns a code into an AppLang, and for "system" or unrecognized input it falls back
 * to the device locale. Every label function ends in the three-way pick. The @Composable getters
 * and tr take no language argument and read LocalAppLanguage instead, so they follow the user's
 * choice only where a provider supplies it.
 */
package com.elsalin.ime.i18n

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.data.HistoryRetention
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.data.KeyboardHeightMode
import com.elsalin.ime.data.KeycapBadgeMode
import com.elsalin.ime.data.ThemePreference
import com.elsalin.ime.data.ThinkingMode
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.data.VoiceIntentMode
import java.util.Locale

/** Returns localized UI text for the current app language preference. */
object AppStrings {

    /**
     * Stored preference codes; "system" defers the decision to the device locale inside
     * resolveLang.
     */
    const val LANG_SYSTEM = "system"
    const val LANG_EN = "en"
    const val LANG_ZH_CN = "zh-CN"
    const val LANG_ZH_TW = "zh-TW"

    /**
     * Order in which the settings list presents the choices; languageOptionLabel gives each one's
     * display text.
     */
    val LANGUAGE_OPTIONS = listOf(LANG_SYSTEM, LANG_EN, LANG_ZH_CN, LANG_ZH_TW)

    /**
     * Trims and lowercases, so null, blank or unknown values all become LANG_SYSTEM. Both "-" and
     * "_" separators are accepted. For example, "zh_Hant_TW" becomes "zh_hant_tw", matches no
     * exact code, contains "hant" and yields LANG_ZH_TW.
     */
    fun normalizeAppLanguage(raw: String?): String {
        val v = raw?.trim()?.lowercase().orEmpty()
        return when {
            v == "en" || v.startsWith("en-") || v.startsWith("en_") -> LANG_EN
            // This branch runs before the Simplified one, so a value such as "zh-hant-cn" resolves
            // to Traditional. Hong Kong and Macau codes also land here.
            v == "zh-tw" || v == "zh_tw" || v == "zh-hk" || v == "zh_hk" || v == "zh-mo" || v == "zh_mo" || v.contains("hant") -> LANG_ZH_TW
            // A bare "zh" counts as Simplified. Region-only variants other than cn and sg fall
            // through to LANG_SYSTEM.
            v == "zh" || v == "zh-cn" || v == "zh_cn" || v == "zh-sg" || v == "zh_sg" || v.contains("hans") -> LANG_ZH_CN
            else -> LANG_SYSTEM
        }
    }

    /**
     * Reads the device-wide locale list from Resources.getSystem() rather than any app-level
     * override. An exception or an empty list falls back to Locale.getDefault().
     */
    fun currentSystemLocale(): Locale {
        return runCatching {
            val locales = Resources.getSystem().configuration.locales
            if (!locales.isEmpty) locales[0] else null
        }.getOrNull() ?: Locale.getDefault()
    }

    /**
     * An explicit preference maps straight to its AppLang. Otherwise the default argument samples
     * the system locale anew on each call. For example, zh_HK gives ZH_TW, zh_Hant_SG gives ZH_TW
     * through the script, zh_CN gives ZH_CN, and ja_JP gives EN.
     */
    fun resolveLang(appLanguage: String?, systemLocale: Locale = currentSystemLocale()): AppLang {
        val normalized = normalizeAppLanguage(appLanguage)
        return when (normalized) {
            LANG_EN -> AppLang.EN
            LANG_ZH_TW -> AppLang.ZH_TW
            LANG_ZH_CN -> AppLang.ZH_CN
            else -> {
                // Any system language not starting with "zh" resolves to English; there is no
                // fourth language.
                val systemLanguage = systemLocale.language.lowercase()
                if (systemLanguage.startsWith("zh")) {
                    val systemRegion = systemLocale.country.uppercase()
                    val script = systemLocale.script.lowercase()
                    if (systemRegion in setOf("TW", "HK", "MO") || script == "hant") {
                        AppLang.ZH_TW
                    } else {
                        AppLang.ZH_CN
                    }
                } else {
                    AppLang.EN
                }
            }
        }
    }

    /**
     * True for both Simplified and Traditional Chinese.
     */
    fun isChinese(appLanguage: String?, systemLocale: Locale = currentSystemLocale()): Boolean =
        resolveLang(appLanguage, systemLocale) != AppLang.EN

    /**
     * zhTw defaults to zhCn, so callers pass a Traditional string only where it differs from the
     * Simplified one.
     */
    fun pick(lang: AppLang, zhCn: String, en: String, zhTw: String = zhCn): String = when (lang) {
        AppLang.EN -> en
        AppLang.ZH_CN -> zhCn
        AppLang.ZH_TW -> zhTw
    }

    /**
     * Resolves the raw preference on every call, so it reflects a preference change with no cached
     * state.
     */
    fun pick(
        appLanguage: String?,
        zhCn: String,
        en: String,
        zhTw: String = zhCn,
        systemLocale: Locale = currentSystemLocale(),
    ): String = pick(resolveLang(appLanguage, systemLocale), zhCn, en, zhTw)

    /**
     * Named languages are always shown in their own script, whatever currentLang is. Only the
     * system option is localized, and any unrecognized option also receives that label because
     * normalization maps it to LANG_SYSTEM.
     */
    fun languageOptionLabel(option: String, currentLang: AppLang): String {
        return when (normalizeAppLanguage(option)) {
            LANG_EN -> "English"
            LANG_ZH_CN -> "简体中文"
            LANG_ZH_TW -> "繁體中文"
            else -> pick(currentLang, "跟随系统", "System Default", "跟隨系統")
        }
    }

    fun themeLabel(pref: ThemePreference, lang: AppLang): String = when (pref) {
        ThemePreference.LIGHT -> pick(lang, "浅色单色 (TypeFree 经典)", "Light Monochrome", "淺色單色 (TypeFree 經典)")
        ThemePreference.DARK -> pick(lang, "深色曜石", "Obsidian Dark", "深色曜石")
        ThemePreference.SYSTEM -> pick(lang, "跟随系统", "System Default", "跟隨系統")
    }

    fun voiceIntentLabel(mode: VoiceIntentMode, lang: AppLang): String = when (mode) {
        VoiceIntentMode.DICTATE -> pick(lang, "口述净写", "Dictate", "口述淨寫")
        VoiceIntentMode.HELP_ME_WRITE -> pick(lang, "帮我写", "Help Write", "幫我寫")
        VoiceIntentMode.SPEAK_TO_EDIT -> pick(lang, "语音编辑", "Voice Edit", "語音編輯")
        VoiceIntentMode.TRANSLATE -> pick(lang, "实时快译", "Translate", "即時快譯")
        VoiceIntentMode.JEV_COPILOT -> pick(lang, "Jev 军师", "Jev Copilot", "Jev 軍師")
    }

    /**
     * The layout enum carries its own three labels, so no mapping lives here.
     */
    fun doublePinyinLayoutLabel(layout: DoublePinyinLayout, lang: AppLang): String =
        pick(lang, layout.labelZhCn, layout.labelEn, layout.labelZhTw)

    fun doublePinyinLayoutShortLabel(layout: DoublePinyinLayout, lang: AppLang): String =
        pick(lang, layout.shortZhCn, layout.shortEn, layout.shortZhTw)

    /**
     * doublePinyinLayout matters only for RIME_DOUBLE_PINYIN_FLYPY, whose label embeds the chosen
     * layout's name. The other schemes ignore it.
     */
    fun inputSchemeLabel(scheme: InputScheme, lang: AppLang, doublePinyinLayout: DoublePinyinLayout = DoublePinyinLayout.FLYPY): String = when (scheme) {
        InputScheme.RIME_PINYIN -> pick(lang, "全拼（雾凇拼音）", "Full Pinyin (Rime Ice)", "全拼（霧凇拼音）")
        InputScheme.RIME_T9_PINYIN -> pick(lang, "九键拼音（雾凇 T9）", "9-Key Pinyin (T9)", "九鍵拼音（霧凇 T9）")
        InputScheme.RIME_DOUBLE_PINYIN_FLYPY -> pick(
            lang,
            "${doublePinyinLayout.labelZhCn}（整句）",
            "Double Pinyin (${doublePinyinLayout.labelEn})",
            "${doublePinyinLayout.labelZhTw}（整句）",
        )
        InputScheme.FLYPY_TABLE -> pick(lang, "小鹤音形（四码）", "Flypy Codetable (4-Code)", "小鶴音形（四碼）")
        InputScheme.RIME_CUSTOM -> pick(lang, "自定义 Rime 方案", "Custom Rime Schema", "自訂 Rime 方案")
    }

    /**
     * Badges are one or two characters wide. In Chinese, three of the five schemes share the same
     * badge, so a badge alone does not identify the scheme.
     */
    fun inputSchemeShortBadge(scheme: InputScheme, lang: AppLang): String = when (scheme) {
        InputScheme.RIME_PINYIN -> pick(lang, "拼", "PY", "拼")
        InputScheme.RIME_T9_PINYIN -> pick(lang, "九", "T9", "九")
        InputScheme.RIME_DOUBLE_PINYIN_FLYPY -> pick(lang, "拼", "DP", "拼")
        InputScheme.FLYPY_TABLE -> pick(lang, "鹤", "FP", "鶴")
        InputScheme.RIME_CUSTOM -> pick(lang, "拼", "RM", "拼")
    }

    fun historyRetentionLabel(retention: HistoryRetention, lang: AppLang): String = when (retention) {
        HistoryRetention.FOREVER -> pick(lang, "永久保留", "Keep Forever", "永久保留")
        HistoryRetention.DAYS_30 -> pick(lang, "保留 30 天", "30 Days", "保留 30 天")
        HistoryRetention.DAYS_7 -> pick(lang, "保留 7 天", "7 Days", "保留 7 天")
        HistoryRetention.HOURS_24 -> pick(lang, "保留 24 小时", "24 Hours", "保留 24 小時")
        HistoryRetention.NEVER -> pick(lang, "从不保留", "Never Save", "從不保留")
    }

    fun clipboard(lang: AppLang): String = pick(lang, "剪贴板", "Clipboard", "剪貼簿")

    val helpMeWriteToolbarEntry: String
        @Composable get() = tr("帮我写", "Help Me Write", "幫我寫")

    // Share poster studio buttons; they follow LocalAppLanguage, which the studio dialog provides.
    val LabelExport: String
        @Composable get() = tr("导出", "Export", "匯出")

    val SharePosterExportLine: String
        @Composable get() = tr("保存高清图片到相册", "Save HD image to gallery", "儲存高清圖片到相簿")

    val PushGenerating: String
        @Composable get() = tr("生成中…", "Generating…", "生成中…")

    val LabelUniversalShare: String
        @Composable get() = tr("分享", "Share", "分享")

    val SharePosterShareLine: String
        @Composable get() = tr("发送到其他应用", "Send to other apps", "傳送到其他應用")

    /**
     * Labels for the three badge modes, resolved through the same three-way pick as the other
     * settings.
     */
    fun keycapBadgeModeLabel(mode: KeycapBadgeMode, lang: AppLang): String = when (mode) {
        KeycapBadgeMode.SWIPE_UP -> pick(lang, "上滑角标", "Swipe-Up Badges", "上滑角標")
        KeycapBadgeMode.LONG_PRESS -> pick(lang, "长按角标", "Long-Press Badges", "長按角標")
        KeycapBadgeMode.NONE -> pick(lang, "隐藏角标", "Hide Badges", "隱藏角標")
    }

    fun keyboardHeightModeLabel(mode: KeyboardHeightMode, lang: AppLang): String = when (mode) {
        KeyboardHeightMode.STRETCH -> pick(lang, "拉伸", "Stretch", "拉伸")
        KeyboardHeightMode.LIFT -> pick(lang, "垫高", "Bottom Lift", "墊高")
    }

    /**
     * Each entry text states the thinking behaviour that the mode selects.
     */
    fun thinkingModeLabel(mode: ThinkingMode, lang: AppLang): String = when (mode) {
        ThinkingMode.DISABLED -> pick(lang, "关闭思考 (极速)", "Thinking Off (Fastest)", "關閉思考 (極速)")
        ThinkingMode.AUTO -> pick(lang, "模型默认", "Model Default", "模型預設")
        ThinkingMode.ENABLED -> pick(lang, "开启思考", "Thinking On", "開啟思考")
    }

    /**
     * User-defined styles return their stored name untranslated. Built-in styles are matched by
     * id, and a built-in id with no case here also falls back to the stored name.
     */
    fun toneStyleName(style: ToneStyle, lang: AppLang): String {
        if (!style.isBuiltIn) return style.name
        return when (style.id) {
            "smart_default" -> pick(lang, "通用灵动", "Smart Default", "通用靈動")
            "translate_en" -> pick(lang, "直出地道英文", "Native English Output", "直出地道英文")
            "code_prompt" -> pick(lang, "编程与 Prompt", "Code & Prompt", "程式與 Prompt")
            "work_collab" -> pick(lang, "职场干练", "Work & Slack", "職場幹練")
            "casual_chat" -> pick(lang, "社交聊天", "Casual Chat", "社交聊天")
            "formal_doc" -> pick(lang, "正式邮件", "Formal Email", "正式郵件")
            else -> style.name
        }
    }

    /**
     * Follows the same rule as toneStyleName but for the summary. Only the six listed built-in ids
     * get translated text; everything else returns style.summary as stored.
     */
    fun toneStyleSummary(style: ToneStyle, lang: AppLang): String {
        if (!style.isBuiltIn) return style.summary
        return when (style.id) {
            "smart_default" -> pick(
                lang,
                "去口癖、识别口误自我纠正、智能标点与分点排版",
                "Strips filler words, merges self-corrections, and adds clean punctuation",
                "去口頭禪、識別口誤自我糾正、智慧標點與分點排版",
            )
            "translate_en" -> pick(
                lang,
                "说中文或中英夹杂，直接润色输出地道母语级英文",
                "Speak in any language and output natural, idiomatic English directly",
                "說中文或中英夾雜，直接潤飾輸出道地母語級英文",
            )
            "code_prompt" -> pick(
                lang,
                "保留代码/API 技术术语大小写，整理为结构化开发表达",
                "Preserves exact API/code casing and structures technical prompts",
                "保留程式碼/API 技術術語大小寫，整理為結構化開發表達",
            )
            "work_collab" -> pick(
                lang,
                "适合飞书/钉钉/企微，重点清晰、专业得体、高效沟通",
                "Crisp, action-oriented tone for Slack, Teams, and Lark",
                "適合 Slack/Teams/飛書，重點清晰、專業得體、高效溝通",
            )
            "casual_chat" -> pick(
                lang,
                "适合微信/QQ/小红书，自然松弛、口语亲切不过度书面化",
                "Great for WhatsApp, iMessage, and Telegram — relaxed and natural",
                "適合 LINE/WhatsApp/微信，自然鬆弛、口語親切不過度書面化",
            )
            "formal_doc" -> pick(
                lang,
                "适合邮箱/文档/Notion，书面语严谨、结构规范",
                "Polished written prose for Gmail, Outlook, and Notion",
                "適合信箱/文件/Notion，書面語嚴謹、結構規範",
            )
            else -> style.summary
        }
    }
}

/**
 * Active app language read by any Compose the IME renders. It defaults to the language resolved
 * from the "system" setting; a provider can override it with the user's choice.
 */
val LocalAppLanguage = compositionLocalOf<AppLang> { AppStrings.resolveLang("system") }

/**
 * Pick the string for the active language via [AppStrings.pick]. [zhHant] defaults to [zhCn].
 */
@Composable
fun tr(zhCn: String, en: String, zhHant: String = zhCn): String =
    AppStrings.pick(LocalAppLanguage.current, zhCn, en, zhHant)

/*
 * Decides when on-screen text may be read to give a chat reply context, and turns accessibility
 * and OCR text nodes into an ordered list of chat messages with nicknames anonymized and a
 * conversation topology. The gate functions check settings, incognito and password state, a
 * package blacklist and, for normal chat capture, membership in a messaging-app list;
 * extractChatContext then runs several passes over the nodes. A signal scan collects group,
 * mention and nickname hints. Filtering keeps nodes inside a vertical band and drops noise. Quote
 * headers are stripped, nickname labels are paired with bubbles, near duplicates are merged, and
 * count and character caps are applied. Nicknames are replaced with 群友X aliases and local PII
 * redaction runs last. The other helpers merge accessibility and OCR sources, crop screenshots or
 * rebuild topology from formatted lines; the object keeps no mutable state and compiles every
 * regex once.
 */
package com.elsalin.ime.bubble

import android.content.Context
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.AppToneRule
import com.elsalin.ime.data.DefaultPresets
import com.elsalin.ime.ime.jev.ChatTopology
import com.elsalin.ime.ime.jev.JevRoleMode
import com.elsalin.ime.privacy.LocalPiiRedactor
import com.elsalin.ime.privacy.RedactionSession
import kotlin.collections.ArrayList
import kotlin.collections.HashMap
import kotlin.collections.LinkedHashMap
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * 聊天上下文：黑名单/免责检测 + [extractChatContext] 主流程。
 */
object ChatScreenContextExtractor {

    /** 非全屏时截图裁切区域的底界上限比例。 */
    const val MAX_SAFE_VIEWPORT_BOTTOM_RATIO = 0.76f

    /** 全屏长聊 peek：底界可延伸至此比例。 */
    const val DEFAULT_FULL_SCREEN_PEEK_BOTTOM_RATIO = 0.88f
    /**
     * Hard upper limit for the crop bottom when allowFullScreenViewport is true. On a 2400 px
     * bitmap it is 2208 px, so an input box top below that is ignored and the 0.88 floor is used
     * instead.
     */
    const val MAX_FULL_SCREEN_PEEK_BOTTOM_RATIO = 0.92f

    /** 包名精确黑名单（银行、支付、系统设置、密码管理器、IME 自身等）。 */
    private val SENSITIVE_PACKAGE_EXACT_BLACKLIST = setOf(
        "com.android.settings",
        "com.android.systemui",
        "com.google.android.permissioncontroller",
        "com.android.packageinstaller",
        "com.elsalin.ime",
        "com.elsalin.ime.dev",
        "com.eg.android.AlipayGphone",
        "com.unionpay",
        "com.icbc",
        "com.chinamworld.main",
        "com.chinamworld.bocmbci",
        "com.android.bankabc",
        "cmb.pb",
        "com.cmbchina.ccd.pluto.cmbActivity",
        "com.pingan.paces.ccms",
        "com.paypal.android.p2pmobile",
        "com.x8bit.bitwarden",
        "com.agilebits.onepassword",
        "com.lastpass.lpandroid",
        "com.dashlane",
        "com.keepassdroid",
        "keepass2android.keepass2android",
        "com.google.android.apps.authenticator2",
        "com.azure.authenticator"
    )

    /** 包名包含关键词即禁采（银行/支付/密码类 App）。 */
    private val SENSITIVE_PACKAGE_KEYWORD_BLACKLIST = listOf(
        "bank", "alipay", "wallet", "pay", "keepass", "bitwarden", "1password",
        "onepassword", "authenticator", "keychain", "password"
    )

    /**
     * 默认可识别的即时 IM。
     * 首次免责仅在这些包（及 appRules 中对应社交风格的包）弹出；非列表 App 不打扰。
     */
    private val DEFAULT_MESSAGING_PACKAGES = setOf(
        "com.tencent.mm",
        "com.tencent.mobileqq",
        "com.tencent.tim",
        "com.tencent.qqlite",
        "com.ss.android.lark",
        "com.larksuite.suite",
        "com.alibaba.android.rimet",
        "com.alibaba.aliding",
        "com.alibaba.work",
        "com.tencent.wework",
        "org.telegram.messenger",
        "org.telegram.messenger.web",
        "tw.nekomimi.nekogram",
        "com.whatsapp",
        "com.whatsapp.w4b",
        "com.Slack",
        "com.xingin.xhs",
        "com.discord",
        "com.google.android.apps.messaging",
        "com.android.mms",
        "com.samsung.android.messaging"
    )

    /** 工作组织协作 IM；已包含在默认 IM 列表中，仅供区分场景时使用。 */
    private val ENTERPRISE_WORKPLACE_IM_PACKAGES = setOf(
        "com.ss.android.lark",
        "com.larksuite.suite",
        "com.alibaba.android.rimet",
        "com.alibaba.aliding",
        "com.alibaba.work",
        "com.tencent.wework",
        "com.Slack"
    )

    /**
     * These are matched as lowercase substrings of the package name. Both
     * isEnterpriseWorkplaceImPackage and isSupportedMessagingApp use them, so any non-blacklisted
     * package containing one of these words counts as messaging even when it is absent from the
     * default set.
     */
    private val ENTERPRISE_IM_KEYWORDS = listOf(
        "dingtalk", "aliding", "rimet", "wework", "lark", "feishu", "slack"
    )

    /**
     * An AppToneRule whose styleId is in this set makes its exact package count as a messaging app
     * in isSupportedMessagingApp.
     */
    private val MESSAGING_STYLE_IDS = setOf("casual_chat", "work_collab")

    /** 顶栏/输入区等 Chrome 文案，不应混入聊天气泡列表。 */
    private val UI_CHROME_NOISE_EXACT = setOf(
        "发送", "按住 说话", "按住说话", "松开 结束", "切换到语音", "切换到键盘",
        "表情", "动画表情", "贴纸", "查看原图", "双击查看", "更多功能按钮", "更多",
        "返回", "语音通话", "视频通话", "拍摄", "相册", "文件", "红包", "转账", "位置",
        "已读", "未读", "送达", "以下为新消息", "以下是新消息",
        "你撤回了一条消息", "对方撤回了一条消息",
        "以上是打招呼的内容",
        "对方正在输入...", "正在输入...", "管理员", "[管理员]", "【管理员】", "群主", "[群主]", "【群主】",
        "群管理员", "活跃", "龙王", "学霸", "翰林", "潜水", "冒泡", "头像",
        "图片", "视频", "语音", "语音消息", "小程序", "个人名片", "群公告", "置顶",
        "Send", "Message", "Write a message...", "Type a message", "Hold to talk", "Unread Messages",
        "+"
    )

    /**
     * Only matches a whole string that is a clock time with an optional day word and period word,
     * such as "昨天 下午 3:05" or "9:41 PM". isNoiseText uses it so that timestamp rows never become
     * messages.
     */
    private val PURE_TIME_OR_DATE_REGEX = Regex(
        "^(?:(?:昨天|今天|前天|星期[一二三四五六日天]|周[一二三四五六日天]|Yesterday|Today)\\s*)?(?:上午|下午|凌晨|晚上)?\\s*\\d{1,2}:\\d{2}(?::\\d{2})?(?:\\s*(?:AM|PM|am|pm))?\$"
    )

    /** 「09月25日」「2026-04-12」「09-25 14:30」等。 */
    private val FULL_DATE_HEADER_REGEX = Regex(
        "^(?:\\d{4}[年/-])?\\d{1,2}[月/-]\\d{1,2}日?(?:\\s+\\d{1,2}:\\d{2})?\$"
    )

    /** 「张三 · 14:36」等发送者+时间标题。 */
    private val SENDER_AND_TIME_HEADER_REGEX = Regex(
        "^.{1,16}\\s*[·•]\\s*\\d{1,2}:\\d{2}\$"
    )

    /**
     * Matches 1–4 digits, "12+", "99+" or a lone "·". Because isNoiseText tests the whole text, a
     * bubble consisting only of a short number such as "123" is discarded as well.
     */
    private val UNREAD_BADGE_REGEX = Regex("^(?:\\d{1,4}|\\d{1,3}\\+|99\\+|·)\$")

    /** OCR 易读成「103-1-111」等楼栋号，并非聊天人格昵称；入列前剔除。 */
    private val BUILDING_UNIT_NICKNAME_REGEX = Regex(
        "^\\d{1,3}\\s*[-—–栋号单元]\\s*(?:\\d{1,3}\\s*[-—–单元]\\s*)?\\d{2,4}[A-Za-z]?\$",
    )

    /** 群标题计数「(5)」——只提群规模，不当备注参与归属。 */
    private val GROUP_TITLE_MEMBER_COUNT_REGEX = Regex("^.{1,30}\\s*[(（]\\d{1,5}[)）]\$")

    /**
     * Group 1 is the lazily matched title and group 2 the count. The first scan in
     * extractChatContext treats a top-area title such as "项目组(12)" with count ≥ 2 as a group and
     * keeps the largest count seen.
     */
    private val GROUP_TITLE_MEMBER_COUNT_CAPTURE_REGEX =
        Regex("^(.{1,30}?)\\s*[(（](\\d{1,5})[)）]\$")

    /** 「有人@我」「@所有人」等提及信号识别。 */
    private val MENTION_ME_SIGNAL_REGEX = Regex(
        "(?:\\[\\s*有人@我\\s*]|有人@我|\\[\\s*@我\\s*]|(?:^|[\\s\\u2005\\u2004\\u2006，,。？！：；:;.?!（(【\\[])@(?:我|所有人|全体成员|All)(?=[\\s\\u2005\\u2004\\u2006，,。？！：；:;.?!）)】\\]]|$))",
        RegexOption.IGNORE_CASE
    )

    /**
     * Matches runs of whitespace other than U+2005, so the folding step collapses ordinary spaces
     * and keeps the IM mention delimiter intact.
     */
    private val NON_IM_MENTION_WHITESPACE_REGEX = Regex("[^\\S\\u2005]+")

    /**
     * U+2004 and U+2006 are rewritten to U+2005 first, so the later mention regexes only have one
     * delimiter to look for.
     */
    private val IM_MENTION_SPACE_VARIANTS_REGEX = Regex("[\\u2004\\u2006]")

    /** 「@昵称」后跟 U+2005 类分隔符的显式提及。 */
    private val EXPLICIT_U2005_MENTION_REGEX = Regex(
        "(^|[\\s，,。？！：；:;.?!（(【\\[])@([^\\u2005\\u2004\\u2006\\n@\\[\\]]{1,42})[\\u2005\\u2004\\u2006]+\\s*"
    )

    /** 常见 OCR：群聊行首 ASCII `@昵称 `，U+2005 被抬成普通空格。*/
    private val LEADING_GROUP_MENTION_FALLBACK_REGEX = Regex(
        "^\\s*@([^\\s@\\u2005\\[\\]]{1,28}(?:[，,·•_-][^\\s@\\u2005\\[\\]]{1,22}){0,2})\\s+(?=\\S)"
    )

    /** 引用头「Alias HH:mm」，捕获发送者别名。 */
    private val QUOTED_SENDER_TIME_CAPTURE_REGEX =
        Regex("^(.{1,36}?)\\s+\\d{1,2}:\\d{2}(?::\\d{2})?\$")

    /**
     * Accepts a 2–23 character ASCII handle that starts with a letter. A quoted-header alias in
     * this form counts as known even when no nickname node for it was seen.
     */
    private val ASCII_HANDLE_HEADER_REGEX = Regex("^[A-Za-z][A-Za-z0-9_.-]{1,22}\$")

    private val PROTECTED_MENTION_HANDLES = setOf(
        "我", "所有人", "all", "全体成员", "全体", "here", "channel"
    )

    /** 整段只构成「@我」横幅或新消息提示时跳过。 */
    private val STANDALONE_MENTION_BANNER_REGEX = Regex(
        "^(?:[↑↓]\\s*)?[\\[【(（]?\\s*(?:有人@我|@我|\\d+\\s*条?新消息)\\s*[\\]】)）]?$"
    )

    /** 微信等角标：LV.12 / VIP.3 等，非群称谓。 */
    private val LEVEL_BADGE_REGEX = Regex("^(?:LV|Lv|lv|VIP|vip|SVIP|svip)\\.?\\s*\\d{1,3}\$")

    /** 头像卡 / 资料页标题（「昵称的资料卡」类）。 */
    private val AVATAR_PROFILE_CARD_REGEX = Regex(
        "^(.{1,28}?)\\s*(?:的)?(?:资料卡|个人资料卡|头像|个人主页|名片)\$"
    )

    /** 「归属于 xxx 的讨论组」「内部群」等组织归属副标题，非单条气泡。 */
    private val GROUP_AFFILIATION_HEADER_REGEX = Regex(
        "^(?:归属于\\s*.+|内部群|外部群|全员群|部门群)\$"
    )

    /**
     * Matches a standalone, optionally bracketed role or level title. isNoiseText drops such
     * nodes. The first scan in extractChatContext treats them as a group signal and stores them in
     * headerSignalNodes for row matching.
     */
    private val ROLE_BADGE_REGEX = Regex(
        "^[\\[【(（]?\\s*(?:管理员|群主|喦主|群王|群管理员|活跃|龙王|学霸|翰林|潜水|冒泡|群机器人|机器人)\\s*[\\]】)）]?\$"
    )

    /** 「[管理员]昵称」等角标 + 真实昵称同行，剥离后保留昵称。 */
    private val ROLE_BADGE_PREFIXED_NICK_REGEX = Regex(
        "^(?:[\\[【(（]\\s*(?:管理员|群主|喦主|群王|群管理员|活跃|龙王|学霸|翰林|潜水|冒泡|群机器人|机器人|(?:LV|Lv|lv|VIP|vip|SVIP|svip)\\.?\\s*\\d{1,3})\\s*[\\]】)）]\\s*|(?:管理员|群主|喦主|群王|群管理员|活跃|龙王|学霸|翰林|潜水|冒泡|群机器人|机器人|(?:LV|Lv|lv|VIP|vip|SVIP|svip)\\.?\\s*\\d{1,3})\\s+)(.{1,42})\$"
    )

    /** 屏幕转写易出现 [对方]/[我]；抹去再做指纹（附属昵称归属不影响）。 */
    private val SPEAKER_PREFIX_REGEX =
        Regex("^\\s*\\[(?:对方|我|未知|群友[A-Z](?:\\([^\\n]{1,32}\\))?)]\\s*:?\\s*")

    /**
     * Parses a formatted line such as "[群友A(昵称)]: 文本". Group 1 is the alias and group 2 the body.
     * parseFormattedChatMessage and mergeAccessibilityAndOcrMessages both rely on this shape.
     */
    private val GROUP_SENDER_PREFIX_CAPTURE_REGEX =
        Regex("^\\s*\\[(群友[A-Z](?:\\([^\\n]{1,32}\\))?)]\\s*:?\\s*(.*)\$")

    /**
     * Strips whitespace, punctuation and symbols so that dedup keys compare only letters and
     * digits. This lets accessibility text and OCR text of one bubble match despite spacing or
     * punctuation differences.
     */
    private val NORMALIZE_PUNCT_SPACE_REGEX = Regex("[\\s\\p{P}\\p{S}]+")

    /**
     * A blank name counts as sensitive, so an unknown package blocks everything that depends on
     * this check. The exact set is compared case-sensitively on the trimmed name. Keywords match
     * as lowercase substrings, so any package containing "pay", for example, is blocked.
     */
    fun isSensitiveBlacklistedPackage(packageName: String): Boolean {
        val pkg = packageName.trim()
        if (pkg.isEmpty()) return true
        if (pkg in SENSITIVE_PACKAGE_EXACT_BLACKLIST) return true
        val lower = pkg.lowercase()
        return SENSITIVE_PACKAGE_KEYWORD_BLACKLIST.any { keyword -> lower.contains(keyword) }
    }

    /**
     * The blacklist is checked first, so a package containing both an enterprise keyword and a
     * sensitive keyword returns false.
     */
    fun isEnterpriseWorkplaceImPackage(packageName: String): Boolean {
        val pkg = packageName.trim()
        if (pkg.isEmpty() || isSensitiveBlacklistedPackage(pkg)) return false
        if (pkg in ENTERPRISE_WORKPLACE_IM_PACKAGES) return true
        val lower = pkg.lowercase()
        return ENTERPRISE_IM_KEYWORDS.any { keyword -> lower.contains(keyword) }
    }

    /**
     * 是否为「应弹首次免责/展示聊天上下文采集」的即时通讯 App。
     * 非受支持包默认不采集、不弹窗；银行/支付/密码管理始终返回 false。
     */
    fun isSupportedMessagingApp(
        packageName: String,
        appRules: List<AppToneRule> = DefaultPresets.defaultAppRules(),
    ): Boolean {
        // Checks run in this order: the blacklist wins, then the default list, then enterprise
        // keywords, then a rule whose packageName equals the trimmed name exactly and whose
        // styleId is a messaging style. An unlisted package with no such rule returns false.
        val pkg = packageName.trim()
        if (pkg.isEmpty() || isSensitiveBlacklistedPackage(pkg)) return false
        if (pkg in DEFAULT_MESSAGING_PACKAGES) return true
        val lower = pkg.lowercase()
        if (ENTERPRISE_IM_KEYWORDS.any { keyword -> lower.contains(keyword) }) return true
        val rule = appRules.firstOrNull { it.packageName == pkg }
        return rule != null && rule.styleId in MESSAGING_STYLE_IDS
    }

    /** 当前无障碍树中是否有可见密码框（有则禁采）。 */
    fun hasAnyVisiblePasswordNode(nodes: List<RawScreenTextNode>): Boolean =
        nodes.any { node -> node.isVisibleToUser && node.isPassword }

    /**
     * Shows the prompt only while the user has neither accepted nor dismissed it, outside
     * incognito and password contexts, and only for packages that isSupportedMessagingApp accepts.
     */
    fun shouldPromptFirstTimeDisclosure(
        settings: AppSettings,
        isIncognitoMode: Boolean,
        isPasswordInput: Boolean,
        /** 用户将写入的目标输入框包名。 */
        targetInputPackage: String,
        hasVisiblePasswordNode: Boolean = false,
    ): Boolean {
        // Both answers end prompting. Nothing here resets either flag.
        if (settings.chatContextDisclosureAccepted) return false
        if (settings.chatContextDisclosureDismissed) return false
        if (isIncognitoMode || settings.manualIncognitoMode) return false
        if (isPasswordInput || hasVisiblePasswordNode) return false
        // 兜底拦截：支付、银行、密码管理器等敏感包不弹免责
        if (isSensitiveBlacklistedPackage(targetInputPackage)) return false
        return isSupportedMessagingApp(targetInputPackage, settings.appRules)
    }

    /**
     * 聊天上下文采集门控。
     * [activeWindowPackage] 与 [targetInputPackage] 必须一致。
     */
    fun shouldAllowChatContextCapture(
        settings: AppSettings,
        isIncognitoMode: Boolean,
        isPasswordInput: Boolean,
        ignoreChatContextForTurn: Boolean,
        activeWindowPackage: String,
        targetInputPackage: String,
        hasVisiblePasswordNode: Boolean = false,
    ): Boolean {
        // Capture needs the feature switch and an accepted disclosure. A dismissal leaves accepted
        // false, so capture stays off after it.
        if (!settings.chatContextReplyEnabled) return false
        if (!settings.chatContextDisclosureAccepted) return false

        if (isIncognitoMode || settings.manualIncognitoMode) return false
        if (isPasswordInput || hasVisiblePasswordNode) return false

        if (ignoreChatContextForTurn) return false

        // Both names are trimmed before comparing. If either is empty or they differ, for example
        // an overlay window above the input app, nothing is captured.
        val topPkg = activeWindowPackage.trim()
        val inputPkg = targetInputPackage.trim()

        // 前台窗口包与输入框包必须一致，否则不采集。
        if (topPkg.isEmpty() || inputPkg.isEmpty() || topPkg != inputPkg) return false
        if (isSensitiveBlacklistedPackage(inputPkg)) return false

        return isSupportedMessagingApp(inputPkg, settings.appRules)
    }

    /** 与 [shouldPromptFirstTimeDisclosure] 对称；未开启 JEV 时始终 false。 */
    fun shouldPromptJevFirstTimeDisclosure(
        settings: AppSettings,
        isIncognitoMode: Boolean,
        isPasswordInput: Boolean,
        targetInputPackage: String,
        hasVisiblePasswordNode: Boolean = false,
    ): Boolean {
        // Uses the same accepted and dismissed flags as shouldPromptFirstTimeDisclosure, so
        // answering either prompt also suppresses the other. Unlike that function, any non-empty,
        // non-blacklisted package qualifies, not only messaging apps.
        if (!settings.jevCopilotEnabled) return false
        if (settings.chatContextDisclosureAccepted) return false
        if (settings.chatContextDisclosureDismissed) return false
        if (isIncognitoMode || settings.manualIncognitoMode) return false
        if (isPasswordInput || hasVisiblePasswordNode) return false
        val pkg = targetInputPackage.trim()
        return pkg.isNotEmpty() && !isSensitiveBlacklistedPackage(pkg)
    }

    /** JEV 读屏采集门控：不限即时通讯 App，敏感包除外。 */
    fun shouldAllowJevContextCapture(
        settings: AppSettings,
        isIncognitoMode: Boolean,
        isPasswordInput: Boolean,
        ignoreChatContextForTurn: Boolean,
        activeWindowPackage: String,
        targetInputPackage: String,
        hasVisiblePasswordNode: Boolean = false,
    ): Boolean {
        // Requires the JEV switch in addition to the chat-context switch and acceptance. It
        // applies the same window/input package match and blacklist, but skips the messaging-app
        // check.
        if (!settings.jevCopilotEnabled) return false
        if (!settings.chatContextReplyEnabled) return false
        if (!settings.chatContextDisclosureAccepted) return false

        if (isIncognitoMode || settings.manualIncognitoMode) return false
        if (isPasswordInput || hasVisiblePasswordNode) return false
        if (ignoreChatContextForTurn) return false

        val activePkg = activeWindowPackage.trim()
        val inputPkg = targetInputPackage.trim()
        if (activePkg.isEmpty() || inputPkg.isEmpty() || activePkg != inputPkg) return false
        return !isSensitiveBlacklistedPackage(inputPkg)
    }

    /**
     * Matches an opening or closing angle-bracket tag whose name is one of the listed words, with
     * attributes, ignoring case. Group 1 holds the inner text. The \b keeps longer names such as
     * "<userdata>" from matching.
     */
    private val TAG_ESCAPE_REGEX = Regex(
        "<(/?\\s*(?:chat_context|writing_request|system|user|assistant|cursor_before_context|personal_dictionary|app_and_tone|jev|domain_profile|conversation_topology|user_bottom_line|excluded_previous_replies|opt|subtext|lv|tag|weights)\\b[^>]*)>",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Replaces the ASCII brackets of each matched tag with fullwidth ＜ ＞ and keeps the inner text,
     * so "</system>" read from the screen becomes "＜/system＞" and no longer forms that tag. Tags
     * not in the list are left unchanged.
     */
    fun sanitizeChatContextTagEscape(text: String): String {
        if (text.isEmpty()) return ""
        return TAG_ESCAPE_REGEX.replace(text) { match ->
            "＜${match.groupValues[1]}＞"
        }
    }

    /**
     * Bounds are first clamped to the screen, and nodes with no width are UNKNOWN. For width 1080,
     * a node spanning 700..1000 has center 850 ≥ 567, giving SELF. A node spanning 60..500 has
     * center 280 ≤ 513, giving OTHER.
     */
    fun classifySpeaker(node: RawScreenTextNode, screenWidth: Int): ChatSpeaker {
        if (screenWidth <= 0) return ChatSpeaker.UNKNOWN
        val left = node.boundsLeft.coerceAtLeast(0)
        val right = node.boundsRight.coerceAtMost(screenWidth)
        if (right <= left) return ChatSpeaker.UNKNOWN
        val centerX = (left + right) / 2.0
        val mid = screenWidth / 2.0
        val width = (right - left).toDouble()
        val leftDistance = left.toDouble()
        val rightDistance = (screenWidth - right).toDouble()

        // A node covering at least 86% of the width (928.8 px at 1080) is a full-width row and
        // cannot be attributed to either side.
        if (width >= screenWidth * 0.86) return ChatSpeaker.UNKNOWN
        // 顶标题、全屏提示、居中按钮等：不应按「偏左/偏右」归因为对话双方之一，交给 extract 另行过滤。
        if (abs(centerX - mid) <= screenWidth * 0.035 &&
            abs(leftDistance - rightDistance) <= screenWidth * 0.025
        ) {
            return ChatSpeaker.UNKNOWN
        }

        if (centerX >= screenWidth * 0.525 ||
            (rightDistance + screenWidth * 0.05 < leftDistance && leftDistance >= screenWidth * 0.14)
        ) {
            return ChatSpeaker.SELF
        }
        // The second clause catches left-leaning nodes near the middle. At 1080 width, a node
        // spanning 150..900 has center 525, so neither center test fires, and it is not centered
        // enough for UNKNOWN because the side gaps 150 and 180 differ by 30 > 27. Since 150 < 180
        // and 900 ≤ 950, it is OTHER.
        if (centerX <= screenWidth * 0.475 ||
            (leftDistance < rightDistance && right <= screenWidth * 0.88)
        ) {
            return ChatSpeaker.OTHER
        }
        return ChatSpeaker.UNKNOWN
    }

    /**
     * Each test matches the whole trimmed string, never a substring, so a real message that merely
     * contains "发送" or a time is kept. Empty text counts as noise.
     */
    fun isNoiseText(rawText: String): Boolean {
        val text = rawText.trim()
        if (text.isEmpty()) return true
        if (text in UI_CHROME_NOISE_EXACT) return true
        if (STANDALONE_MENTION_BANNER_REGEX.matches(text)) return true
        if (ROLE_BADGE_REGEX.matches(text)) return true
        if (AVATAR_PROFILE_CARD_REGEX.matches(text)) return true
        if (GROUP_AFFILIATION_HEADER_REGEX.matches(text)) return true
        if (UNREAD_BADGE_REGEX.matches(text)) return true
        if (PURE_TIME_OR_DATE_REGEX.matches(text)) return true
        if (FULL_DATE_HEADER_REGEX.matches(text)) return true
        if (SENDER_AND_TIME_HEADER_REGEX.matches(text)) return true
        if (BUILDING_UNIT_NICKNAME_REGEX.matches(text)) return true
        if (GROUP_TITLE_MEMBER_COUNT_REGEX.matches(text)) return true
        if (LEVEL_BADGE_REGEX.matches(text)) return true
        return false
    }

    /** 头像控件：系统 Image 且近似正方形、尺寸偏小。 */
    fun isLikelyAvatarImageNode(node: RawScreenTextNode, screenWidth: Int = 1080): Boolean {
        // Requires a class name containing "Image", both sides between 24 and 180 px and differing
        // by at most 24, and the node touching a side gutter. At width 1080 the gutter is max(237,
        // 180) = 237, so a 120×120 image at left 30 counts as an avatar.
        val cls = node.className
        if (!cls.contains("Image", ignoreCase = true)) return false
        val w = node.boundsRight - node.boundsLeft
        val h = node.boundsBottom - node.boundsTop
        if (w !in 24..180 || h !in 24..180) return false
        if (abs(w - h) > 24) return false
        val gutter = if (screenWidth > 0) (screenWidth * 0.22).toInt().coerceAtLeast(180) else 180
        return node.boundsLeft <= gutter ||
            (screenWidth > 0 && node.boundsRight >= screenWidth - gutter)
    }

    /** 去重用气泡指纹：去掉说话人前缀、标点与空白后小写。 */
    internal fun normalizeMessageForDedup(msg: String): String =
        SPEAKER_PREFIX_REGEX.replace(msg, "")
            .replace(Regex("^\\s*\\[@群友[A-Z]?]\\s*"), "")
            .trim()
            .lowercase()
            .replace(NORMALIZE_PUNCT_SPACE_REGEX, "")

    /**
     * 折叠普通空白为单个空格；U+2004/U+2006 统一为 U+2005 并保留，作为 IM 提及分隔符。
     */
    private fun collapseSpacesPreservingImMentionDelimiter(raw: String): String {
        if (raw.isEmpty()) return ""
        val mentionNormalized =
            raw.replace(IM_MENTION_SPACE_VARIANTS_REGEX, "\u2005")
        val halfFolded = mentionNormalized.replace(NON_IM_MENTION_WHITESPACE_REGEX, " ")
        var left = 0
        var right = halfFolded.length - 1
        // Trims only characters with code ≤ 32 at both ends. A U+2005 delimiter at an edge is kept
        // because its code is above 32.
        while (left <= right && halfFolded[left].code <= 32) left++
        while (right >= left && halfFolded[right].code <= 32) right--
        return halfFolded.subSequence(left, right + 1).toString()
    }

    private fun isProtectedMentionHandle(handle: String): Boolean {
        val h = handle.trim().lowercase()
        return h.isEmpty() ||
            h in PROTECTED_MENTION_HANDLES ||
            h.startsWith("[") ||
            h.startsWith("群友")
    }

    /**
     * 将 OCR / 无障碍文本里的 `@昵称` 归一为匿名记号，避免群友昵称进入上下文。
     *
     * - ① 用 [nicknameToBaseAlias]（昵称→基础群称）替换为 `[@群友X]`；
     *   ② `@昵称` 后跟 U+2005 类分隔符的显式提及替换为 `[@群友]`（`@我`、`@所有人` 等保留）；
     *   ③ 仅作兜底，对行首裸 ASCII `@昵称 ` 再泛化为 `[@群友]`。
     * - [isGroupChat]=false 时跳过泛化兜底，避免二人聊里把 `@张三 ` 误标成群友。
     */
    fun normalizeGroupMentionsInMessage(
        rawText: String,
        isGroupChat: Boolean = true,
        nicknameToBaseAlias: Map<String, String> = emptyMap(),
    ): String {
        var text = rawText
        if (text.isBlank()) return rawText.trim()
        // Fast path for text with no @ in either width: it applies only the same final whitespace
        // folding used at the end of the function.
        if (!text.contains('@') && !text.contains('＠')) {
            return text.replace('\u2005', ' ').replace(Regex("\\s+"), " ").trim()
        }
        // Fullwidth ＠ is unified to ASCII @ so the mention regexes need only match one form.
        text = text.replace('＠', '@')

        if (nicknameToBaseAlias.isNotEmpty()) {
            // Longest nicknames go first. For example, "小王同学" is replaced before "小王", so the
            // shorter name cannot match inside the longer mention and produce the wrong alias.
            val sorted = nicknameToBaseAlias.entries
                .filter { it.key.isNotBlank() && it.value.isNotBlank() && !isProtectedMentionHandle(it.key) }
                .sortedByDescending { it.key.length }
            for ((nick, alias) in sorted) {
                val name = Regex.escape(nick)
                val regex = Regex(
                    "(^|[\\s，,。？！：；:;.?!（(【\\[])@$name(?:[\\u2005\\u2004\\u2006]+\\s*|\\s+|(?=[，,。？！：；:;.?!）)】\\]]|$))",
                    RegexOption.IGNORE_CASE,
                )
                text = regex.replace(text) { match ->
                    val prefix = match.groupValues[1]
                    // If the match consumed a delimiter or whitespace, one space is emitted after
                    // the alias. If it stopped at a lookahead (punctuation or end), no space is
                    // added, so "@小王。" becomes "[@群友A]。".
                    val trail = match.value.last()
                    "${prefix}[@$alias]" +
                        if (trail.isWhitespace() || trail == '\u2005') " " else ""
                }
            }
        }

        text = EXPLICIT_U2005_MENTION_REGEX.replace(text) { match ->
            val prefix = match.groupValues[1]
            val handle = match.groupValues[2].trim()
            if (isProtectedMentionHandle(handle)) {
                "$prefix@$handle "
            } else {
                "${prefix}[@群友] "
            }
        }

        // Only in group chats, a leading plain-space "@handle " before more text is generalized.
        // The capture allows up to 28 characters plus two separator-joined segments, and captures
        // longer than 36 characters are left unchanged.
        if (isGroupChat) {
            text = LEADING_GROUP_MENTION_FALLBACK_REGEX.replace(text) { match ->
                val handle = match.groupValues[1].trim()
                if (handle.length > 36 || isProtectedMentionHandle(handle)) {
                    match.value
                } else {
                    "[@群友] "
                }
            }
        }

        // Every remaining U+2005 becomes a space, so the delimiter never reaches the output.
        return text.replace('\u2005', ' ').replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Intermediate form between bubble pairing and alias assignment. rawNickname is empty for SELF
     * messages and for unpaired nodes. boundsTop drives the near-duplicate merge and becomes the
     * final message's top.
     */
    private data class PendingPairedMessage(
        val speaker: ChatSpeaker,
        val text: String,
        val boundsTop: Int,
        val rawNickname: String = "",
        /** 为 true 时化名不附带括号内的原始昵称。 */
        val omitRawNickInAlias: Boolean = false,
    )

    /**
     * Reverses the formatted line shape. A leading "[群友X...]" prefix yields OTHER with that alias.
     * Otherwise the speaker tag prefixes are tried in OTHER, SELF, UNKNOWN order, and a line with
     * none of them defaults to OTHER. The top is always fallbackTop.
     */
    fun parseFormattedChatMessage(formatted: String, fallbackTop: Int = 0): ExtractedChatMessage {
        val t = formatted.trim()
        GROUP_SENDER_PREFIX_CAPTURE_REGEX.matchEntire(t)?.let { match ->
            return ExtractedChatMessage(
                speaker = ChatSpeaker.OTHER,
                text = match.groupValues[2].trim(),
                boundsTop = fallbackTop,
                senderAlias = match.groupValues[1].trim(),
            )
        }
        return when {
            t.startsWith(ChatSpeaker.OTHER.tag) -> ExtractedChatMessage(
                ChatSpeaker.OTHER,
                t.removePrefix(ChatSpeaker.OTHER.tag).trim(),
                fallbackTop,
            )
            t.startsWith(ChatSpeaker.SELF.tag) -> ExtractedChatMessage(
                ChatSpeaker.SELF,
                t.removePrefix(ChatSpeaker.SELF.tag).trim(),
                fallbackTop,
            )
            t.startsWith(ChatSpeaker.UNKNOWN.tag) -> ExtractedChatMessage(
                ChatSpeaker.UNKNOWN,
                t.removePrefix(ChatSpeaker.UNKNOWN.tag).trim(),
                fallbackTop,
            )
            else -> ExtractedChatMessage(ChatSpeaker.OTHER, t, fallbackTop)
        }
    }

    /**
     * A chat counts as a group when flagged as one or when it has two or more distinct other
     * senders. For example, an unflagged chat with 2 senders, no self turns and no mention gives
     * GROUP_BYSTANDER; a single recent self turn makes it GROUP_INVOLVED_PARTY.
     */
    fun resolveRoleMode(
        isGroupChat: Boolean,
        distinctOtherSendersCount: Int,
        recentSelfTurns: Int,
        hasExplicitMentionMe: Boolean,
    ): JevRoleMode {
        val isGroup = isGroupChat || distinctOtherSendersCount >= 2
        return when {
            !isGroup -> JevRoleMode.PRIVATE_1V1
            hasExplicitMentionMe || recentSelfTurns > 0 -> JevRoleMode.GROUP_INVOLVED_PARTY
            else -> JevRoleMode.GROUP_BYSTANDER
        }
    }

    /** 从已格式化的聊天行推断会话拓扑（群聊/私聊、角色模式）。 */
    fun inferTopologyFromFormattedMessages(
        messages: List<String>,
        existingTopology: ChatTopology = ChatTopology(),
    ): ChatTopology {
        if (messages.isEmpty()) return existingTopology
        // index × 100 gives each parsed line a distinct, increasing top. Only OTHER lines with a
        // non-blank alias count as senders.
        val parsed = messages.mapIndexed { index, text ->
            parseFormattedChatMessage(text, fallbackTop = index * 100)
        }
        val others = parsed.mapNotNull { msg ->
            msg.senderAlias.takeIf { msg.speaker == ChatSpeaker.OTHER && it.isNotBlank() }
        }.distinct()
        // If no alias is found in the lines, the existing sender list is kept. Any alias at all
        // marks a group, because aliases come only from group nickname prefixes.
        val distinctOtherSenders = others.ifEmpty { existingTopology.distinctOtherSenders }
        val isGroup = existingTopology.isGroupChat || distinctOtherSenders.isNotEmpty()
        // Self turns are counted only among the last 5 lines. A mention is detected only in OTHER
        // lines and, once recorded in the existing topology, is never cleared.
        val recentSelfTurns = parsed.takeLast(5).count { it.speaker == ChatSpeaker.SELF }
        val hasMention = existingTopology.hasExplicitMentionMe ||
            parsed.any { it.speaker == ChatSpeaker.OTHER && MENTION_ME_SIGNAL_REGEX.containsMatchIn(it.text) }
        return ChatTopology(
            isGroupChat = isGroup,
            groupMemberCount = existingTopology.groupMemberCount,
            distinctOtherSenders = distinctOtherSenders,
            recentSelfTurns = recentSelfTurns,
            hasExplicitMentionMe = hasMention,
            roleMode = resolveRoleMode(
                isGroupChat = isGroup,
                distinctOtherSendersCount = distinctOtherSenders.size,
                recentSelfTurns = recentSelfTurns,
                hasExplicitMentionMe = hasMention,
            ),
        )
    }

    /**
     * Fewer than 2 base lines always asks for OCR. Otherwise OCR is requested only when every
     * parsed message is a short OTHER line (≤ 14 characters) with no alias and no punctuation,
     * such as ["张三", "李四"], which look like labels rather than bubbles. With lines present but no
     * parsed messages, the result is false.
     */
    fun shouldTriggerOcrForCustomCanvas(
        ctx: CapturedChatContext,
        baseMessages: List<String> = ctx.formattedMessages,
    ): Boolean {
        if (baseMessages.size < 2) return true
        val messages = ctx.messages
        if (messages.isEmpty()) return false
        return messages.all { message ->
            message.speaker == ChatSpeaker.OTHER &&
                message.senderAlias.isBlank() &&
                message.text.length <= 14 &&
                message.text.none { it in "，。？！：；,.?!～~" }
        }
    }

    /** 合并无障碍与 OCR 节点：重复时保留无障碍节点，OCR 文本明显更长且包含原文时替换其文本。 */
    fun mergeCoordinateNodes(
        a11yNodes: List<RawScreenTextNode>,
        ocrNodes: List<RawScreenTextNode>,
    ): List<RawScreenTextNode> {
        // When one side is empty, the other list is returned as given, with no dedup.
        if (ocrNodes.isEmpty()) return a11yNodes
        if (a11yNodes.isEmpty()) return ocrNodes
        val merged = ArrayList<RawScreenTextNode>(a11yNodes.size + ocrNodes.size)
        merged.addAll(a11yNodes)
        for (ocrNode in ocrNodes) {
            val ocrKey = normalizeMessageForDedup(ocrNode.text)
            if (ocrKey.isEmpty()) continue
            // The search runs over merged, which also holds OCR nodes appended earlier in this
            // loop, so overlapping OCR nodes collapse into each other too. Invisible or blank
            // entries never match.
            val overlapIndex = merged.indexOfFirst { a11y ->
                if (!a11y.isVisibleToUser || a11y.text.isBlank()) return@indexOfFirst false
                // Two nodes count as separate only if there is a gap of more than 16 px and their
                // tops differ by more than 28. For accessibility 100..140 and OCR 170..200, the
                // overlap is −30 and the top difference 70, so they are not compared.
                val vertOverlap = minOf(a11y.boundsBottom, ocrNode.boundsBottom) -
                    maxOf(a11y.boundsTop, ocrNode.boundsTop)
                if (vertOverlap < -16 && abs(a11y.boundsTop - ocrNode.boundsTop) > 28) {
                    return@indexOfFirst false
                }
                val a11yKey = normalizeMessageForDedup(a11y.text)
                if (a11yKey.isEmpty()) return@indexOfFirst false
                // Keys match when equal or when one contains the other. The contained key must be
                // at least 2 characters, so single-character keys match only exactly.
                a11yKey == ocrKey ||
                    (ocrKey.length >= 2 && a11yKey.contains(ocrKey)) ||
                    (a11yKey.length >= 2 && ocrKey.contains(a11yKey))
            }
            if (overlapIndex >= 0) {
                val existing = merged[overlapIndex]
                val existingKey = normalizeMessageForDedup(existing.text)
                // The accessibility node keeps its bounds and flags; only its text is replaced,
                // and only when the OCR key is more than 4 characters longer and contains it. For
                // example, key "明天见" (3) is replaced by "好的那我们明天见吧" (9 > 7).
                if (ocrKey.length > existingKey.length + 4 && ocrKey.contains(existingKey)) {
                    merged[overlapIndex] = existing.copy(text = ocrNode.text)
                }
            } else {
                merged.add(ocrNode)
            }
        }
        return merged
    }

    /** 长聊 OCR+无障碍合并简易逻辑 */
    fun mergeAccessibilityAndOcrMessages(
        a11yMessages: List<String>,
        ocrMessages: List<String>,
        maxMessages: Int = 10,
    ): List<String> {
        // Lines are trimmed and blanks dropped. If one source is empty, the newest limit lines of
        // the other are returned directly.
        val limit = maxMessages.coerceAtLeast(1)
        val a11yList = a11yMessages.map { it.trim() }.filter { it.isNotEmpty() }
        val ocrList = ocrMessages.map { it.trim() }.filter { it.isNotEmpty() }

        if (a11yList.isEmpty()) return ocrList.takeLast(limit)
        if (ocrList.isEmpty()) return a11yList.takeLast(limit)

        val merged = ArrayList<String>(a11yList.size + ocrList.size)
        val mergedKeys = ArrayList<String>(a11yList.size + ocrList.size)
        // Accessibility lines whose dedup key is empty, such as pure punctuation, are dropped
        // here, so merged and mergedKeys stay index-aligned.
        for (msg in a11yList) {
            val key = normalizeMessageForDedup(msg)
            if (key.isNotEmpty()) {
                merged += msg
                mergedKeys += key
            }
        }
        for (msg in ocrList) {
            val key = normalizeMessageForDedup(msg)
            if (key.isEmpty()) continue

            val idx = mergedKeys.indexOfFirst { existingKey ->
                existingKey == key ||
                    (key.length >= 2 && existingKey.contains(key)) ||
                    (existingKey.length >= 2 && key.contains(existingKey))
            }
            if (idx >= 0) {
                val existingKey = mergedKeys[idx]
                val existingRaw = merged[idx]
                // An OCR line that carries a group sender prefix replaces an unprefixed
                // accessibility line regardless of length, so sender attribution is preserved.
                val ocrFormatted = GROUP_SENDER_PREFIX_CAPTURE_REGEX.matches(msg) &&
                    !GROUP_SENDER_PREFIX_CAPTURE_REGEX.matches(existingRaw)
                if ((key.length > existingKey.length + 4 && key.contains(existingKey)) ||
                    ocrFormatted
                ) {
                    merged[idx] = msg
                    mergedKeys[idx] = key
                }
                continue
            }

            // Unmatched OCR lines are appended after all accessibility lines, not placed by
            // position. takeLast then keeps the last limit entries of this combined order.
            merged += msg
            mergedKeys += key
        }
        return merged.takeLast(limit)
    }

    /**
     * 截图裁切：仅保留视口主体，避开状态栏与输入区干扰。返回 [left, top, width, height]。
     *
     * @param inputBoxTop 输入框上边缘（px），聊天区底应与其贴齐；不在合理范围内则用内部比例兜底
     */
    fun computeChatRegionCropRect(
        bitmapWidth: Int,
        bitmapHeight: Int,
        inputBoxTop: Int = -1,
        allowFullScreenViewport: Boolean = false,
    ): IntArray {
        // Example for a 1080×2400 bitmap without full-screen mode: the top is 124 (5.2%), the
        // floor 1392 (58%) and the cap 1824 (76%). An input top of 1700 lies in [224, 1824], so
        // the result is [0, 124, 1080, 1576]. An input top of 2000 falls back to 1392, giving
        // height 1268. In full-screen mode the floor is 2112 and the cap 2208.
        if (bitmapWidth <= 0 || bitmapHeight <= 0) return intArrayOf(0, 0, 0, 0)
        val safeTop = (bitmapHeight * 0.052f).toInt().coerceIn(0, bitmapHeight - 1)
        val maxRatio = if (allowFullScreenViewport) {
            MAX_FULL_SCREEN_PEEK_BOTTOM_RATIO
        } else {
            MAX_SAFE_VIEWPORT_BOTTOM_RATIO
        }
        val safeBottomFloor = (
            bitmapHeight * if (allowFullScreenViewport) {
                DEFAULT_FULL_SCREEN_PEEK_BOTTOM_RATIO
            } else {
                0.58f
            }
        ).toInt()
            .coerceIn(safeTop + 1, bitmapHeight)
        val safeBottomHardCap =
            (bitmapHeight * maxRatio).toInt().coerceIn(safeBottomFloor, bitmapHeight)
        // An input top is accepted only if it is at least 100 px below the top and not past the
        // cap. The default −1 therefore always uses the floor.
        val estimatedInputTop = if (inputBoxTop >= safeTop + 100 && inputBoxTop <= safeBottomHardCap) {
            inputBoxTop
        } else {
            safeBottomFloor
        }
        val h = (estimatedInputTop - safeTop).coerceAtLeast(1)
        return intArrayOf(0, safeTop, bitmapWidth, h)
    }

    /**
     * 从无障碍节点或经 OCR 转换而来的 [RawScreenTextNode]（含坐标归一化后的屏幕像素）提取气泡行。
     *
     * @param screenWidth/screenHeight 优先用物理像素；若仅有密度无关像素，比例规则仍大体成立但绝对 dp 阈值会偏宽松。
     * @param packageName 当前窗口包名；敏感包直接返回空上下文。
     * @param redactPii 为 true 时执行本地 PII 脱敏。
     * @param context 传给本地脱敏器，可为 null。
     */
    fun extractChatContext(
        nodes: List<RawScreenTextNode>,
        screenWidth: Int = 1080,
        screenHeight: Int = 2400,
        inputBoxTop: Int = -1,
        packageName: String = "",
        appName: String = "",
        maxMessages: Int = 5,
        maxTotalChars: Int = 500,
        nowMs: Long = System.currentTimeMillis(),
        redactPii: Boolean = true,
        context: Context? = null,
    ): CapturedChatContext {
        // Empty input, a visible password field or a blacklisted package returns a context with no
        // messages. These returns carry no redaction session or topology values of their own. A
        // blank packageName skips the blacklist check here.
        if (nodes.isEmpty()) {
            return CapturedChatContext(packageName = packageName, appName = appName, capturedAtMs = nowMs)
        }
        if (hasAnyVisiblePasswordNode(nodes) || (packageName.isNotBlank() && isSensitiveBlacklistedPackage(packageName))) {
            return CapturedChatContext(packageName = packageName, appName = appName, capturedAtMs = nowMs)
        }

        // 消息区上下边界：顶栏以下、输入框以上
        val safeTop =
            if (screenHeight > 0) (screenHeight * 0.11).toInt() else 160
        // For height 2400, the band is 264..2136. An inputBoxTop of 2000 lowers the bottom to
        // 1996. An inputBoxTop at or above the band top, including the default −1, falls back to
        // 89% of the height.
        val safeBottomBound0 =
            if (screenHeight > 0) (screenHeight * 0.89).toInt() else Int.MAX_VALUE
        val safeBottom =
            when {
                inputBoxTop > safeTop -> inputBoxTop - 4
                else -> safeBottomBound0
            }

        // These flags collect evidence through the rest of the function. foundGroupTitle and
        // foundMentionMe are only ever set to true, and maxMemberCount only grows.
        var foundGroupTitle = false
        var maxMemberCount = 0
        var foundMentionMe = false

        // Header region for title and snapshot checks: 16% of the height, at least 260 px, which
        // is 384 at 2400.
        val topHeaderBound =
            if (screenHeight > 0) {
                (screenHeight * 0.16).toInt().coerceAtLeast(260)
            } else {
                260
            }
        // contactNicknameCandidates holds names taken from profile-card titles. foundAliases holds
        // every nickname seen, in first-seen order. Avatars are split by which half of the screen
        // their center falls in.
        val contactNicknameCandidates = mutableSetOf<String>()
        val foundAliases = LinkedHashSet<String>()
        val leftAvatars = ArrayList<RawScreenTextNode>(8)
        val rightAvatars = ArrayList<RawScreenTextNode>(8)
        /** 角标节点（管理员/群主/等级等），用于识别同行的群昵称。 */
        val headerSignalNodes = ArrayList<RawScreenTextNode>(8)
        val screenCenterX = if (screenWidth > 0) screenWidth / 2 else 540
        // First pass over all visible nodes, without the vertical band, to gather signals only.
        // Avatar nodes do not skip the text checks below.
        for (node in nodes) {
            if (!node.isVisibleToUser) continue
            if (isLikelyAvatarImageNode(node, screenWidth)) {
                val cx = (node.boundsLeft + node.boundsRight) / 2
                if (cx <= screenCenterX) leftAvatars += node else rightAvatars += node
            }
            val t = node.text.replace(Regex("\\s+"), " ").trim()
            if (t.isEmpty()) continue
            // Member counts are read only from nodes near the top, so a "(5)" inside a message
            // body lower down does not set the group size.
            if (node.boundsTop <= topHeaderBound) {
                GROUP_TITLE_MEMBER_COUNT_CAPTURE_REGEX.matchEntire(t)?.let { match ->
                    val count = match.groupValues[2].toIntOrNull() ?: 0
                    if (count >= 2) {
                        foundGroupTitle = true
                        if (count > maxMemberCount) maxMemberCount = count
                    }
                }
            }
            // A text such as "[管理员]小王" yields the alias "小王" and also marks the chat as a group.
            val prefixedNick = ROLE_BADGE_PREFIXED_NICK_REGEX.matchEntire(t)
            prefixedNick?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }?.let {
                foundAliases += it
            }
            if (GROUP_AFFILIATION_HEADER_REGEX.matches(t) ||
                ROLE_BADGE_REGEX.matches(t) ||
                prefixedNick != null ||
                t in setOf("群公告", "群主", "管理员", "群管理员")
            ) {
                foundGroupTitle = true
            }
            // Editable nodes are excluded so that a draft such as "@我" in the input box does not
            // count as a mention.
            if (!node.isEditable && MENTION_ME_SIGNAL_REGEX.containsMatchIn(t)) {
                foundMentionMe = true
            }
            // "小王的资料卡" adds "小王" as a contact candidate. Later, a short node whose text is exactly
            // that name is dropped as the card's label.
            AVATAR_PROFILE_CARD_REGEX.matchEntire(t)?.groupValues?.getOrNull(1)?.trim()
                ?.takeIf { it.isNotEmpty() }?.let { nick ->
                    contactNicknameCandidates += nick
                    foundAliases += nick
                }
            // Badge nodes are kept with their bounds so the pairing loop can find a nickname on
            // the same row.
            if (ROLE_BADGE_REGEX.matches(t) || LEVEL_BADGE_REGEX.matches(t) ||
                t in listOf("管理员", "群主", "群管理员")
            ) {
                headerSignalNodes += node
            }
        }

        val renderScreenW = if (screenWidth > 0) screenWidth else 1080
        val renderScreenH = if (screenHeight > 0) screenHeight else 2400

        // Header-area text nodes with positive size that are visible, not editable and not
        // password fields. This snapshot is returned as rawHeaderNodes on every path after the
        // early returns.
        val visibleTextSnapshot = nodes
            .filter { n ->
                n.isVisibleToUser &&
                    !n.isEditable &&
                    !n.isPassword &&
                    n.boundsTop <= topHeaderBound &&
                    n.boundsBottom > n.boundsTop &&
                    n.boundsRight > n.boundsLeft &&
                    n.text.isNotBlank()
            }

        // Second pass: keeps visible, non-editable, non-password, non-avatar nodes with positive
        // size that overlap the band (partial overlap is enough). The noise test uses fully folded
        // text, while the stored text keeps U+2005 for mention handling and has tags escaped. The
        // stable sort by top keeps input order for equal tops.
        var deduplicated = nodes
            .asSequence()
            .filter { node ->
                if (!node.isVisibleToUser) return@filter false
                if (node.isEditable || node.isPassword) return@filter false
                if (isLikelyAvatarImageNode(node, screenWidth)) return@filter false
                if (node.boundsBottom <= safeTop || node.boundsTop >= safeBottom) return@filter false
                if (node.boundsBottom <= node.boundsTop || node.boundsRight <= node.boundsLeft) return@filter false
                true
            }
            .mapNotNull { node ->
                val collapsed = collapseSpacesPreservingImMentionDelimiter(node.text)
                val normalized =
                    collapsed
                        .replace('\u2005', ' ')
                        .replace(Regex("\\s+"), " ")
                        .trim()
                val nearContactCard =
                    normalized in contactNicknameCandidates &&
                        node.boundsBottom - node.boundsTop <= 80
                if (
                    isNoiseText(normalized) ||
                    nearContactCard
                ) {
                    null
                } else {
                    node.copy(text = sanitizeChatContextTagEscape(collapsed))
                }
            }
            .sortedWith(Comparator { a, b -> a.boundsTop.compareTo(b.boundsTop) })
            .toList()

        // No candidates left. When redactPii is set, the redactor still runs on an empty string
        // with the nodes, and the topology is built from header signals alone.
        if (deduplicated.isEmpty()) {
            val emptyRedaction =
                if (redactPii) {
                    LocalPiiRedactor.redactText("", context, nodes)
                } else {
                    RedactionSession.EMPTY
                }
            return CapturedChatContext(
                packageName = packageName,
                appName = appName,
                capturedAtMs = nowMs,
                redactionSession = emptyRedaction,
                topology = ChatTopology(
                    isGroupChat = foundGroupTitle,
                    groupMemberCount = maxMemberCount,
                    hasExplicitMentionMe = foundMentionMe,
                    roleMode = resolveRoleMode(foundGroupTitle, 0, 0, foundMentionMe),
                ),
                rawHeaderNodes = visibleTextSnapshot,
                screenWidth = renderScreenW,
                screenHeight = renderScreenH,
            )
        }

        // Pixel thresholds scale with the screen and have minimum values. At 1080×2400 they are:
        // shortHeaderPx 76, gapNickToBubblePx 45, gapSelfNickPx 76, selfNickToBubblePx 45,
        // vertExtra 129, leftGroupMaxLeft 388, rightSelfMinRight 669.
        val shortHeaderPx =
            if (screenHeight > 0) {
                (screenHeight * 0.032).toInt().coerceAtLeast(68)
            } else {
                68
            }
        val gapNickToBubblePx =
            if (screenHeight > 0) {
                (screenHeight * 0.019).toInt().coerceAtLeast(44)
            } else {
                45
            }
        val gapSelfNickPx =
            if (screenHeight > 0) {
                (screenHeight * 0.032).toInt().coerceAtLeast(68)
            } else {
                68
            }
        val selfNickToBubblePx =
            if (screenHeight > 0) {
                (screenHeight * 0.019).toInt().coerceAtLeast(42)
            } else {
                44
            }
        val vertExtra =
            if (screenWidth > 0) {
                (screenWidth * 0.12).toInt().coerceAtLeast(96)
            } else {
                96
            }
        val leftGroupMaxLeft =
            if (screenWidth > 0) (screenWidth * 0.36).toInt() else 388
        val rightSelfMinRight =
            if (screenWidth > 0) (screenWidth * 0.62).toInt() else 670
        // Counts short labels: height ≤ shortHeaderPx, 1–14 characters, no punctuation.
        // Left-column OTHER labels go to textFreq, right-column SELF labels to textFreqRight. A
        // left label seen twice, such as "小王" above two bubbles, is taken as a repeated sender
        // name and marks a group.
        val textFreq = HashMap<String, Int>()
        val textFreqRight = HashMap<String, Int>()
        for (node in deduplicated) {
            val h = node.boundsBottom - node.boundsTop
            if (h > shortHeaderPx || node.text.length !in 1..14) continue
            if (node.text.any { it in "，。？！：；,.?!～~" }) continue
            if (node.boundsLeft <= leftGroupMaxLeft &&
                classifySpeaker(node, screenWidth) == ChatSpeaker.OTHER
            ) {
                textFreq[node.text] = (textFreq[node.text] ?: 0) + 1
            } else if (node.boundsRight >= rightSelfMinRight &&
                classifySpeaker(node, screenWidth) == ChatSpeaker.SELF
            ) {
                textFreqRight[node.text] = (textFreqRight[node.text] ?: 0) + 1
            }
        }
        if (textFreq.values.any { it >= 2 }) foundGroupTitle = true

        // Removes quote headers of the form "Alias HH:mm" whose alias is already known. If the
        // next node starts between −10 and 52 px below and its text equals, or is a prefix of, an
        // earlier kept message, that excerpt is removed too. The removed vertical bands are
        // recorded so pairing can allow a wider gap around them.
        val quoteHeaderBands = ArrayList<Pair<Int, Int>>(4)
        run {
            val stripped = ArrayList<RawScreenTextNode>(deduplicated.size)
            var idx = 0
            while (idx < deduplicated.size) {
                val node = deduplicated[idx]
                val plain = node.text.replace('\u2005', ' ').trim()
                val quotedAlias = QUOTED_SENDER_TIME_CAPTURE_REGEX.matchEntire(plain)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.trim()
                    .orEmpty()
                val looksScoped = quotedAlias.isNotEmpty()
                val aliasKnown = quotedAlias in foundAliases ||
                    textFreq.containsKey(quotedAlias) ||
                    ASCII_HANDLE_HEADER_REGEX.matches(quotedAlias)
                if (looksScoped && aliasKnown) {
                    val headerBottom = node.boundsBottom
                    val nextNode = deduplicated.getOrNull(idx + 1)
                    if (nextNode != null) {
                        val gapN = nextNode.boundsTop - node.boundsBottom
                        // Example: header "小王 14:02" ending at 500, an excerpt "明天开会" starting at
                        // 520, and an earlier kept "明天开会改到三点". The gap of 20 qualifies and the
                        // earlier text starts with the excerpt, so both nodes are dropped as one
                        // band.
                        if (gapN in -10 until 53) {
                            val nextNorm = normalizeMessageForDedup(nextNode.text)
                            if (nextNorm.isNotEmpty() &&
                                stripped.any { prevStripped ->
                                    val prevNorm = normalizeMessageForDedup(prevStripped.text)
                                    prevNorm.isNotEmpty() &&
                                        (
                                            prevNorm == nextNorm ||
                                                prevNorm.startsWith(nextNorm)
                                            )
                                }
                            ) {
                                quoteHeaderBands.add(node.boundsTop to nextNode.boundsBottom)
                                idx += 2
                                continue
                            }
                        }
                    }
                    quoteHeaderBands.add(node.boundsTop to headerBottom)
                    idx += 1
                    continue
                }
                stripped += node
                idx += 1
            }
            deduplicated = stripped
        }

        // Quote stripping can empty the list, so the same empty-context result is returned here.
        if (deduplicated.isEmpty()) {
            val emptyRedaction =
                if (redactPii) {
                    LocalPiiRedactor.redactText("", context, nodes)
                } else {
                    RedactionSession.EMPTY
                }
            return CapturedChatContext(
                packageName = packageName,
                appName = appName,
                capturedAtMs = nowMs,
                redactionSession = emptyRedaction,
                topology = ChatTopology(
                    isGroupChat = foundGroupTitle,
                    groupMemberCount = maxMemberCount,
                    hasExplicitMentionMe = foundMentionMe,
                    roleMode = resolveRoleMode(foundGroupTitle, 0, 0, foundMentionMe),
                ),
                rawHeaderNodes = visibleTextSnapshot,
                screenWidth = renderScreenW,
                screenHeight = renderScreenH,
            )
        }

        // Pairing loop: node i is tried as a nickname label for bubble i+1. A successful pair
        // consumes both nodes. Otherwise node i is handled alone and the loop advances by one.
        val parsedBubbles = ArrayList<PendingPairedMessage>(deduplicated.size)
        var i = 0
        while (i < deduplicated.size) {
            val nameNode = deduplicated[i]
            val contentNode = deduplicated.getOrNull(i + 1)
            val nameHeight = nameNode.boundsBottom - nameNode.boundsTop
            val speaker = classifySpeaker(nameNode, screenWidth)
            // 同行附近有角标节点（管理员/群主/等级）
            val hasBadgeBeside = nameHeight <= shortHeaderPx && headerSignalNodes.any { badge ->
                abs(nameNode.boundsTop - badge.boundsTop) <= 26 &&
                    !(nameNode.boundsLeft < badge.boundsLeft - 24 && nameNode.boundsRight > badge.boundsRight + 24)
            }
            val roleNickMatch =
                if (nameHeight <= shortHeaderPx) {
                    ROLE_BADGE_PREFIXED_NICK_REGEX.matchEntire(nameNode.text)
                } else {
                    null
                }
            val groupNickCol = hasBadgeBeside && nameNode.boundsLeft <= (
                screenWidth * 0.48
            ).toInt()
            val selfNickCol = hasBadgeBeside && nameNode.boundsRight >= rightSelfMinRight
            // Set when nodes i and i+1 were consumed as a pair, so the single-node handling below
            // is skipped.
            var avatarSkip = false
            if (contentNode != null) {
                val contentSpeaker = classifySpeaker(contentNode, screenWidth)
                val contentHeight = contentNode.boundsBottom - contentNode.boundsTop
                val vertDiff = contentNode.boundsTop - nameNode.boundsBottom
                // If a stripped quote band lies between name and bubble (±16 px), the allowed gap
                // grows by 8.5% of the height, at least 180 (204 at 2400).
                val insideQuoteHdr =
                    quoteHeaderBands.any { (t, b) ->
                        t >= nameNode.boundsBottom - 16 && b <= contentNode.boundsTop + 16
                    }
                val vertSpan = when {
                    insideQuoteHdr -> (screenHeight * 0.085).toInt().coerceAtLeast(180)
                    else -> 0
                }
                val vertNickToBubble = gapSelfNickPx + vertSpan
                val selfVertNickToBubble = selfNickToBubblePx + vertSpan
                // A left nickname must start in the left column, sit in a badge column, or be
                // role-prefixed within 48% of the width. Its left edge must be within [−129, 261]
                // px of the bubble's at 1080 width. The bubble must start between 12 px above and
                // gapSelfNickPx plus any quote span below it.
                val centerDistOk = nameNode.boundsLeft <= leftGroupMaxLeft ||
                    groupNickCol ||
                    (roleNickMatch != null && nameNode.boundsLeft <= (screenWidth * 0.48).toInt())
                val leftAligned =
                    nameNode.boundsLeft - contentNode.boundsLeft in -vertExtra..(vertExtra + 132)
                val othLine =
                    centerDistOk && leftAligned && vertDiff in -12..vertNickToBubble

                // Row with a left avatar: the name's top is within 28 px of the avatar top, and
                // the name starts at or right of the avatar's right edge minus 24. The bubble
                // starts more than 18 px below the name and no lower than the avatar bottom + 8
                // (plus any quote span).
                val footerOther = nameHeight <= shortHeaderPx && leftAvatars.any { la ->
                    abs(nameNode.boundsTop - la.boundsTop) <= 28 &&
                        nameNode.boundsLeft >= la.boundsRight - 24 &&
                        contentNode.boundsTop > nameNode.boundsTop + 18 &&
                        contentNode.boundsTop <= la.boundsBottom + 8 + vertSpan
                }

                // Rejected when the bubble is under 1.18× the label height, the label is not
                // repeated, and either there is no group signal or the bubble is under 0.85×. With
                // a 40 px label and a 44 px bubble, the tie holds in a group chat (44 ≥ 34) but
                // fails otherwise.
                val recurringAuxiliaryTie =
                    speaker == ChatSpeaker.OTHER &&
                        nameNode.boundsLeft <= leftGroupMaxLeft &&
                        abs(nameNode.boundsLeft - contentNode.boundsLeft) <= vertExtra &&
                        nameNode.text.length in 1..14 &&
                        nameNode.text.all { it !in "，。？！：；,.?!～~" } &&
                        nameHeight <= shortHeaderPx &&
                        !(
                            contentHeight < (nameHeight * 1.18).toInt() &&
                                (textFreq[nameNode.text] ?: 0) < 2 &&
                                (!foundGroupTitle || contentHeight < (nameHeight * 0.85).toInt())
                            )

                val hasStrongAttachSignal =
                    groupNickCol ||
                        roleNickMatch != null ||
                        footerOther ||
                        recurringAuxiliaryTie

                // Fallback used only in groups: a label no taller than gapNickToBubblePx, close
                // above a bubble at least 1.18× its height.
                val groupNickLikelyAux =
                    foundGroupTitle &&
                        nameHeight <= gapNickToBubblePx &&
                        nameNode.text.length in 1..40 &&
                        vertDiff <= selfVertNickToBubble &&
                        contentHeight >= (nameHeight * 1.18).toInt()

                // The pair becomes one OTHER message whose nickname is the badge-stripped label.
                // For badge-column or role-prefixed names, omitRawNickInAlias later drops the name
                // from the bracketed alias.
                if (contentSpeaker == ChatSpeaker.OTHER && othLine && (hasStrongAttachSignal || groupNickLikelyAux)) {
                    val aliasLabel = (
                        roleNickMatch?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }
                            ?: nameNode.text
                        ).replace('\u2005', ' ').trim()
                    if (aliasLabel.isNotEmpty()) foundAliases += aliasLabel
                    parsedBubbles += PendingPairedMessage(
                        speaker = ChatSpeaker.OTHER,
                        text = contentNode.text,
                        boundsTop = contentNode.boundsTop,
                        rawNickname = aliasLabel,
                        omitRawNickInAlias = groupNickCol || roleNickMatch != null,
                    )
                    avatarSkip = true
                    i += 2
                } else {
                    // A self pair needs a right-aligned SELF bubble whose right edge is within
                    // vertExtra of the name's, a short name just above it, and an attach signal.
                    // The pair keeps no nickname, so the user's own name never reaches the output.
                    val selfRightAligned = contentSpeaker == ChatSpeaker.SELF &&
                        nameNode.boundsRight >= rightSelfMinRight &&
                        abs(nameNode.boundsRight - contentNode.boundsRight) <= vertExtra
                    val nearSelfBubble = -12 <= vertDiff && vertDiff <= gapSelfNickPx && nameHeight <= shortHeaderPx
                    val footerSelf = rightAvatars.any { ra ->
                        abs(nameNode.boundsTop - ra.boundsTop) <= 28 &&
                            nameNode.boundsRight <= ra.boundsLeft + 24 &&
                            contentNode.boundsTop > nameNode.boundsTop + 18 &&
                            contentNode.boundsTop <= ra.boundsBottom + 8
                    }
                    val groupSelfNickLikelyAux =
                        foundGroupTitle &&
                            nameHeight <= gapNickToBubblePx &&
                            nameNode.text.length in 1..32 &&
                            vertDiff <= selfNickToBubblePx &&
                            contentHeight >= (nameHeight * 1.18).toInt()
                    val repeatedFormNick =
                        foundGroupTitle &&
                            nameNode.text.length in 1..16 &&
                            nameNode.text.all { it !in "，。？！：；,.?!～~" } &&
                            (textFreqRight[nameNode.text] ?: 0) >= 2 &&
                            contentHeight >= (nameHeight * 1.12).toInt()
                    val attachRight =
                        selfNickCol || roleNickMatch != null || footerSelf || groupSelfNickLikelyAux || repeatedFormNick
                    if (selfRightAligned && nearSelfBubble && attachRight) {
                        parsedBubbles += PendingPairedMessage(
                            speaker = ChatSpeaker.SELF,
                            text = contentNode.text,
                            boundsTop = contentNode.boundsTop,
                        )
                        avatarSkip = true
                        i += 2
                    }
                }
            }
            // Unpaired node handling. Badge-side or role-prefixed labels are only recorded as
            // aliases and dropped. Quote headers of known aliases are dropped. Everything else
            // becomes its own message with the classified speaker, which may be UNKNOWN.
            if (!avatarSkip) {
                if (hasBadgeBeside || roleNickMatch != null) {
                    val aliasLabel = (
                        roleNickMatch?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }
                            ?: nameNode.text
                        ).replace('\u2005', ' ').trim()
                    if (aliasLabel.isNotEmpty()) foundAliases += aliasLabel
                } else {
                    val aliasLabel = nameNode.text.replace('\u2005', ' ').trim()
                    val quotedAlias = QUOTED_SENDER_TIME_CAPTURE_REGEX.matchEntire(aliasLabel)
                        ?.groupValues
                        ?.getOrNull(1)
                        ?.trim()
                        .orEmpty()
                    val quotedAliasKnown = quotedAlias.isNotEmpty() &&
                        (
                            quotedAlias in foundAliases ||
                                textFreq.containsKey(quotedAlias) ||
                                ASCII_HANDLE_HEADER_REGEX.matches(quotedAlias)
                            )
                    if (!quotedAliasKnown) {
                        parsedBubbles += PendingPairedMessage(
                            speaker = speaker,
                            text = nameNode.text,
                            boundsTop = nameNode.boundsTop,
                        )
                    }
                }
                i += 1
            }
        }

        // Every node may have been consumed as a label, so an empty result is possible here too.
        if (parsedBubbles.isEmpty()) {
            val emptyRedaction =
                if (redactPii) {
                    LocalPiiRedactor.redactText("", context, nodes)
                } else {
                    RedactionSession.EMPTY
                }
            return CapturedChatContext(
                packageName = packageName,
                appName = appName,
                capturedAtMs = nowMs,
                redactionSession = emptyRedaction,
                topology = ChatTopology(
                    isGroupChat = foundGroupTitle,
                    groupMemberCount = maxMemberCount,
                    hasExplicitMentionMe = foundMentionMe,
                    roleMode = resolveRoleMode(foundGroupTitle, 0, 0, foundMentionMe),
                ),
                rawHeaderNodes = visibleTextSnapshot,
                screenWidth = renderScreenW,
                screenHeight = renderScreenH,
            )
        }

        // Merges consecutive entries whose tops are within 24 px and where one text contains the
        // other, such as one bubble read twice. The longer text wins and a nickname from either
        // copy is kept. For example, "好的" at 500 followed by "好的明天见" at 510 becomes one entry with
        // the longer text.
        val conversationMessages = parsedBubbles.fold(mutableListOf<PendingPairedMessage>()) { acc, msg ->
            val prev = acc.lastOrNull()
            val nearPrev = prev != null &&
                abs(msg.boundsTop - prev.boundsTop) <= 24
            when {
                prev == null -> acc += msg
                nearPrev && (prev.text == msg.text || prev.text.contains(msg.text)) -> {
                    // prev 较长或相同，保留 prev，但从 msg 提取尚未解析到的 rawNickname
                    if (prev.rawNickname.isBlank() && msg.rawNickname.isNotBlank()) {
                        acc[acc.lastIndex] = prev.copy(
                            rawNickname = msg.rawNickname,
                            omitRawNickInAlias = msg.omitRawNickInAlias,
                        )
                    }
                    // 直接丢弃短文本，不加入 acc
                }
                nearPrev && msg.text.contains(prev.text) -> {
                    // msg 更长，但从 prev 继承昵称
                    if (msg.rawNickname.isBlank() && prev.rawNickname.isNotBlank()) {
                        acc[acc.lastIndex] = msg.copy(
                            rawNickname = prev.rawNickname,
                            omitRawNickInAlias = prev.omitRawNickInAlias,
                        )
                    } else {
                        acc[acc.lastIndex] = msg
                    }
                }
                else -> acc += msg
            }
            acc
        }
        // Only the newest maxMessages entries survive, and at least one is always kept.
        val limitedConversationMessages = conversationMessages
            .takeLast(maxMessages.coerceAtLeast(1))

        val keptPending = ArrayList<PendingPairedMessage>()
        var totalChars = 0
        // Walks from newest to oldest, cutting each text to 180 characters plus "…". It stops once
        // the total would exceed maxTotalChars, but the newest message is always kept. With a
        // limit of 500 and 181-character entries, 181 + 181 = 362 fits, while adding a third (543)
        // stops, so 2 are kept.
        for (msg in limitedConversationMessages.asReversed()) {
            val text = if (msg.text.length > 180) msg.text.take(180) + "…" else msg.text
            if (totalChars + text.length > maxTotalChars && keptPending.isNotEmpty()) break
            keptPending += msg.copy(text = text)
            totalChars += text.length
        }
        // Restores chronological order after the newest-first walk.
        keptPending.reverse()
        // Any kept paired nickname, or at least two aliases seen anywhere, marks the chat as a
        // group.
        if (keptPending.any { it.rawNickname.isNotBlank() }) {
            foundGroupTitle = true
        } else if (foundAliases.size >= 2) {
            foundGroupTitle = true
        }

        // 群友昵称匿名化：相同昵称复用同一化名；昵称过长或含标点时化名不附带昵称。
        val nicknameAlias = LinkedHashMap<String, String>()
        // nicknameDisplayInBracket maps a redacted, bracket-sanitized display name to its full
        // alias, so raw nicknames that display the same share one alias. anyAliasToBase maps both
        // raw and display forms to the base "群友X" for mention rewriting.
        val nicknameDisplayInBracket = LinkedHashMap<String, String>()
        val anyAliasToBase = LinkedHashMap<String, String>()
        var anonymousGroupIdx = 0
        for (m in keptPending) {
            if (m.speaker != ChatSpeaker.OTHER || m.rawNickname.isBlank()) continue
            // Nicknames are folded the same way here and in the final loop, so the nicknameAlias
            // lookup there finds the same key.
            val nick = m.rawNickname.replace('\u2005', ' ').replace(Regex("\\s+"), " ").trim()
            if (nick.isEmpty() || nick in nicknameAlias) continue
            val display = if (redactPii) {
                LocalPiiRedactor.redactText(nick, context).redactedText.trim()
            } else {
                nick
            }
            val displaySanitized =
                display.replace('[', '‹').replace(']', '›')
            // The name is left out of the brackets when the pair flagged it, when it is longer
            // than 8 characters, or when it contains punctuation. "小王" becomes "群友A(小王)", while
            // "今天也要加油呀！" becomes "群友B".
            val omitBracket = m.omitRawNickInAlias ||
                displaySanitized.length > 8 ||
                displaySanitized.any { it in "，。？！：；,.?!～~" }
            val prevAlias = nicknameDisplayInBracket[displaySanitized]
            if (prevAlias != null) {
                nicknameAlias[nick] = prevAlias
                val base = prevAlias.substringBefore('(')
                anyAliasToBase[nick] = base
                anyAliasToBase[displaySanitized] = base
            } else {
                // Letters run from A to Z in first-seen order. From the 27th distinct name on, the
                // letter stays Z.
                val letter = ('A' + anonymousGroupIdx.coerceAtMost(25)).toChar()
                anonymousGroupIdx++
                val base = "群友$letter"
                val alias = if (omitBracket) base else "$base($displaySanitized)"
                nicknameDisplayInBracket[displaySanitized] = alias
                nicknameAlias[nick] = alias
                anyAliasToBase[nick] = base
                anyAliasToBase[displaySanitized] = base
            }
        }
        // Aliases seen only in headers, badges or profile cards also get a base letter, used only
        // for mention rewriting. They are not added to distinctOtherSenders.
        for (h in foundAliases) {
            val display = h.replace('\u2005', ' ').replace(Regex("\\s+"), " ").trim()
            if (display.isEmpty() || display in anyAliasToBase) continue
            val letter = ('A' + anonymousGroupIdx.coerceAtMost(25)).toChar()
            anonymousGroupIdx++
            anyAliasToBase[display] = "群友$letter"
        }
        // Mention rewriting is treated as a group whenever any alias exists, so the leading-@
        // fallback also runs in that case.
        val normalizedPending = keptPending.map { msg ->
            msg.copy(
                text = normalizeGroupMentionsInMessage(
                    msg.text,
                    isGroupChat = foundGroupTitle || anyAliasToBase.isNotEmpty(),
                    nicknameToBaseAlias = anyAliasToBase,
                ),
            )
        }
        // An anonymized mention in any message is itself taken as evidence of a group chat.
        if (normalizedPending.any { it.text.contains("[@群友") }) {
            foundGroupTitle = true
        }

        // All message texts are joined with "\n" and redacted in one call that also receives the
        // nodes. When there are no messages, an empty string is still redacted when redactPii is
        // set.
        val redactionSession =
            if (redactPii && normalizedPending.isNotEmpty()) {
                val joined = normalizedPending.joinToString("\n") { it.text }
                LocalPiiRedactor.redactText(joined, context, nodes)
            } else if (redactPii) {
                LocalPiiRedactor.redactText("", context, nodes)
            } else {
                RedactionSession.EMPTY
            }
        // Redacted text is used only if the session reports at least one redaction. It is split on
        // "\n" and mapped back by index, and an index with no line falls back to the unredacted
        // text.
        val redactedLines =
            if (redactPii && redactionSession.redactionCount > 0) {
                redactionSession.redactedText.split("\n")
            } else {
                emptyList()
            }
        val parsedMessages = ArrayList<ExtractedChatMessage>(normalizedPending.size)
        for ((index, msg) in normalizedPending.withIndex()) {
            val text =
                if (redactedLines.isNotEmpty()) {
                    redactedLines.getOrNull(index) ?: msg.text
                } else {
                    msg.text
                }
            val nickTrim = msg.rawNickname.replace('\u2005', ' ').replace(Regex("\\s+"), " ").trim()
            // Only OTHER messages with a paired nickname get an alias. SELF, UNKNOWN and unpaired
            // OTHER messages keep an empty senderAlias.
            val alias =
                when {
                    msg.speaker != ChatSpeaker.OTHER -> ""
                    nickTrim.isNotEmpty() -> nicknameAlias[nickTrim].orEmpty()
                    else -> ""
                }
            parsedMessages += ExtractedChatMessage(msg.speaker, text, msg.boundsTop, alias)
        }

        // 对方消息中出现「@我」类信号时标记被提及。
        if (parsedMessages.any { msg ->
                msg.speaker == ChatSpeaker.OTHER && MENTION_ME_SIGNAL_REGEX.containsMatchIn(msg.text)
            }
        ) {
            foundMentionMe = true
        }

        // One entry per distinct display alias among the kept messages, in first-seen order.
        // Header-only aliases are not counted, so resolveRoleMode sees only senders who actually
        // appear.
        val otherAliases = nicknameDisplayInBracket.values.toList()
        // Counted over the last 5 parsed messages, matching the rule in
        // inferTopologyFromFormattedMessages.
        val recentSelfTurns = parsedMessages.takeLast(5).count { it.speaker == ChatSpeaker.SELF }

        val topology = ChatTopology(
            isGroupChat = foundGroupTitle,
            groupMemberCount = maxMemberCount,
            distinctOtherSenders = otherAliases,
            recentSelfTurns = recentSelfTurns,
            hasExplicitMentionMe = foundMentionMe,
            roleMode = resolveRoleMode(
                isGroupChat = foundGroupTitle,
                distinctOtherSendersCount = otherAliases.size,
                recentSelfTurns = recentSelfTurns,
                hasExplicitMentionMe = foundMentionMe,
            ),
        )

        // The preview uses the newest OTHER message, or else the newest message of any kind. Text
        // over 32 characters becomes "…" plus its last 30. The label is the bracketed alias when
        // present, otherwise the speaker tag.
        val latestOther = parsedMessages.lastOrNull { it.speaker == ChatSpeaker.OTHER }
            ?: parsedMessages.lastOrNull()
        val summary = latestOther?.let {
            val preview =
                if (it.text.length > 32) {
                    "…" + it.text.takeLast(30)
                } else {
                    it.text
                }
            val tag =
                if (it.speaker == ChatSpeaker.OTHER && it.senderAlias.isNotBlank()) {
                    "[${it.senderAlias}]"
                } else {
                    it.speaker.tag
                }
            "$tag $preview"
        }.orEmpty()

        // The full result carries the messages, preview, redaction session, topology, header
        // snapshot and the fallback-filled screen size.
        return CapturedChatContext(
            packageName = packageName,
            appName = appName,
            messages = parsedMessages,
            latestMessagePreview = summary,
            capturedAtMs = nowMs,
            redactionSession = redactionSession,
            topology = topology,
            rawHeaderNodes = visibleTextSnapshot,
            screenWidth = renderScreenW,
            screenHeight = renderScreenH,
        )
    }
}

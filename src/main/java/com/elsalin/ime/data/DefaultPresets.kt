/*
 * Supplies the built-in starting data for the keyboard: language labels, default translation
 * targets, tone styles, per-app style rules, dictionary terms, text snippets and reply-attitude
 * presets. The style ids defined in defaultStyles are the keys that defaultAppRules points at, so
 * the two lists must be changed together. Every function builds a fresh list on each call, while
 * the language list is created once with the object.
 */
package com.elsalin.ime.data

/**
 * Holds no mutable state, so callers can read any preset from any place without setting anything
 * up first.
 */
object DefaultPresets {
    /**
     * Entries are the display labels themselves, not locale codes, so any code that matches on
     * these strings depends on this exact spelling and script.
     */
    val allSupportedLanguages = listOf(
        "English (US)",
        "English (UK)",
        "简体中文",
        "繁體中文",
        "日本語",
        "한국어",
        "Español",
        "Français",
        "Deutsch",
        "Português",
        "Русский",
        "Italiano",
        "العربية",
        "ไทย",
        "Tiếng Việt",
        "Bahasa Indonesia"
    )

    /**
     * Each of the six labels returned here also appears in allSupportedLanguages, so a default
     * target always belongs to the supported set. Renaming a label in one list without the other
     * would break that match.
     */
    fun defaultTranslationTargets(): List<String> {
        return listOf("English (US)", "日本語", "简体中文", "Español", "Français", "한국어")
    }

    /**
     * The id fields are the stable keys, while name, emoji and summary are user-facing text.
     * promptInstruction is the text that carries the style's rewriting rules. All six entries are
     * flagged isBuiltIn.
     */
    fun defaultStyles(): List<ToneStyle> {
        // smart_default and translate_en are not referenced by any rule in defaultAppRules. The
        // other four ids are each the target of at least one app rule.
        return listOf(
            ToneStyle(
                id = "smart_default",
                name = "通用灵动",
                emoji = "✨",
                summary = "去口癖、识别口误自我纠正、智能标点与分点排版",
                promptInstruction = "保持说话人原本的语气与核心意图。清理所有无意义口头禅，自动修正中途改口的内容，补全自然准确的标点符号；若口述了多个并列事项（如第一、第二），自动整理为清晰易读的序号列表。",
                isBuiltIn = true
            ),
            ToneStyle(
                id = "casual_chat",
                name = "社交聊天",
                emoji = "💬",
                summary = "适合微信/QQ/小红书，自然松弛、口语亲切不过度书面化",
                promptInstruction = "当前处于即时社交聊天场景（如微信/QQ）。请保持自然、亲切、轻松的日常交流感，不要改写成生硬的公文体；去除啰嗦重复与口误，长句可适当按聊天习惯自然断句，句末不必每句都生硬加句号（保留问号、感叹号或自然停顿）。",
                isBuiltIn = true
            ),
            ToneStyle(
                id = "work_collab",
                name = "职场干练",
                emoji = "💼",
                summary = "适合飞书/钉钉/企微，重点清晰、专业得体、高效沟通",
                promptInstruction = "当前处于职场办公协作场景（如飞书/钉钉/企业微信）。请将口语整理得干练、清晰、专业且礼貌得体，突出结论与行动项；若包含多项任务或问题，自动使用简洁的数字序号分点呈现。",
                isBuiltIn = true
            ),
            ToneStyle(
                id = "formal_doc",
                name = "正式邮件",
                emoji = "📝",
                summary = "适合邮箱/文档/Notion，书面语严谨、结构规范",
                promptInstruction = "当前处于正式邮件或文档写作场景。请将口语转换为规范、得体、逻辑严密的书面语，修正口语化病句，使用完整规范的标点符号与段落结构。",
                isBuiltIn = true
            ),
            ToneStyle(
                id = "code_prompt",
                name = "编程与 Prompt",
                emoji = "💻",
                summary = "保留代码/API 技术术语大小写，整理为结构化开发表达",
                promptInstruction = "当前处于编程开发或向 AI Agent 下达指令的场景。请准确还原中英文技术术语的标准拼写与大小写（例如 API、JSON、TypeScript、React、Git、Kotlin、Prompt 等），在中英文之间保留规范空格，并将口述需求整理为逻辑清晰、无歧义的技术指令。",
                isBuiltIn = true
            ),
            ToneStyle(
                id = "translate_en",
                name = "直出地道英文",
                emoji = "🌐",
                summary = "说中文或中英夹杂，直接润色输出地道母语级英文",
                promptInstruction = "无论说话人使用中文、英文还是中英混杂表达，请识别其最终真实意图（自动剔除中途改口和口癖），直接输出自然、地道、符合母语习惯的英文文本，不要附带中文原文或解释。",
                isBuiltIn = true
            )
        )
    }

    /**
     * Maps an app's package name to the id of a built-in tone style, so the style can follow
     * whichever app is in front.
     */
    fun defaultAppRules(): List<AppToneRule> {
        // Each styleId here must equal an id from defaultStyles. For example, packages in the
        // first group resolve to casual_chat, which is the second style defined above. No package
        // name is listed twice, so each app gets exactly one default style.
        return listOf(
            AppToneRule(packageName = "com.tencent.mm", appName = "微信", styleId = "casual_chat"),
            AppToneRule(packageName = "com.tencent.mobileqq", appName = "QQ", styleId = "casual_chat"),
            AppToneRule(packageName = "com.xingin.xhs", appName = "小红书", styleId = "casual_chat"),
            AppToneRule(packageName = "org.telegram.messenger", appName = "Telegram", styleId = "casual_chat"),
            AppToneRule(packageName = "com.whatsapp", appName = "WhatsApp", styleId = "casual_chat"),

            AppToneRule(packageName = "com.ss.android.lark", appName = "飞书", styleId = "work_collab"),
            AppToneRule(packageName = "com.larksuite.suite", appName = "Lark", styleId = "work_collab"),
            AppToneRule(packageName = "com.alibaba.android.rimet", appName = "钉钉", styleId = "work_collab"),
            AppToneRule(packageName = "com.tencent.wework", appName = "企业微信", styleId = "work_collab"),
            AppToneRule(packageName = "com.Slack", appName = "Slack", styleId = "work_collab"),

            AppToneRule(packageName = "com.google.android.gm", appName = "Gmail", styleId = "formal_doc"),
            AppToneRule(packageName = "com.microsoft.office.outlook", appName = "Outlook", styleId = "formal_doc"),
            AppToneRule(packageName = "com.tencent.androidqqmail", appName = "QQ 邮箱", styleId = "formal_doc"),
            AppToneRule(packageName = "com.netease.mobimail", appName = "网易邮箱", styleId = "formal_doc"),
            AppToneRule(packageName = "notion.id", appName = "Notion", styleId = "formal_doc"),
            AppToneRule(packageName = "cn.wps.moffice_eng", appName = "WPS Office", styleId = "formal_doc"),

            AppToneRule(packageName = "com.termux", appName = "Termux 终端", styleId = "code_prompt"),
            AppToneRule(packageName = "com.github.android", appName = "GitHub", styleId = "code_prompt"),
            AppToneRule(packageName = "com.openai.chatgpt", appName = "ChatGPT", styleId = "code_prompt"),
            AppToneRule(packageName = "com.anthropic.claude", appName = "Claude", styleId = "code_prompt")
        )
    }

    /**
     * Seeds the user dictionary with three MANUAL-sourced terms.
     */
    fun defaultDictionary(): List<DictionaryEntry> {
        // wrongVariants is one string whose alternatives are separated by a comma and a space, not
        // a list, so any consumer has to split it itself.
        return listOf(
            DictionaryEntry(term = "TypeFree", wrongVariants = "太普利斯, type less", note = "AI 语音输入产品名", source = DictionarySource.MANUAL),
            DictionaryEntry(term = "DeepSeek", wrongVariants = "迪普西克, deep seek", note = "大模型名称", source = DictionarySource.MANUAL),
            DictionaryEntry(term = "Claude Code", wrongVariants = "克劳德扣, claude code", note = "AI 编程工具", source = DictionarySource.MANUAL)
        )
    }

    /**
     * Returns three snippets that have unique builtin_ ids. Only the first is enabled; the other
     * two start disabled until their content is edited.
     */
    fun defaultSnippets(): List<SnippetEntry> {
        // voiceTriggers packs several spoken phrases into one comma-separated string with no
        // spaces. flypyCode is a short typed code that begins with a slash, such as /sd for the
        // first entry.
        return listOf(
            SnippetEntry(
                id = "builtin_reply_ack",
                title = "职场礼貌收到",
                voiceTriggers = "回复收到稍后处理,礼貌收到模板",
                flypyCode = "/sd",
                content = "收到，我先核对一下细节，稍后给您准确答复。",
                enabled = true
            ),
            SnippetEntry(
                id = "builtin_email_tpl",
                title = "常用邮箱 (示例)",
                voiceTriggers = "插入我的邮箱,发我的邮箱",
                flypyCode = "/yx",
                content = "your.name@example.com",
                enabled = false
            ),
            SnippetEntry(
                id = "builtin_addr_tpl",
                title = "收货地址 (示例)",
                voiceTriggers = "插入我的收货地址,发我的地址",
                flypyCode = "/dz",
                content = "请在此修改为您的常用收货地址与联系电话",
                enabled = false
            )
        )
    }

    /**
     * Returns six one-tap reply presets. label is what the user sees, and instruction is the text
     * that steers the generated reply.
     */
    fun defaultReplyAttitudes(): List<ReplyAttitudePreset> {
        // Every instruction names a <chat_context> tag as the place that holds the other party's
        // messages, so whatever builds the reply request has to wrap the chat history in a tag
        // with that exact name.
        return listOf(
            ReplyAttitudePreset(
                id = "reply_ok",
                label = "👌 行 / 好的",
                instruction = "结合聊天画面或<chat_context>中对方的最新话语，用自然简短、平辈日常的语气痛快答应（如“好”、“行，没问题”、“可以的”），不客套、不卑微"
            ),
            ReplyAttitudePreset(
                id = "reply_decline",
                label = "🙅 算了 / 婉拒",
                instruction = "结合聊天画面或<chat_context>中对方的最新话语，用自然得体、不卑不亢的语气直接拒绝或推掉，简短干脆，不要编造冗长借口或过度道歉"
            ),
            ReplyAttitudePreset(
                id = "reply_ask",
                label = "🤔 啥情况 / 追问",
                instruction = "结合聊天画面或<chat_context>中对方的最新消息或图片内容，用自然直接的日常口吻追问核心情况、具体细节或目前进展，简短接地气"
            ),
            ReplyAttitudePreset(
                id = "reply_humor",
                label = "😂 接梗 / 调侃",
                instruction = "结合聊天画面或<chat_context>中的群聊氛围，用轻松幽默、朋友闲聊的语气顺着对方的话接梗、调侃或有趣地附和一句，自然好玩、绝不说教"
            ),
            ReplyAttitudePreset(
                id = "reply_firm",
                label = "⚡ 硬气回怼 / 催办",
                instruction = "针对聊天画面或<chat_context>中对方的推诿、敷衍、不合理要求或维权场景（如催物业管家、催客服、群内据理力争），用态度鲜明、逻辑硬朗、不惯着的语气有理有据地回击或要求给出明确解决时间"
            ),
            ReplyAttitudePreset(
                id = "reply_pro",
                label = "💼 正式得体",
                instruction = "结合聊天画面或<chat_context>中对方的最新话语，用平等、专业、干脆利落的工作沟通语气回复重点与结论，不卑微、不废话"
            )
        )
    }
}

package com.elsalin.core.theme

/** 内置皮肤目录：键盘自带的 10 套皮肤规格。 */
object BuiltinThemeCatalog {

    /**
     * findById matches ids case-insensitively, so every id in ALL_BUILTIN_THEMES must stay unique
     * even when case is ignored. If two ids differed only in case, the one listed later could
     * never be returned. These are compile-time constants, so other code can use them in when
     * branches and annotations without touching the object's initializers.
     */
    const val ID_CLASSIC_LIGHT = "classic_light"
    const val ID_OBSIDIAN_DARK = "obsidian_dark"
    const val ID_SYSTEM_AUTO = "system_auto"
    const val ID_MATERIAL_YOU = "material_you"

    /**
     * Kept as a named value because CLASSIC_LIGHT passes it as its light tokens. Every color is an
     * ARGB literal written as 0xAARRGGBB, and the leading FF makes it fully opaque. The values are
     * Longs because a literal such as 0xFFF0F1F4 is larger than Int.MAX_VALUE. This property must
     * stay above CLASSIC_LIGHT, because object properties are initialized from top to bottom. If
     * it were moved below, CLASSIC_LIGHT would be built while this value is still null.
     */
    val CLASSIC_LIGHT_TOKENS = ThemeColorTokens(
        isDark = false,
        keyboardBackground = 0xFFF0F1F4L,
        candidateBarBackground = 0xFFE9EBF0L,
        keyBackground = 0xFFFFFFFFL,
        keyBackgroundSpecial = 0xFFE3E5ECL,
        keyBackgroundPressed = 0xFFE3E5ECL,
        keyReturnAction = 0xFF18181BL,
        keyReturnGlyph = 0xFFFFFFFFL,
        keyBorder = 0xFFDFDFE6L,
        panelBackground = 0xFFFFFFFFL,
        keyShadow = 0xFFC6C8D2L,
        keyPreviewBackground = 0xFFFFFFFFL,
        keyText = 0xFF18181BL,
        hintLatinColor = 0xFF6E6E75L,
        candidateBackground = 0xFFFFFFFFL,
        divider = 0xFFEAEBEFL,
        candidateHighlight = 0xFFDADAE2L,
        popupBackground = 0xFFFFFFFFL,
    )

    /**
     * This one set of tokens is used in two places. It is the dark branch of CLASSIC_LIGHT and the
     * light slot of OBSIDIAN_DARK, so editing a color here changes both themes. OBSIDIAN_DARK
     * gives no dark argument of its own. Several other themes also put isDark = true tokens in the
     * light slot, so a theme's darkness comes from the tokens' isDark flag, not from which slot
     * they fill. Like CLASSIC_LIGHT_TOKENS, this must be declared before any theme that refers to
     * it, or that theme would receive null during object initialization.
     */
    val OBSIDIAN_DARK_TOKENS = ThemeColorTokens(
        isDark = true,
        keyboardBackground = 0xFF141519L,
        candidateBarBackground = 0xFF101115L,
        keyBackground = 0xFF262830L,
        keyBackgroundSpecial = 0xFF31333EL,
        keyBackgroundPressed = 0xFF343742L,
        keyReturnAction = 0xFFF4F4F6L,
        keyReturnGlyph = 0xFF141519L,
        keyBorder = 0xFF383A46L,
        panelBackground = 0xFF424554L,
        keyShadow = 0xFF090A0DL,
        keyPreviewBackground = 0xFF343744L,
        keyText = 0xFFF4F4F6L,
        hintLatinColor = 0xFF9A9AA2L,
        candidateBackground = 0xFF202127L,
        divider = 0xFF32343EL,
        candidateHighlight = 0xFF3A3C46L,
        popupBackground = 0xFF1E1F25L,
    )

    /** 1) 经典浅色，深色分支使用曜石深色配色 */
    val CLASSIC_LIGHT = KeyboardThemeSpec(
        id = ID_CLASSIC_LIGHT,
        name = "经典浅色",
        nameEn = "Classic Light",
        description = "TypeFree 经典素雅单色，清晰利落",
        tags = listOf("免费", "极简", "浅色"),
        isBuiltin = true,
        light = CLASSIC_LIGHT_TOKENS,
        dark = OBSIDIAN_DARK_TOKENS,
    )

    /** 2) 曜石深色 */
    val OBSIDIAN_DARK = KeyboardThemeSpec(
        id = ID_OBSIDIAN_DARK,
        name = "曜石深色",
        nameEn = "Obsidian Dark",
        description = "低眩光深空灰阶，夜间护眼",
        tags = listOf("免费", "护眼", "深色"),
        isBuiltin = true,
        light = OBSIDIAN_DARK_TOKENS,
    )

    /** 3) 系统壁纸动态取色 */
    val MATERIAL_YOU = KeyboardThemeSpec(
        id = ID_MATERIAL_YOU,
        name = "系统壁纸动态取色",
        nameEn = "Material You Dynamic",
        description = "Android 12+ 自动提取桌面壁纸莫奈色盘（浅/深自适应）",
        tags = listOf("免费", "原生", "动态取色"),
        isBuiltin = true,
        light = ThemeColorTokens(
            isDark = false,
            keyboardBackground = 0xFFECEEF4L,
            candidateBarBackground = 0xFFE4E7F0L,
            keyBackground = 0xFFFAFBFEL,
            keyBackgroundSpecial = 0xFFDDE3EFL,
            keyBackgroundPressed = 0xFFD9E2F2L,
            keyReturnAction = 0xFF2B5EA7L,
            keyReturnGlyph = 0xFFFFFFFFL,
            keyBorder = 0xFFCFD6E4L,
            keyShadow = 0xFFB8C1D4L,
            keyPreviewBackground = 0xFFFFFFFFL,
            keyText = 0xFF191C20L,
            hintLatinColor = 0xFF565E6CL,
            candidateBackground = 0xFFF5F7FCL,
            divider = 0xFFD9E2F2L,
            candidateHighlight = 0xFFC5D3ECL,
            popupBackground = 0xFFFFFFFFL,
        ),
        dark = ThemeColorTokens(
            isDark = true,
            keyboardBackground = 0xFF13161CL,
            candidateBarBackground = 0xFF0E1116L,
            keyBackground = 0xFF232833L,
            keyBackgroundSpecial = 0xFF2C3342L,
            keyBackgroundPressed = 0xFF333B4CL,
            keyReturnAction = 0xFF9EC5FFL,
            keyReturnGlyph = 0xFF0A2547L,
            keyBorder = 0xFF363F52L,
            panelBackground = 0xFF455068L,
            keyShadow = 0xFF090B0FL,
            keyPreviewBackground = 0xFF2F3747L,
            keyText = 0xFFE3E7F0L,
            hintLatinColor = 0xFF939CAEL,
            candidateBackground = 0xFF1B2029L,
            divider = 0xFF2E3646L,
            candidateHighlight = 0xFF2E3D56L,
            popupBackground = 0xFF1C212BL,
        ),
        cornerRadiusDp = 11f,
        spaceKeyCornerRadiusDp = 13f,
    )

    /** 4) GMK 9009 复古客制化 */
    val GMK_9009_RETRO = KeyboardThemeSpec(
        id = "gmk-9009-retro",
        name = "GMK 9009 复古客制化",
        nameEn = "GMK 9009 Custom",
        author = "Nimbus Atelier",
        description = "致敬桌面客制化经典 PBT 暖白配灰绿空格与珊瑚红回车，绑定麻将音轴体",
        tags = listOf("客制化", "麻将音", "复古键帽"),
        isBuiltin = false,
        light = ThemeColorTokens(
            isDark = false,
            keyboardBackground = 0xFFD8D4C8L,
            candidateBarBackground = 0xFFCBC6B8L,
            keyBackground = 0xFFECE9DFL,
            keyBackgroundSpecial = 0xFFC6C1B4L,
            keyBackgroundPressed = 0xFFD5D0C3L,
            keyReturnAction = 0xFFD68C82L,
            keyReturnGlyph = 0xFF23221FL,
            spaceKeyBackground = 0xFF8C9E8EL,
            spaceKeyGlyph = 0xFF1F2620L,
            keyBorder = 0xFFBDB7A8L,
            panelBackground = 0xFFF8F6F0L,
            keyShadow = 0xFF969183L,
            keyPreviewBackground = 0xFFF5F3ECL,
            keyText = 0xFF2B2A27L,
            hintLatinColor = 0xFF6B675EL,
            candidateBackground = 0xFFE4E0D5L,
            divider = 0xFFC6C1B4L,
            candidateHighlight = 0xFF8C9E8EL,
            popupBackground = 0xFFF3F0E6L,
        ),
        keycapShapeKind = KeycapShapeKind.ROUNDED,
        cornerRadiusDp = 5.5f,
        spaceKeyCornerRadiusDp = 6f,
        decorStrokeWidthDp = 2.4f,
        keyShadowDp = 1.8f,
        customSoundPackId = CustomSoundPackId.HIFI_THOCKY,
        soundProfileScale = 1.15f,
    )

    /** 5) 夜之城机甲斜切 */
    val MECHA_CYBER_NEON = KeyboardThemeSpec(
        id = "mecha-cyber-edgerunner",
        name = "夜之城机甲斜切",
        nameEn = "Cyber Mecha Chamfer",
        author = "Nimbus Atelier",
        description = "八角斜切装甲键帽 + 赛博电光黄跳色 + 星尘火花粒子 + 空格键连击脉冲表 + 段落青轴",
        tags = listOf("异形切角", "粒子特效", "青轴", "挂件"),
        isBuiltin = false,
        light = ThemeColorTokens(
            isDark = true,
            keyboardBackground = 0xFF0B0E17L,
            candidateBarBackground = 0xFF121828L,
            keyBackground = 0xFF171F30L,
            keyBackgroundSpecial = 0xFF1E2940L,
            keyBackgroundPressed = 0xFF23324DL,
            keyReturnAction = 0xFFFCEE0AL,
            keyReturnGlyph = 0xFF0B0E17L,
            spaceKeyBackground = 0xFF132C38L,
            spaceKeyGlyph = 0xFF00F0FFL,
            keyBorder = 0xFF00F0FFL,
            panelBackground = 0xFF38BDF8L,
            keyShadow = 0xFF05070CL,
            keyPreviewBackground = 0xFF1E293BL,
            keyText = 0xFFE2F1FFL,
            hintLatinColor = 0xFF5CE1E6L,
            candidateBackground = 0xFF111827L,
            divider = 0xFF1E3A5FL,
            candidateHighlight = 0xFF00F0FFL,
            popupBackground = 0xFF151D2EL,
            candidateChipBorder = 0xFF00F0FFL,
            candidateChipBackground = 0xFF1E3A5FL,
            candidateAccent = 0xFFFCEE0AL,
        ),
        keycapShapeKind = KeycapShapeKind.CHAMFERED_MECHA,
        cornerRadiusDp = 5f,
        decorStrokeWidthDp = 2f,
        decorRimOffsetDp = 0.95f,
        keyShadowDp = 1.6f,
        decorCornerSticker = KeycapCornerSticker.MECHA_CROSSHAIR,
        fontKind = ThemeFontKind.MONOSPACE,
        candidateBoxStyle = CandidateBoxStyle.CHIP_ALL,
        candidateCornerRadiusDp = 4f,
        candidateBorderWidthDp = 1.15f,
        particleKind = ParticleEffectKind.STAR_SPARKS,
        particleGlowColor = 0xFF00F0FFL,
        particleCount = 44,
        mascotKind = OverhangMascotKind.CYBER_COMBO,
        customSoundPackId = CustomSoundPackId.CHERRY_BLUE,
        soundProfileScale = 1.25f,
    )

    /** 6) 樱粉猫耳肉垫 */
    val SAKURA_CAT_PAW = KeyboardThemeSpec(
        id = "sakura-cat-paw",
        name = "樱粉猫耳肉垫",
        nameEn = "Sakura Cat Paw",
        author = "Nimbus Atelier",
        description = "异形猫耳弧线键帽 + 肉垫小贴纸 + 落樱飘舞粒子 + 空格键敲键像素猫 + 水滴音",
        tags = listOf("异形猫耳", "像素猫挂件", "落樱粒子", "水滴音"),
        isBuiltin = false,
        light = ThemeColorTokens(
            isDark = false,
            keyboardBackground = 0xFFFFF0F5L,
            candidateBarBackground = 0xFFFFE4EEL,
            keyBackground = 0xFFFFFFFFL,
            keyBackgroundSpecial = 0xFFFFDCE8L,
            keyBackgroundPressed = 0xFFFFD6E5L,
            keyReturnAction = 0xFFEC5A8CL,
            keyReturnGlyph = 0xFFFFFFFFL,
            spaceKeyBackground = 0xFFFFCADCL,
            spaceKeyGlyph = 0xFF7A2846L,
            keyBorder = 0xFFF7B7CDL,
            panelBackground = 0xFFFFFFFFL,
            keyShadow = 0xFFE89AB6L,
            keyPreviewBackground = 0xFFFFFAFDL,
            keyText = 0xFF5C2238L,
            hintLatinColor = 0xFFA65673L,
            candidateBackground = 0xFFFFF7FAL,
            divider = 0xFFFFD6E5L,
            candidateHighlight = 0xFFF48FB1L,
            popupBackground = 0xFFFFFFFFL,
        ),
        keycapShapeKind = KeycapShapeKind.CAT_EAR,
        cornerRadiusDp = 10f,
        decorStrokeWidthDp = 2.2f,
        keyShadowDp = 1.6f,
        decorCornerSticker = KeycapCornerSticker.PAW,
        fontKind = ThemeFontKind.ROUNDED,
        particleKind = ParticleEffectKind.SAKURA_PETALS,
        particleGlowColor = 0xFFF472B6L,
        particleCount = 36,
        mascotKind = OverhangMascotKind.PIXEL_CAT,
        customSoundPackId = CustomSoundPackId.WATER_DROP,
        soundProfileScale = 0.85f,
    )

    /** 7) 胡桃木黄铜打字机 */
    val BRASS_TYPEWRITER = KeyboardThemeSpec(
        id = "brass-steampunk-typewriter",
        name = "胡桃木黄铜打字机",
        nameEn = "Walnut Brass Typewriter",
        author = "Nimbus Atelier",
        description = "复古圆形双铜圈键帽 + 衬线字体 + 机械撞针与回车清脆铜铃音",
        tags = listOf("圆形键帽", "打字机铃声", "衬线体"),
        isBuiltin = false,
        light = ThemeColorTokens(
            isDark = true,
            keyboardBackground = 0xFF1F1916L,
            candidateBarBackground = 0xFF15110FL,
            keyBackground = 0xFF2E2520L,
            keyBackgroundSpecial = 0xFF3A2E27L,
            keyBackgroundPressed = 0xFF42352DL,
            keyReturnAction = 0xFFC59B4EL,
            keyReturnGlyph = 0xFF1A1410L,
            keyBorder = 0xFFD4AF63L,
            panelBackground = 0xFFEAD196L,
            keyShadow = 0xFF0E0B09L,
            keyPreviewBackground = 0xFF3B2F28L,
            keyText = 0xFFF5ECDCL,
            hintLatinColor = 0xFFC4B193L,
            candidateBackground = 0xFF271F1BL,
            divider = 0xFF45372EL,
            candidateHighlight = 0xFFC59B4EL,
            popupBackground = 0xFF29211CL,
        ),
        keycapShapeKind = KeycapShapeKind.RETRO_ROUND,
        cornerRadiusDp = 20f,
        decorStrokeWidthDp = 2.6f,
        decorRimOffsetDp = 1.25f,
        keyShadowDp = 2f,
        fontKind = ThemeFontKind.SERIF,
        particleKind = ParticleEffectKind.STAR_SPARKS,
        particleGlowColor = 0xFFD4AF63L,
        particleCount = 20,
        customSoundPackId = CustomSoundPackId.RETRO_TYPEWRITER,
        soundProfileScale = 1.3f,
    )

    /** 8) OLED 纯黑无边框禅意 */
    val OLED_VOID_KEYLESS = KeyboardThemeSpec(
        id = "oled-void-keyless",
        name = "OLED 纯黑无边框禅意",
        nameEn = "OLED Void Keyless",
        author = "Nimbus Atelier",
        description = "#000000 像素全关纯黑 + 无框纯字候选条 + 隐形无边框纯字符 + 空格键极简木鱼 + 静电容闷响",
        tags = listOf("OLED省电", "无框候选", "无边框", "静电容"),
        isBuiltin = false,
        light = ThemeColorTokens(
            isDark = true,
            keyboardBackground = 0xFF000000L,
            candidateBarBackground = 0xFF000000L,
            keyBackground = 0xFF000000L,
            keyBackgroundSpecial = 0xFF0A0A0CL,
            keyBackgroundPressed = 0xFF18181BL,
            keyReturnAction = 0xFF10B981L,
            keyReturnGlyph = 0xFF021F15L,
            keyBorder = 0xFF1F2026L,
            keyShadow = 0xFF000000L,
            keyPreviewBackground = 0xFF18181BL,
            keyText = 0xFFE4E4E7L,
            hintLatinColor = 0xFF71717AL,
            candidateBackground = 0xFF09090BL,
            divider = 0xFF1C1C21L,
            candidateHighlight = 0xFF10B981L,
            popupBackground = 0xFF0F0F12L,
            composingText = 0xFF34D399L,
        ),
        keycapShapeKind = KeycapShapeKind.KEYLESS_BORDERLESS,
        cornerRadiusDp = 8f,
        decorStrokeWidthDp = 0f,
        decorRimOffsetDp = 0f,
        keyShadowDp = 0.5f,
        fontKind = ThemeFontKind.MONOSPACE,
        candidateBoxStyle = CandidateBoxStyle.BORDERLESS_TEXT,
        particleKind = ParticleEffectKind.RIPPLE_RING,
        particleGlowColor = 0xFF10B981L,
        particleCount = 24,
        mascotKind = OverhangMascotKind.ZEN_WOODFISH,
        customSoundPackId = CustomSoundPackId.TOPRE_SILENT,
        soundProfileScale = 0.75f,
    )

    /** 9) 宇治抹茶宣纸（日夜双色） */
    val KYOTO_MATCHA = KeyboardThemeSpec(
        id = "kyoto-matcha-ink",
        name = "宇治抹茶宣纸",
        nameEn = "Kyoto Matcha Paper",
        author = "Nimbus Atelier",
        description = "鹅卵石胶囊键帽 + 仅首选胶囊绿框候选 + 叶脉微贴纸 + 水墨涟漪动效 + 日夜自适应",
        tags = listOf("日夜双色", "仅首选有框", "胶囊圆键", "麻将音"),
        isBuiltin = false,
        light = ThemeColorTokens(
            isDark = false,
            keyboardBackground = 0xFFEAECE4L,
            candidateBarBackground = 0xFFDFE4D6L,
            keyBackground = 0xFFF9FAF6L,
            keyBackgroundSpecial = 0xFFDCE3D3L,
            keyBackgroundPressed = 0xFFD7E0CCL,
            keyReturnAction = 0xFF4A6B49L,
            keyReturnGlyph = 0xFFF7F9F5L,
            spaceKeyBackground = 0xFFE2E8D8L,
            spaceKeyGlyph = 0xFF3E563DL,
            keyBorder = 0xFFC7D1BBL,
            panelBackground = 0xFFFFFFFFL,
            keyShadow = 0xFFAAB89CL,
            keyPreviewBackground = 0xFFFCFDFAL,
            keyText = 0xFF233022L,
            hintLatinColor = 0xFF61735FL,
            candidateBackground = 0xFFF3F5EFL,
            divider = 0xFFD7E0CCL,
            candidateHighlight = 0xFF6B8E68L,
            popupBackground = 0xFFF9FAF6L,
            candidateChipBackground = 0xFFD7E0CCL,
            candidateAccent = 0xFF4A6B49L,
        ),
        dark = ThemeColorTokens(
            isDark = true,
            keyboardBackground = 0xFF121813L,
            candidateBarBackground = 0xFF0C110DL,
            keyBackground = 0xFF1E2720L,
            keyBackgroundSpecial = 0xFF263228L,
            keyBackgroundPressed = 0xFF2C3B2FL,
            keyReturnAction = 0xFF86B883L,
            keyReturnGlyph = 0xFF0F1D10L,
            keyBorder = 0xFF334436L,
            panelBackground = 0xFF425946L,
            keyShadow = 0xFF070A08L,
            keyPreviewBackground = 0xFF29362BL,
            keyText = 0xFFE6EFE5L,
            hintLatinColor = 0xFF8FA68EL,
            candidateBackground = 0xFF182019L,
            divider = 0xFF2A382CL,
            candidateHighlight = 0xFF86B883L,
            popupBackground = 0xFF1A231CL,
            candidateChipBackground = 0xFF2A382CL,
            candidateAccent = 0xFF86B883L,
        ),
        keycapShapeKind = KeycapShapeKind.PILL_CAPSULE,
        cornerRadiusDp = 13.5f,
        spaceKeyCornerRadiusDp = 14.5f,
        decorStrokeWidthDp = 1.8f,
        decorCornerSticker = KeycapCornerSticker.LEAF,
        candidateBoxStyle = CandidateBoxStyle.FIRST_ONLY_CHIP,
        candidateCornerRadiusDp = 14f,
        particleKind = ParticleEffectKind.INK_DROP,
        particleGlowColor = 0xFF5D825BL,
        particleCount = 28,
        customSoundPackId = CustomSoundPackId.HIFI_THOCKY,
        soundProfileScale = 1.0f,
    )

    /** 10) 宣纸朱砂无框底线：无框候选配朱砂红底线高亮 */
    val RIME_INK_UNDERLINE = KeyboardThemeSpec(
        id = "rime-ink-underline",
        name = "宣纸朱砂无框底线",
        nameEn = "Vermilion Ink Underline",
        author = "Nimbus Atelier",
        description = "原生 Rime 极简风：无框候选词条配朱砂红底线高亮，衬线体书卷质感",
        tags = listOf("无框候选", "极简", "衬线体", "护眼"),
        isBuiltin = false,
        light = ThemeColorTokens(
            isDark = false,
            keyboardBackground = 0xFFF4F1EAL,
            candidateBarBackground = 0xFFECE7DDL,
            keyBackground = 0xFFFCFBF7L,
            keyBackgroundSpecial = 0xFFEAE4D7L,
            keyBackgroundPressed = 0xFFE6E0D3L,
            keyReturnAction = 0xFFB83B2AL,
            keyReturnGlyph = 0xFFFFFBF7L,
            keyBorder = 0xFFD9D1C3L,
            panelBackground = 0xFFFFFFFFL,
            keyShadow = 0xFFC2B9A7L,
            keyPreviewBackground = 0xFFFFFEFDL,
            keyText = 0xFF26231FL,
            hintLatinColor = 0xFF736C61L,
            candidateBackground = 0xFFF7F4EDL,
            divider = 0xFFEAE4D7L,
            candidateHighlight = 0xFFB83B2AL,
            popupBackground = 0xFFFCFBF7L,
            candidateAccent = 0xFFB83B2AL,
            composingText = 0xFF99281AL,
        ),
        keycapShapeKind = KeycapShapeKind.ROUNDED,
        cornerRadiusDp = 6f,
        decorStrokeWidthDp = 1.1f,
        fontKind = ThemeFontKind.SERIF,
        candidateBoxStyle = CandidateBoxStyle.UNDERLINE_ACCENT,
        customSoundPackId = CustomSoundPackId.TOPRE_SILENT,
        soundProfileScale = 0.9f,
    )

    /** 按 id（忽略大小写与首尾空白）查找内置皮肤，空白或未命中返回 null。 */
    fun findById(id: String?): KeyboardThemeSpec? {
        // isNullOrBlank returns null for null, empty and whitespace-only input before any lookup
        // happens. Its contract also smart-casts id to a non-null String, which lets the next line
        // call trim() without a null check.
        if (id.isNullOrBlank()) return null
        // The input is trimmed, but stored ids are compared as they are, so " Classic_Light "
        // matches "classic_light" while a stored id with padding could never match. The lambda
        // calls trim() once for each theme, which means up to 10 times on a miss. firstOrNull
        // stops at the first match, so list order decides the winner if ids ever collide.
        // ALL_BUILTIN_THEMES is declared after this function. That is fine here because the
        // function only runs after the object is fully initialized. A property initializer placed
        // above ALL_BUILTIN_THEMES that called findById would instead read a null list. For the
        // same reason, ALL_BUILTIN_THEMES has to stay below all ten theme properties.
        return ALL_BUILTIN_THEMES.firstOrNull { it.id.equals(id.trim(), ignoreCase = true) }
    }

    /** 全部 10 套内置皮肤，按展示顺序排列。 */
    val ALL_BUILTIN_THEMES: List<KeyboardThemeSpec> =
        listOf(
            CLASSIC_LIGHT,
            OBSIDIAN_DARK,
            MATERIAL_YOU,
            GMK_9009_RETRO,
            MECHA_CYBER_NEON,
            SAKURA_CAT_PAW,
            BRASS_TYPEWRITER,
            OLED_VOID_KEYLESS,
            KYOTO_MATCHA,
            RIME_INK_UNDERLINE,
        )
}

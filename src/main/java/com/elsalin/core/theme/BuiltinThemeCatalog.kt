/*
 * Defines the keyboard's ten built-in themes as fixed KeyboardThemeSpec values and looks one up by
 * id. Two named ThemeColorTokens sets feed the theme specs, the specs feed ALL_BUILTIN_THEMES, and
 * findById searches that list. Each spec supplies a light or dark token set in colors, and only
 * CLASSIC_LIGHT, MATERIAL_YOU and KYOTO_MATCHA also pass darkColors. Object properties are
 * initialized in declaration order on first access, so every value must be declared after
 * everything it refers to. That is why ALL_BUILTIN_THEMES sits at the end, after all ten themes it
 * lists.
 */
package com.elsalin.core.theme

/** 内置皮肤目录：键盘自带的 10 套皮肤规格。 */
object BuiltinThemeCatalog {

    /**
     * These four ids are const val, so they are compile-time constants that callers can read
     * without initializing the object. They use underscores, while the ids written inline further
     * down use hyphens, such as "gmk-9009-retro". findById only ignores case and surrounding
     * whitespace, so "gmk_9009_retro" finds no theme and returns null. Changing one of these
     * strings changes the id of the theme built from it, and any saved value holding the old id
     * then stops matching. Only the first three themes in the list set isFreeTier = true.
     */
    const val ID_CLASSIC_LIGHT = "classic_light"
    /**
     * OBSIDIAN_DARK takes this id, and its tokens are also the darkColors of CLASSIC_LIGHT. Both
     * themes therefore show the same dark palette but keep different ids. A caller holding
     * "obsidian_dark" gets a spec with no darkColors argument, because its single colors set is
     * already marked isDark = true. A caller holding "classic_light" gets the spec that carries
     * both the light and the dark sets.
     */
    const val ID_OBSIDIAN_DARK = "obsidian_dark"
    const val ID_SYSTEM_AUTO = "system_auto"
    /**
     * MATERIAL_YOU is built with this id. Its colors and darkColors are fixed ARGB literals, and
     * it sets only cornerRadiusDp = 11f and funcCornerRadiusDp = 13f beyond the colors. The
     * description text speaks of colors taken from the wallpaper. Any such extraction is not done
     * here, because these two token sets are constant values like those of every other theme in
     * the object.
     */
    const val ID_MATERIAL_YOU = "material_you"

    /**
     * Kept as a named value because CLASSIC_LIGHT passes it as its colors. Every color is an
     * ARGB literal written as 0xAARRGGBB, and the leading FF makes it fully opaque. The values are
     * Longs because a literal such as 0xFFF0F1F4 is larger than Int.MAX_VALUE. This property must
     * stay above CLASSIC_LIGHT, because object properties are initialized from top to bottom. If
     * it were moved below, CLASSIC_LIGHT would be built while this value is still null.
     */
    val CLASSIC_LIGHT_TOKENS = ThemeColorTokens(
        isDark = false,
        keyboardCanvas = 0xFFF0F1F4L,
        capsuleTrackBg = 0xFFE9EBF0L,
        keyCapBg = 0xFFFFFFFFL,
        keyCapSecondaryBg = 0xFFE3E5ECL,
        keyCapPressedBg = 0xFFE3E5ECL,
        accentKeyBg = 0xFF18181BL,
        accentKeyText = 0xFFFFFFFFL,
        pulseHaloColor = 0xFF18181BL,
        keyBorder = 0xFFDFDFE6L,
        keyTopHighlight = 0xFFFFFFFFL,
        keyShadow = 0xFFC6C8D2L,
        keyPopupBg = 0xFFFFFFFFL,
        keyTextPrimary = 0xFF18181BL,
        keyTextMuted = 0xFF6E6E75L,
        candidateChipBg = 0xFFFFFFFFL,
        candidateChipBorder = 0xFFEAEBEFL,
        capsuleSelectedBg = 0xFFDADAE2L,
        cardElevatedBg = 0xFFFFFFFFL,
    )

    /**
     * This one set of tokens is used in two places. It is the dark branch of CLASSIC_LIGHT and the
     * colors slot of OBSIDIAN_DARK, so editing a color here changes both themes. OBSIDIAN_DARK
     * gives no darkColors argument of its own. Several other themes also put isDark = true tokens in the
     * colors slot, so a theme's darkness comes from the tokens' isDark flag, not from which slot
     * they fill. Like CLASSIC_LIGHT_TOKENS, this must be declared before any theme that refers to
     * it, or that theme would receive null during object initialization.
     */
    val OBSIDIAN_DARK_TOKENS = ThemeColorTokens(
        isDark = true,
        keyboardCanvas = 0xFF141519L,
        capsuleTrackBg = 0xFF101115L,
        keyCapBg = 0xFF262830L,
        keyCapSecondaryBg = 0xFF31333EL,
        keyCapPressedBg = 0xFF343742L,
        accentKeyBg = 0xFFF4F4F6L,
        accentKeyText = 0xFF141519L,
        pulseHaloColor = 0xFFF4F4F6L,
        keyBorder = 0xFF383A46L,
        keyTopHighlight = 0xFF424554L,
        keyShadow = 0xFF090A0DL,
        keyPopupBg = 0xFF343744L,
        keyTextPrimary = 0xFFF4F4F6L,
        keyTextMuted = 0xFF9A9AA2L,
        candidateChipBg = 0xFF202127L,
        candidateChipBorder = 0xFF32343EL,
        capsuleSelectedBg = 0xFF3A3C46L,
        cardElevatedBg = 0xFF1E1F25L,
    )

    /** 1) 经典浅色，深色分支使用曜石深色配色 */
    val CLASSIC_LIGHT = KeyboardThemeSpec(
        id = ID_CLASSIC_LIGHT,
        name = "经典浅色",
        nameEn = "Classic Light",
        description = "TypeFree 经典素雅单色，清晰利落",
        tags = listOf("免费", "极简", "浅色"),
        isFreeTier = true,
        colors = CLASSIC_LIGHT_TOKENS,
        darkColors = OBSIDIAN_DARK_TOKENS,
    )

    /** 2) 曜石深色 */
    val OBSIDIAN_DARK = KeyboardThemeSpec(
        id = ID_OBSIDIAN_DARK,
        name = "曜石深色",
        nameEn = "Obsidian Dark",
        description = "低眩光深空灰阶，夜间护眼",
        tags = listOf("免费", "护眼", "深色"),
        isFreeTier = true,
        colors = OBSIDIAN_DARK_TOKENS,
    )

    /** 3) 系统壁纸动态取色 */
    val MATERIAL_YOU = KeyboardThemeSpec(
        id = ID_MATERIAL_YOU,
        name = "系统壁纸动态取色",
        nameEn = "Material You Dynamic",
        description = "Android 12+ 自动提取桌面壁纸莫奈色盘（浅/深自适应）",
        tags = listOf("免费", "原生", "动态取色"),
        isFreeTier = true,
        colors = ThemeColorTokens(
            isDark = false,
            keyboardCanvas = 0xFFECEEF4L,
            capsuleTrackBg = 0xFFE4E7F0L,
            keyCapBg = 0xFFFAFBFEL,
            keyCapSecondaryBg = 0xFFDDE3EFL,
            keyCapPressedBg = 0xFFD9E2F2L,
            accentKeyBg = 0xFF2B5EA7L,
            accentKeyText = 0xFFFFFFFFL,
            pulseHaloColor = 0xFF2B5EA7L,
            keyBorder = 0xFFCFD6E4L,
            keyShadow = 0xFFB8C1D4L,
            keyPopupBg = 0xFFFFFFFFL,
            keyTextPrimary = 0xFF191C20L,
            keyTextMuted = 0xFF565E6CL,
            candidateChipBg = 0xFFF5F7FCL,
            candidateChipBorder = 0xFFD9E2F2L,
            capsuleSelectedBg = 0xFFC5D3ECL,
            cardElevatedBg = 0xFFFFFFFFL,
        ),
        darkColors = ThemeColorTokens(
            isDark = true,
            keyboardCanvas = 0xFF13161CL,
            capsuleTrackBg = 0xFF0E1116L,
            keyCapBg = 0xFF232833L,
            keyCapSecondaryBg = 0xFF2C3342L,
            keyCapPressedBg = 0xFF333B4CL,
            accentKeyBg = 0xFF9EC5FFL,
            accentKeyText = 0xFF0A2547L,
            pulseHaloColor = 0xFF9EC5FFL,
            keyBorder = 0xFF363F52L,
            keyTopHighlight = 0xFF455068L,
            keyShadow = 0xFF090B0FL,
            keyPopupBg = 0xFF2F3747L,
            keyTextPrimary = 0xFFE3E7F0L,
            keyTextMuted = 0xFF939CAEL,
            candidateChipBg = 0xFF1B2029L,
            candidateChipBorder = 0xFF2E3646L,
            capsuleSelectedBg = 0xFF2E3D56L,
            cardElevatedBg = 0xFF1C212BL,
        ),
        cornerRadiusDp = 11f,
        funcCornerRadiusDp = 13f,
    )

    /** 4) GMK 9009 复古客制化 */
    val GMK_9009_RETRO = KeyboardThemeSpec(
        id = "gmk-9009-retro",
        name = "GMK 9009 复古客制化",
        nameEn = "GMK 9009 Custom",
        author = "Nimbus Atelier",
        description = "致敬桌面客制化经典 PBT 暖白配灰绿空格与珊瑚红回车，绑定麻将音轴体",
        tags = listOf("客制化", "麻将音", "复古键帽"),
        isFreeTier = false,
        colors = ThemeColorTokens(
            isDark = false,
            keyboardCanvas = 0xFFD8D4C8L,
            capsuleTrackBg = 0xFFCBC6B8L,
            keyCapBg = 0xFFECE9DFL,
            keyCapSecondaryBg = 0xFFC6C1B4L,
            keyCapPressedBg = 0xFFD5D0C3L,
            accentKeyBg = 0xFFD68C82L,
            accentKeyText = 0xFF23221FL,
            pulseHaloColor = 0xFFD68C82L,
            spaceBarBg = 0xFF8C9E8EL,
            spaceBarText = 0xFF1F2620L,
            keyBorder = 0xFFBDB7A8L,
            keyTopHighlight = 0xFFF8F6F0L,
            keyShadow = 0xFF969183L,
            keyPopupBg = 0xFFF5F3ECL,
            keyTextPrimary = 0xFF2B2A27L,
            keyTextMuted = 0xFF6B675EL,
            candidateChipBg = 0xFFE4E0D5L,
            candidateChipBorder = 0xFFC6C1B4L,
            capsuleSelectedBg = 0xFF8C9E8EL,
            cardElevatedBg = 0xFFF3F0E6L,
        ),
        shapeKind = KeycapShapeKind.ROUNDED,
        cornerRadiusDp = 5.5f,
        funcCornerRadiusDp = 6f,
        borderWidthDp = 2.4f,
        bottomRimDp = 1.8f,
        soundPackId = CustomSoundPackId.HIFI_THOCKY,
    )

    /** 5) 夜之城机甲斜切 */
    val MECHA_CYBER_NEON = KeyboardThemeSpec(
        id = "mecha-cyber-edgerunner",
        name = "夜之城机甲斜切",
        nameEn = "Cyber Mecha Chamfer",
        author = "Nimbus Atelier",
        description = "八角斜切装甲键帽 + 赛博电光黄跳色 + 星尘火花粒子 + 空格键连击脉冲表 + 段落青轴",
        tags = listOf("异形切角", "粒子特效", "青轴", "挂件"),
        isFreeTier = false,
        colors = ThemeColorTokens(
            isDark = true,
            keyboardCanvas = 0xFF0B0E17L,
            capsuleTrackBg = 0xFF121828L,
            keyCapBg = 0xFF171F30L,
            keyCapSecondaryBg = 0xFF1E2940L,
            keyCapPressedBg = 0xFF23324DL,
            accentKeyBg = 0xFFFCEE0AL,
            accentKeyText = 0xFF0B0E17L,
            pulseHaloColor = 0xFFFCEE0AL,
            spaceBarBg = 0xFF132C38L,
            spaceBarText = 0xFF00F0FFL,
            keyBorder = 0xFF00F0FFL,
            keyTopHighlight = 0xFF38BDF8L,
            keyShadow = 0xFF05070CL,
            keyPopupBg = 0xFF1E293BL,
            keyTextPrimary = 0xFFE2F1FFL,
            keyTextMuted = 0xFF5CE1E6L,
            capsuleSelectedBg = 0xFF00F0FFL,
            cardElevatedBg = 0xFF151D2EL,
            candidateChipBorder = 0xFF00F0FFL,
            candidateChipBg = 0xFF1E3A5FL,
            candidateHighlightBorder = 0xFFFCEE0AL,
        ),
        shapeKind = KeycapShapeKind.CHAMFERED_MECHA,
        cornerRadiusDp = 5f,
        borderWidthDp = 2f,
        pressDepthDp = 0.95f,
        bottomRimDp = 1.6f,
        cornerSticker = KeycapCornerSticker.MECHA_CROSSHAIR,
        fontKind = ThemeFontKind.MONOSPACE,
        candidateStyle = CandidateBoxStyle.CHIP_ALL,
        candidateCornerDp = 4f,
        candidateBorderWidthDp = 1.15f,
        particleEffect = ParticleEffectKind.STAR_SPARKS,
        particleColor = 0xFF00F0FFL,
        maxParticles = 44,
        overhangMascot = OverhangMascotKind.CYBER_COMBO,
        soundPackId = CustomSoundPackId.CHERRY_BLUE,
    )

    /** 6) 樱粉猫耳肉垫 */
    val SAKURA_CAT_PAW = KeyboardThemeSpec(
        id = "sakura-cat-paw",
        name = "樱粉猫耳肉垫",
        nameEn = "Sakura Cat Paw",
        author = "Nimbus Atelier",
        description = "异形猫耳弧线键帽 + 肉垫小贴纸 + 落樱飘舞粒子 + 空格键敲键像素猫 + 水滴音",
        tags = listOf("异形猫耳", "像素猫挂件", "落樱粒子", "水滴音"),
        isFreeTier = false,
        colors = ThemeColorTokens(
            isDark = false,
            keyboardCanvas = 0xFFFFF0F5L,
            capsuleTrackBg = 0xFFFFE4EEL,
            keyCapBg = 0xFFFFFFFFL,
            keyCapSecondaryBg = 0xFFFFDCE8L,
            keyCapPressedBg = 0xFFFFD6E5L,
            accentKeyBg = 0xFFEC5A8CL,
            accentKeyText = 0xFFFFFFFFL,
            pulseHaloColor = 0xFFEC5A8CL,
            spaceBarBg = 0xFFFFCADCL,
            spaceBarText = 0xFF7A2846L,
            keyBorder = 0xFFF7B7CDL,
            keyTopHighlight = 0xFFFFFFFFL,
            keyShadow = 0xFFE89AB6L,
            keyPopupBg = 0xFFFFFAFDL,
            keyTextPrimary = 0xFF5C2238L,
            keyTextMuted = 0xFFA65673L,
            candidateChipBg = 0xFFFFF7FAL,
            candidateChipBorder = 0xFFFFD6E5L,
            capsuleSelectedBg = 0xFFF48FB1L,
            cardElevatedBg = 0xFFFFFFFFL,
        ),
        shapeKind = KeycapShapeKind.CAT_EAR,
        cornerRadiusDp = 10f,
        borderWidthDp = 2.2f,
        bottomRimDp = 1.6f,
        cornerSticker = KeycapCornerSticker.PAW,
        fontKind = ThemeFontKind.ROUNDED,
        particleEffect = ParticleEffectKind.SAKURA_PETALS,
        particleColor = 0xFFF472B6L,
        maxParticles = 36,
        overhangMascot = OverhangMascotKind.PIXEL_CAT,
        soundPackId = CustomSoundPackId.WATER_DROP,
    )

    /** 7) 胡桃木黄铜打字机 */
    val BRASS_TYPEWRITER = KeyboardThemeSpec(
        id = "brass-steampunk-typewriter",
        name = "胡桃木黄铜打字机",
        nameEn = "Walnut Brass Typewriter",
        author = "Nimbus Atelier",
        description = "复古圆形双铜圈键帽 + 衬线字体 + 机械撞针与回车清脆铜铃音",
        tags = listOf("圆形键帽", "打字机铃声", "衬线体"),
        isFreeTier = false,
        colors = ThemeColorTokens(
            isDark = true,
            keyboardCanvas = 0xFF1F1916L,
            capsuleTrackBg = 0xFF15110FL,
            keyCapBg = 0xFF2E2520L,
            keyCapSecondaryBg = 0xFF3A2E27L,
            keyCapPressedBg = 0xFF42352DL,
            accentKeyBg = 0xFFC59B4EL,
            accentKeyText = 0xFF1A1410L,
            pulseHaloColor = 0xFFC59B4EL,
            keyBorder = 0xFFD4AF63L,
            keyTopHighlight = 0xFFEAD196L,
            keyShadow = 0xFF0E0B09L,
            keyPopupBg = 0xFF3B2F28L,
            keyTextPrimary = 0xFFF5ECDCL,
            keyTextMuted = 0xFFC4B193L,
            candidateChipBg = 0xFF271F1BL,
            candidateChipBorder = 0xFF45372EL,
            capsuleSelectedBg = 0xFFC59B4EL,
            cardElevatedBg = 0xFF29211CL,
        ),
        shapeKind = KeycapShapeKind.RETRO_ROUND,
        cornerRadiusDp = 20f,
        borderWidthDp = 2.6f,
        pressDepthDp = 1.25f,
        bottomRimDp = 2f,
        fontKind = ThemeFontKind.SERIF,
        particleEffect = ParticleEffectKind.STAR_SPARKS,
        particleColor = 0xFFD4AF63L,
        maxParticles = 20,
        soundPackId = CustomSoundPackId.RETRO_TYPEWRITER,
    )

    /** 8) OLED 纯黑无边框禅意 */
    val OLED_VOID_KEYLESS = KeyboardThemeSpec(
        id = "oled-void-keyless",
        name = "OLED 纯黑无边框禅意",
        nameEn = "OLED Void Keyless",
        author = "Nimbus Atelier",
        description = "#000000 像素全关纯黑 + 无框纯字候选条 + 隐形无边框纯字符 + 空格键极简木鱼 + 静电容闷响",
        tags = listOf("OLED省电", "无框候选", "无边框", "静电容"),
        isFreeTier = false,
        colors = ThemeColorTokens(
            isDark = true,
            keyboardCanvas = 0xFF000000L,
            capsuleTrackBg = 0xFF000000L,
            keyCapBg = 0xFF000000L,
            keyCapSecondaryBg = 0xFF0A0A0CL,
            keyCapPressedBg = 0xFF18181BL,
            accentKeyBg = 0xFF10B981L,
            accentKeyText = 0xFF021F15L,
            pulseHaloColor = 0xFF10B981L,
            keyBorder = 0xFF1F2026L,
            keyShadow = 0xFF000000L,
            keyPopupBg = 0xFF18181BL,
            keyTextPrimary = 0xFFE4E4E7L,
            keyTextMuted = 0xFF71717AL,
            candidateChipBg = 0xFF09090BL,
            candidateChipBorder = 0xFF1C1C21L,
            capsuleSelectedBg = 0xFF10B981L,
            cardElevatedBg = 0xFF0F0F12L,
            candidateHighlightText = 0xFF34D399L,
        ),
        shapeKind = KeycapShapeKind.KEYLESS_BORDERLESS,
        cornerRadiusDp = 8f,
        borderWidthDp = 0f,
        pressDepthDp = 0f,
        bottomRimDp = 0.5f,
        fontKind = ThemeFontKind.MONOSPACE,
        candidateStyle = CandidateBoxStyle.BORDERLESS_TEXT,
        particleEffect = ParticleEffectKind.RIPPLE_RING,
        particleColor = 0xFF10B981L,
        maxParticles = 24,
        overhangMascot = OverhangMascotKind.ZEN_WOODFISH,
        soundPackId = CustomSoundPackId.TOPRE_SILENT,
    )

    /** 9) 宇治抹茶宣纸（日夜双色） */
    val KYOTO_MATCHA = KeyboardThemeSpec(
        id = "kyoto-matcha-ink",
        name = "宇治抹茶宣纸",
        nameEn = "Kyoto Matcha Paper",
        author = "Nimbus Atelier",
        description = "鹅卵石胶囊键帽 + 仅首选胶囊绿框候选 + 叶脉微贴纸 + 水墨涟漪动效 + 日夜自适应",
        tags = listOf("日夜双色", "仅首选有框", "胶囊圆键", "麻将音"),
        isFreeTier = false,
        colors = ThemeColorTokens(
            isDark = false,
            keyboardCanvas = 0xFFEAECE4L,
            capsuleTrackBg = 0xFFDFE4D6L,
            keyCapBg = 0xFFF9FAF6L,
            keyCapSecondaryBg = 0xFFDCE3D3L,
            keyCapPressedBg = 0xFFD7E0CCL,
            accentKeyBg = 0xFF4A6B49L,
            accentKeyText = 0xFFF7F9F5L,
            pulseHaloColor = 0xFF4A6B49L,
            spaceBarBg = 0xFFE2E8D8L,
            spaceBarText = 0xFF3E563DL,
            keyBorder = 0xFFC7D1BBL,
            keyTopHighlight = 0xFFFFFFFFL,
            keyShadow = 0xFFAAB89CL,
            keyPopupBg = 0xFFFCFDFAL,
            keyTextPrimary = 0xFF233022L,
            keyTextMuted = 0xFF61735FL,
            candidateChipBorder = 0xFFD7E0CCL,
            capsuleSelectedBg = 0xFF6B8E68L,
            cardElevatedBg = 0xFFF9FAF6L,
            candidateChipBg = 0xFFD7E0CCL,
            candidateHighlightBorder = 0xFF4A6B49L,
        ),
        darkColors = ThemeColorTokens(
            isDark = true,
            keyboardCanvas = 0xFF121813L,
            capsuleTrackBg = 0xFF0C110DL,
            keyCapBg = 0xFF1E2720L,
            keyCapSecondaryBg = 0xFF263228L,
            keyCapPressedBg = 0xFF2C3B2FL,
            accentKeyBg = 0xFF86B883L,
            accentKeyText = 0xFF0F1D10L,
            pulseHaloColor = 0xFF86B883L,
            keyBorder = 0xFF334436L,
            keyTopHighlight = 0xFF425946L,
            keyShadow = 0xFF070A08L,
            keyPopupBg = 0xFF29362BL,
            keyTextPrimary = 0xFFE6EFE5L,
            keyTextMuted = 0xFF8FA68EL,
            candidateChipBorder = 0xFF2A382CL,
            capsuleSelectedBg = 0xFF86B883L,
            cardElevatedBg = 0xFF1A231CL,
            candidateChipBg = 0xFF2A382CL,
            candidateHighlightBorder = 0xFF86B883L,
        ),
        shapeKind = KeycapShapeKind.PILL_CAPSULE,
        cornerRadiusDp = 13.5f,
        funcCornerRadiusDp = 14.5f,
        borderWidthDp = 1.8f,
        cornerSticker = KeycapCornerSticker.LEAF,
        candidateStyle = CandidateBoxStyle.FIRST_ONLY_CHIP,
        candidateCornerDp = 14f,
        particleEffect = ParticleEffectKind.INK_DROP,
        particleColor = 0xFF5D825BL,
        maxParticles = 28,
        soundPackId = CustomSoundPackId.HIFI_THOCKY,
    )

    /** 10) 宣纸朱砂无框底线：无框候选配朱砂红底线高亮 */
    val RIME_INK_UNDERLINE = KeyboardThemeSpec(
        id = "rime-ink-underline",
        name = "宣纸朱砂无框底线",
        nameEn = "Vermilion Ink Underline",
        author = "Nimbus Atelier",
        description = "原生 Rime 极简风：无框候选词条配朱砂红底线高亮，衬线体书卷质感",
        tags = listOf("无框候选", "极简", "衬线体", "护眼"),
        isFreeTier = false,
        colors = ThemeColorTokens(
            isDark = false,
            keyboardCanvas = 0xFFF4F1EAL,
            capsuleTrackBg = 0xFFECE7DDL,
            keyCapBg = 0xFFFCFBF7L,
            keyCapSecondaryBg = 0xFFEAE4D7L,
            keyCapPressedBg = 0xFFE6E0D3L,
            accentKeyBg = 0xFFB83B2AL,
            accentKeyText = 0xFFFFFBF7L,
            pulseHaloColor = 0xFFB83B2AL,
            keyBorder = 0xFFD9D1C3L,
            keyTopHighlight = 0xFFFFFFFFL,
            keyShadow = 0xFFC2B9A7L,
            keyPopupBg = 0xFFFFFEFDL,
            keyTextPrimary = 0xFF26231FL,
            keyTextMuted = 0xFF736C61L,
            candidateChipBg = 0xFFF7F4EDL,
            candidateChipBorder = 0xFFEAE4D7L,
            capsuleSelectedBg = 0xFFB83B2AL,
            cardElevatedBg = 0xFFFCFBF7L,
            candidateHighlightBorder = 0xFFB83B2AL,
            candidateHighlightText = 0xFF99281AL,
        ),
        shapeKind = KeycapShapeKind.ROUNDED,
        cornerRadiusDp = 6f,
        borderWidthDp = 1.1f,
        fontKind = ThemeFontKind.SERIF,
        candidateStyle = CandidateBoxStyle.UNDERLINE_ACCENT,
        soundPackId = CustomSoundPackId.TOPRE_SILENT,
    )

    /** 按 id（忽略大小写与首尾空白）查找内置皮肤，空白或未命中返回 null。 */
    fun findById(id: String?): KeyboardThemeSpec? {
        // isNullOrBlank treats null, "" and whitespace-only input such as "   " alike, and each
        // returns null before any theme is compared. Kotlin's contract on isNullOrBlank also
        // smart-casts id to a non-null String past this line. That cast is what lets the next line
        // call id.trim() without a safe-call operator. Removing this guard would make null fail to
        // compile there, and a blank id would then scan all ten themes for nothing.
        if (id.isNullOrBlank()) return null
        // The lookup trims the argument but not the stored ids, and none of the stored ids has
        // surrounding whitespace. For example, " Classic_Light " trims to "Classic_Light", which
        // equals "classic_light" when case is ignored, so CLASSIC_LIGHT is returned. The input
        // "kyoto-matcha" is not an exact match for "kyoto-matcha-ink", because only whole ids are
        // compared, so it returns null. firstOrNull walks the list in display order and stops at
        // the first match. The ten shown ids are all distinct, so at most one theme can match
        // today. Adding a duplicate id would hide the later theme from this lookup. The argument
        // is trimmed again for each theme compared, which is at most ten calls.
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

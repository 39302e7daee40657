/*
 * Builds the Compose theming for both app screens and keyboard surfaces, then exposes it as a
 * Material color scheme plus composition locals for the keyboard palette, a shared particle bus
 * and the resolved UI language. TypeFreeImeTheme resolves which keyboard theme the user may render
 * from their settings and hands it to TypeFreeTheme. TypeFreeTheme settles dark or light mode
 * first, then chooses the color scheme: a wallpaper-driven dynamic scheme for the "material_you"
 * theme on API 31 and above, otherwise one of the two fixed schemes. It then picks the keyboard
 * palette, in this order: one derived from the dynamic scheme, one converted from a
 * KeyboardThemeSpec by toKeyboardPalette, or a built-in light or dark default. toKeyboardPalette
 * treats 0L tokens as unset, substitutes fallbacks for them, and scales translucency by the spec's
 * keyCapAlpha.
 */
package com.elsalin.ime.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import com.elsalin.core.theme.CandidateBoxStyle
import com.elsalin.core.theme.KeyboardThemeSpec
import com.elsalin.core.theme.ThemeContrastAuditor
import com.elsalin.core.theme.ThemeFontKind
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.ThemePreference
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.theme.ThemeRuntimeResolver
import java.util.Locale

// --- TypeFree Brand Colors ---
val TypeFreeBgDark = Color(0xFF0E0F12)
val TypeFreeSurfaceDark = Color(0xFF17181D)
val TypeFreeCardDark = Color(0xFF22232A)
val TypeFreeBorderDark = Color(0xFF2E303A)

val TypeFreeCharcoal = Color(0xFF18181B)
val TypeFreeCharcoalSoft = Color(0xFF27272A)
val TypeFreeWarmCanvas = Color(0xFFF2F2F4)

val TypeFreeAppBgLight = Color(0xFFF6F6F8)

/**
 * This has the same value as TypeFreeCharcoal rather than a color of its own, so changing the
 * charcoal value also changes every use of this constant.
 */
val TypeFreeIndigo = TypeFreeCharcoal
val TypeFreeIndigoLight = Color(0xFFF4F4F6)
val TypeFreeEmerald = Color(0xFF10B981)
val TypeFreeEmeraldLight = Color(0xFF34D399)
val TypeFreeAmber = Color(0xFFF59E0B)
val TypeFreeRose = Color(0xFFE11D48)
/** Deeper emerald for accent text on light surfaces. */
val TypeFreeEmeraldDeep = Color(0xFF047857)

/** Brass tint for share poster icons. */
val PosterBrass = Color(0xFFB5A642)

/** Emerald-to-amber hairline used as the border of accent glass cards. */
fun typeFreeAccentBorder(): Brush = Brush.linearGradient(
    listOf(TypeFreeEmerald.copy(alpha = 0.55f), TypeFreeAmber.copy(alpha = 0.35f)),
)

/**
 * A static local: providing a different palette recomposes the whole subtree below the provider
 * rather than tracking individual readers, which is acceptable because the palette changes only
 * when the theme or the mode changes.
 */
val LocalTypeFreeKeyboardPalette = staticCompositionLocalOf {
    // Fallback when no [TypeFreeTheme] provides a palette.
    LightKeyboardPalette
}

/** Keystroke particle bus shared by the keyboard renderers; [TypeFreeTheme] provides one. */
val LocalThemeVisualEffectBus = staticCompositionLocalOf { ThemeVisualEffectBus() }

/** Maps the theme font kind onto a Compose font family. */
fun ThemeFontKind.toComposeFontFamily(): FontFamily = when (this) {
    ThemeFontKind.DEFAULT -> FontFamily.Default
    ThemeFontKind.MONOSPACE -> FontFamily.Monospace
    ThemeFontKind.SERIF -> FontFamily.Serif
    // ROUNDED has no dedicated family here and is rendered as the platform sans serif.
    ThemeFontKind.ROUNDED -> FontFamily.SansSerif
}

/** Converts an ARGB token value into a Compose [Color]. */
private fun Long.toComposeColor(): Color = Color(
    red = (this ushr 16 and 0xFFL).toInt(),
    green = (this ushr 8 and 0xFFL).toInt(),
    blue = (this and 0xFFL).toInt(),
    alpha = (this ushr 24 and 0xFFL).toInt(),
)

/** Apply a [KeyboardThemeSpec] on top of the base palette. */
fun KeyboardThemeSpec.toKeyboardPalette(preferDark: Boolean): TypeFreeKeyboardPalette {
    // The resolved token set for the requested mode; every Long token below is unpacked as
    // AARRGGBB, so 0x80FF0000 gives alpha 128 and red 255.
    val t = resolveTokens(preferDark)
    // Multiplies the existing alpha rather than replacing it, so a token that is already
    // translucent keeps its relative opacity: alpha 0.8 scaled by 0.5 gives 0.4.
    fun Color.withAlphaScaled(s: Float): Color = copy(alpha = this.alpha * s)

    val accentSolid = t.accentKeyBg.toComposeColor()
    // Throughout this function 0L means "token not set", so an unset particle color falls back to
    // the accent key background.
    val pulseColor = if (particleColor != 0L) particleColor.toComposeColor() else accentSolid

    // Clamping here keeps every later scale factor inside the valid 0..1 alpha range.
    val alpha = keyCapAlpha.coerceIn(0f, 1f)

    var keyCapBg = t.keyCapBg.toComposeColor()
    val pressedBg = t.keyCapPressedBg.toComposeColor()
    val secondaryBg = t.keyCapSecondaryBg.toComposeColor()
    var keyBorder = t.keyBorder.toComposeColor()
    var keyShadow = t.keyShadow.toComposeColor()
    val textPrimary = t.keyTextPrimary.toComposeColor()
    val textMuted = t.keyTextMuted.toComposeColor()

    // Without an explicit secondary text token, secondary keys reuse the primary text color, and
    // muted candidate text then uses the plain muted token instead of a 0.72-alpha tint.
    val secText = if (t.keyCapSecondaryText != 0L) t.keyCapSecondaryText.toComposeColor() else textPrimary
    val mutedCand = if (t.keyCapSecondaryText != 0L) secText.copy(alpha = 0.72f) else textMuted
    val patternFg = if (backdropPatternColor != 0L) backdropPatternColor.toComposeColor() else accentSolid

    // Fold the underlying keyCapAlpha into every accent bg so per-key accents respect the theme
    // opacity token just like ordinary keys.
    val accents = if (keyAccents.isEmpty()) emptyMap() else keyAccents.mapValues { (_, spec) ->
        var bg = spec.bg.toComposeColor()
        // The 0.999 threshold skips the copy when the theme is effectively opaque; the same test
        // guards every alpha adjustment below.
        if (alpha < 0.999f) bg = bg.withAlphaScaled(alpha)
        // Foreground is chosen in three steps: an explicit fg wins; otherwise primary text is kept
        // if its contrast against the unscaled accent bg is at least 3.4; otherwise near-black ink
        // is used when the bg luminance exceeds 0.36 and near-white ink when it does not.
        val fg = if (spec.fg != 0L) spec.fg.toComposeColor()
        else if (ThemeContrastAuditor.contrastRatio(t.keyTextPrimary, spec.bg) >= 3.4) textPrimary
        else if (ThemeContrastAuditor.relativeLuminance(spec.bg) > 0.36) Color(0xFF141519) else Color(0xFFFAF9F6)
        bg to fg
    }

    // Per-key accents were computed from alpha directly, so scaling the base key color here does
    // not affect them.
    if (alpha < 0.999f) keyCapBg = keyCapBg.withAlphaScaled(alpha)
    val keyCapSecondaryBg = if (alpha < 0.999f) {
        // Secondary keys stay slightly more opaque than letter keys at low opacity: alpha 0.2
        // gives 0.2*0.92+0.04 = 0.224, and alpha 0 still leaves 0.04.
        secondaryBg.withAlphaScaled((alpha * 0.92f + 0.04f).coerceIn(0f, 1f))
    } else {
        secondaryBg
    }
    val keyCapPressedBg = if (alpha < 0.999f) {
        // Pressed keys keep at least 35% of their alpha so that press feedback stays visible:
        // alpha 0 gives 0.35, and alpha 0.5 gives 0.675.
        pressedBg.withAlphaScaled((0.65f * alpha + 0.35f).coerceIn(0.22f, 1f))
    } else {
        pressedBg
    }
    // Borders fade only on very transparent themes: alpha 0.2 scales the border by 0.48, while
    // alpha 0.35 and above leaves it untouched.
    if (alpha < 0.35f) keyBorder = keyBorder.withAlphaScaled((2.4f * alpha).coerceIn(0f, 1f))
    // Shadows fade below 0.55: alpha 0.3 scales the shadow by 0.54.
    if (alpha < 0.55f) keyShadow = keyShadow.withAlphaScaled((1.8f * alpha).coerceIn(0f, 1f))

    // An unset space bar color becomes Color.Unspecified, leaving the choice of color to the
    // renderer; when it is set, alpha 0.5 scales it by 0.54.
    val spaceBarBg = if (t.spaceBarBg != 0L) {
        val bg = t.spaceBarBg.toComposeColor()
        if (alpha < 0.999f) bg.withAlphaScaled((0.92f * alpha + 0.08f).coerceIn(0f, 1f)) else bg
    } else {
        Color.Unspecified
    }
    // The fallback is the keyCapBg that was already scaled above, so it is not scaled a second
    // time; only an explicit chip color is scaled here.
    val candidateChipBg = if (t.candidateChipBg != 0L) {
        val bg = t.candidateChipBg.toComposeColor()
        if (alpha < 0.999f) bg.withAlphaScaled(alpha) else bg
    } else {
        keyCapBg
    }
    // The fallback is the possibly faded keyBorder, so chip borders fade together with key
    // borders.
    val candidateBorderColor =
        if (t.candidateChipBorder != 0L) t.candidateChipBorder.toComposeColor() else keyBorder
    // The highlight background falls back to the capsule selection color and is never
    // alpha-scaled, so the selected candidate stays solid on translucent themes.
    val candidateHighlightBg =
        (if (t.candidateHighlightBg != 0L) t.candidateHighlightBg else t.capsuleSelectedBg).toComposeColor()
    val candidateHighlightBorder = if (t.candidateHighlightBorder != 0L) {
        t.candidateHighlightBorder.toComposeColor()
    } else {
        textPrimary.copy(alpha = 0.32f)
    }
    val candidateText = if (t.candidateText != 0L) t.candidateText.toComposeColor() else textPrimary
    // Text-only candidate styles use the accent color when it reads well on the canvas.
    val candidateTextHighlight = if ((candidateStyle == CandidateBoxStyle.BORDERLESS_TEXT ||
            candidateStyle == CandidateBoxStyle.UNDERLINE_ACCENT) &&
        ThemeContrastAuditor.contrastRatio(t.accentKeyBg, t.keyboardCanvas) >= 2.6
    ) {
        accentSolid
    } else {
        textPrimary
    }
    // An explicit highlight text token overrides the accent or primary choice made just above.
    val textSelected =
        if (t.candidateHighlightText != 0L) t.candidateHighlightText.toComposeColor() else candidateTextHighlight
    // The top highlight is dropped below alpha 0.35, where it would outline an almost invisible
    // key.
    val keyTopHighlight = if (t.keyTopHighlight != 0L && alpha >= 0.35f) {
        t.keyTopHighlight.toComposeColor()
    } else {
        Color.Unspecified
    }

    // Fields not passed keep their palette defaults. The bottom rim is zeroed when alpha is below
    // 0.2, and the particle color passed is the accent fallback, not the raw token.
    return TypeFreeKeyboardPalette(
        isDark = t.isDark,
        keyboardCanvas = t.keyboardCanvas.toComposeColor(),
        keyCapBg = keyCapBg,
        keyCapSecondaryBg = keyCapSecondaryBg,
        keyBorder = keyBorder,
        keyShadow = keyShadow,
        keyPopupBg = t.keyPopupBg.toComposeColor(),
        keyTextPrimary = textPrimary,
        keyTextMuted = textMuted,
        capsuleTrackBg = t.capsuleTrackBg.toComposeColor(),
        capsuleSelectedBg = t.capsuleSelectedBg.toComposeColor(),
        primaryMicBrush = Brush.verticalGradient(
            listOf(accentSolid, accentSolid.copy(alpha = 0.88f))
        ),
        primaryMicSolid = accentSolid,
        onPrimaryMic = t.accentKeyText.toComposeColor(),
        pulseHaloColor = t.pulseHaloColor.toComposeColor(),
        cardElevatedBg = t.cardElevatedBg.toComposeColor(),
        keyboardCanvasBottom = t.keyboardCanvasBottom.toComposeColor(),
        keyCapPressedBg = keyCapPressedBg,
        keyCapSecondaryText = secText,
        keyCapSecondaryMuted = mutedCand,
        spaceBarBg = spaceBarBg,
        spaceBarText = if (t.spaceBarText != 0L) t.spaceBarText.toComposeColor() else Color.Unspecified,
        keyTopHighlight = keyTopHighlight,
        shapeKind = shapeKind,
        cornerRadiusDp = cornerRadiusDp,
        funcCornerRadiusDp = funcCornerRadiusDp,
        bottomRimDp = if (alpha < 0.2f) 0f else bottomRimDp,
        borderWidthDp = borderWidthDp,
        pressDepthDp = pressDepthDp,
        cornerSticker = cornerSticker,
        customStickerPath = customStickerPath,
        customStickerFill = customStickerFill,
        fontFamily = fontKind.toComposeFontFamily(),
        badgeAlpha = badgeAlpha,
        candidateStyle = candidateStyle,
        candidateCornerDp = candidateCornerDp,
        candidateBorderWidthDp = candidateBorderWidthDp,
        candidateChipBg = candidateChipBg,
        candidateChipBorder = candidateBorderColor,
        candidateHighlightBg = candidateHighlightBg,
        candidateHighlightBorder = candidateHighlightBorder,
        candidateText = candidateText,
        candidateHighlightText = textSelected,
        keyCapAlpha = alpha,
        backdropPattern = backdropPattern,
        backdropPatternColor = patternFg,
        backdropPatternAlpha = backdropPatternAlpha,
        customBackdropPath = customBackdropPath,
        customBackdropMode = customBackdropMode,
        customBackdropFill = customBackdropFill,
        wallpaperLocalPath = wallpaperLocalPath,
        wallpaperDimAlpha = wallpaperDimAlpha,
        particleEffect = particleEffect,
        particleColor = pulseColor,
        maxParticles = maxParticles,
        overhangMascot = overhangMascot,
        hideSpaceBarText = hideSpaceBarText,
        spaceBarLabel = spaceBarLabel,
        spaceBarTicker = spaceBarTicker,
        spaceBarFontSizeSp = spaceBarFontSizeSp,
        spaceBarMaxLines = spaceBarMaxLines,
        keyAccents = accents,
        soundPackId = soundPackId,
        hapticScale = hapticScale,
    )
}

/** Default dark keyboard palette. */
private val DarkKeyboardPalette = TypeFreeKeyboardPalette(
    isDark = true,
    keyboardCanvas = Color(0xFF141519),
    keyCapBg = Color(0xFF262830),
    keyCapSecondaryBg = Color(0xFF31333E),
    keyBorder = Color(0xFF383A46),
    keyShadow = Color(0xFF090A0D),
    keyPopupBg = Color(0xFF343744),
    keyTextPrimary = Color(0xFFF4F4F6),
    keyTextMuted = Color(0xFF9A9AA2),
    capsuleTrackBg = Color(0xFF202127),
    capsuleSelectedBg = Color(0xFF32343E),
    primaryMicBrush = Brush.verticalGradient(
        listOf(Color(0xFFF8F8FA), Color(0xFFE2E2E8))
    ),
    primaryMicSolid = Color(0xFFF4F4F6),
    onPrimaryMic = Color(0xFF141519),
    pulseHaloColor = Color(0xFF3A3C46),
    cardElevatedBg = Color(0xFF1E1F25),
)

/** Fully light keyboard palette. */
private val LightKeyboardPalette = TypeFreeKeyboardPalette(
    isDark = false,
    keyboardCanvas = Color(0xFFF0F1F4),
    keyCapBg = Color(0xFFFFFFFF),
    keyCapSecondaryBg = Color(0xFFE3E5EC),
    keyBorder = Color(0xFFDFDFE6),
    keyShadow = Color(0xFFC6C8D2),
    keyPopupBg = Color(0xFFFFFFFF),
    keyTextPrimary = Color(0xFF18181B),
    keyTextMuted = Color(0xFF6E6E75),
    capsuleTrackBg = Color(0xFFFFFFFF),
    capsuleSelectedBg = Color(0xFFEAEBEF),
    primaryMicBrush = Brush.verticalGradient(
        listOf(Color(0xFF141417), Color(0xFF2A2A2F))
    ),
    primaryMicSolid = Color(0xFF18181B),
    onPrimaryMic = Color(0xFFFFFFFF),
    pulseHaloColor = Color(0xFFDADAE2),
    cardElevatedBg = Color(0xFFFFFFFF),
)

/**
 * The app-screen scheme for dark mode; every role not listed keeps the darkColorScheme default.
 */
private val DarkColorPalette = darkColorScheme(
    primary = TypeFreeIndigoLight,
    onPrimary = Color(0xFF121316),
    primaryContainer = Color(0xFF2B2D36),
    onPrimaryContainer = TypeFreeIndigoLight,
    secondary = TypeFreeEmeraldLight,
    onSecondary = Color(0xFF052E16),
    secondaryContainer = Color(0xFF13382B),
    onSecondaryContainer = Color(0xFFD1FAE5),
    tertiary = TypeFreeAmber,
    background = TypeFreeBgDark,
    onBackground = Color(0xFFF4F4F6),
    surface = TypeFreeSurfaceDark,
    onSurface = Color(0xFFF4F4F6),
    surfaceVariant = TypeFreeCardDark,
    onSurfaceVariant = Color(0xFF9E9EA8),
    error = Color(0xFFFB7185),
    outline = TypeFreeBorderDark,
)

/**
 * The light counterpart of the dark scheme above; unlisted roles keep the lightColorScheme
 * defaults.
 */
private val LightColorPalette = lightColorScheme(
    primary = TypeFreeCharcoal,
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFE8E8ED),
    onPrimaryContainer = Color(0xFF18181B),
    secondary = Color(0xFF059669),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFD1FAE5),
    onSecondaryContainer = Color(0xFF064E3B),
    tertiary = Color(0xFFD97706),
    background = TypeFreeAppBgLight,
    onBackground = Color(0xFF18181B),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF18181B),
    surfaceVariant = Color(0xFFEFEFF3),
    onSurfaceVariant = Color(0xFF636369),
    error = TypeFreeRose,
    outline = Color(0xFFDDDDE3)
)

/**
 * Resolve the dark-mode boolean from a persisted [themePreference] against the current system mode.
 */
@Composable
fun resolveDarkTheme(themePreference: ThemePreference): Boolean = when (themePreference) {
    ThemePreference.LIGHT -> false
    ThemePreference.DARK -> true
    // SYSTEM reads the system mode during composition, so the result follows system changes when
    // the caller recomposes.
    ThemePreference.SYSTEM -> isSystemInDarkTheme()
}

/**
 * Mode is resolved first, because both the color scheme and the keyboard palette depend on it. The
 * keyboard palette is derived after the color scheme, because the Material You palette reads its
 * roles from that scheme.
 */
@Composable
fun TypeFreeTheme(
    themePreference: ThemePreference? = null,
    keyboardTheme: KeyboardThemeSpec? = null,
    appLanguage: String = "system",
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // A non-null preference overrides the darkTheme parameter, which then serves only as the
    // fallback.
    val effectiveDark = themePreference?.let { resolveDarkTheme(it) } ?: darkTheme
    val context = LocalContext.current
    // Material You dynamic scheme flows from the wallpaper, so its keyboard surfaces must derive
    // from that scheme rather than the fixed theme spec.
    val isMaterialYou = keyboardTheme?.id == "material_you" && Build.VERSION.SDK_INT >= 31
    // Dynamic color needs both the "material_you" id and API 31 or above; on older devices the
    // same theme id goes through the spec conversion instead.
    val colorScheme = when {
        isMaterialYou -> {
            if (effectiveDark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        effectiveDark -> DarkColorPalette
        else -> LightColorPalette
    }
    // The palette is rebuilt only when the theme spec, the mode or the scheme changes, so the
    // per-token conversion does not run on every recomposition.
    val remembered = remember(keyboardTheme, effectiveDark, colorScheme) {
        if (isMaterialYou) {
            // The keyboard surfaces map onto Material 3 surface tiers from the dynamic scheme.
            // Light mode uses pure white key caps, while dark mode uses a tier above the canvas.
            // Corner radii are fixed and every other field keeps its default.
            TypeFreeKeyboardPalette(
                isDark = effectiveDark,
                // Canvas = keyboard body behind the key grid.
                keyboardCanvas = colorScheme.surfaceContainerLow,
                // Key body: the M3 elevated surface tier so it lifts off the canvas cleanly.
                keyCapBg = if (effectiveDark) colorScheme.surfaceContainerHigh
                else Color.White,
                // Function keys: highest surface tier for clear contrast.
                keyCapSecondaryBg = colorScheme.surfaceContainerHighest,
                keyBorder = colorScheme.outlineVariant,
                keyShadow = if (effectiveDark) Color(0xFF07090D)
                else colorScheme.outline.copy(alpha = 0.45f),
                keyPopupBg = colorScheme.surfaceContainerHigh,
                keyTextPrimary = colorScheme.onSurface,
                keyTextMuted = colorScheme.onSurfaceVariant,
                capsuleTrackBg = colorScheme.surfaceContainerHigh,
                capsuleSelectedBg = colorScheme.secondaryContainer,
                primaryMicBrush = Brush.verticalGradient(
                    listOf(colorScheme.primary, colorScheme.primary.copy(alpha = 0.88f)),
                ),
                primaryMicSolid = colorScheme.primary,
                onPrimaryMic = colorScheme.onPrimary,
                pulseHaloColor = colorScheme.primaryContainer,
                cardElevatedBg = colorScheme.surfaceContainerHigh,
                keyboardCanvasBottom = colorScheme.surfaceContainer,
                keyCapPressedBg = colorScheme.secondaryContainer,
                cornerRadiusDp = 11f,
                funcCornerRadiusDp = 13f,
            )
        } else if (keyboardTheme != null) {
            // Any other non-null spec, including "material_you" below API 31, is converted with
            // its own tokens for the resolved mode.
            keyboardTheme.toKeyboardPalette(effectiveDark)
        } else if (effectiveDark) {
            // With no spec, the built-in palettes are used, chosen by mode alone.
            DarkKeyboardPalette
        } else {
            LightKeyboardPalette
        }
    }
    // The bus is remembered without keys, so one instance survives theme and mode changes for the
    // lifetime of this composition.
    val particleBus = remember { ThemeVisualEffectBus() }
    val configuration = LocalConfiguration.current
    // An empty configuration locale list falls back to the JVM default locale, so resolveLang
    // always receives a non-null locale.
    val systemLocale = configuration.locales.takeIf { !it.isEmpty }?.get(0) ?: Locale.getDefault()
    // The language is resolved from the appLanguage setting, which defaults to "system", together
    // with the current locale.
    val resolvedLang = AppStrings.resolveLang(appLanguage, systemLocale)
    // All three locals are provided together above MaterialTheme, so content sees the palette, the
    // bus and the language alongside the color scheme.
    CompositionLocalProvider(
        LocalTypeFreeKeyboardPalette provides remembered,
        LocalThemeVisualEffectBus provides particleBus,
        LocalAppLanguage provides resolvedLang,
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            content = content
        )
    }
}

/**
 * Theme wrapper for keyboard surfaces. With [settings], the keyboard theme is the one the runtime
 * resolver lets this user render, so the Pro gate applies here too.
 */
@Composable
fun TypeFreeImeTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    settings: AppSettings? = null,
    content: @Composable () -> Unit
) {
    // The context is needed both as a key of the cached theme and for the device hash used by the
    // entitlement check.
    val context = LocalContext.current
    // Entitlement and theme resolution rerun only when settings or context change; null settings
    // yield a null theme, so TypeFreeTheme falls back to the built-in palettes.
    val keyboardTheme = remember(settings, context) {
        settings?.let {
            // The snapshot computed from the settings and this device's hash decides which themes
            // are unlocked before the runtime resolver picks the effective one.
            val snapshot = ProEntitlementManager.resolveSnapshot(it, deviceHash = ProEntitlementManager.computeDeviceHash(context))
            // The effective theme, which the runtime resolver may pick differently from the one
            // stored in settings, is what gets rendered.
            ThemeRuntimeResolver.resolveRuntimeState(it, snapshot).effectiveTheme
        }
    }
    // No themePreference is passed, so keyboard surfaces take their mode from darkTheme alone, and
    // the app language defaults to "system" when there are no settings.
    TypeFreeTheme(
        keyboardTheme = keyboardTheme,
        appLanguage = settings?.appLanguage ?: "system",
        darkTheme = darkTheme,
        content = content,
    )
}

/*
 * Converts keyboard theme specs and custom layout specs to and from JSON, and wraps that JSON in
 * share links made of gzip-compressed, URL-safe Base64 text; QR payloads are handed to
 * ThemeQrCodec. Encoders build Gson JsonObject trees and often leave out fields that hold their
 * neutral value (zero colors, blank paths, false flags). Decoders cap the input size, cut a JSON
 * object out of surrounding text and reject documents of the other kind. They read every field
 * through lenient opt helpers that fall back to defaults, and they return null instead of
 * throwing. The PayloadOrJson entry points try QR payload, raw JSON and share-link Base64 in turn.
 * The clipboard entry point screens for known markers first, then tries a layout before a theme.
 */
package com.elsalin.ime.theme

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.elsalin.core.theme.BackdropPatternKind
import com.elsalin.core.theme.BuiltinThemeCatalog
import com.elsalin.core.theme.CandidateBoxStyle
import com.elsalin.core.theme.CustomKeyboardLayoutSpec
import com.elsalin.core.theme.CustomLayoutRow
import com.elsalin.core.theme.CustomRowKeyDef
import com.elsalin.core.theme.CustomSoundPackId
import com.elsalin.core.theme.KeyAccentOverride
import com.elsalin.core.theme.KeyboardThemeSpec
import com.elsalin.core.theme.KeycapCornerSticker
import com.elsalin.core.theme.KeycapShapeKind
import com.elsalin.core.theme.LayoutKeyRole
import com.elsalin.core.theme.LayoutTopologyValidator
import com.elsalin.core.theme.OverhangMascotKind
import com.elsalin.core.theme.ParticleEffectKind
import com.elsalin.core.theme.PositionedLayoutKey
import com.elsalin.core.theme.ThemeColorTokens
import com.elsalin.core.theme.ThemeContrastAuditor
import com.elsalin.core.theme.ThemeFontKind
import com.elsalin.core.theme.ThemeQrCodec
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Holds no mutable state, only two configured Gson instances, so its methods can be called in any
 * order and from any thread.
 */
object ThemeJsonCodec {
    private val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
    /**
     * Single-line printer used by the share-link encoders, where every byte ends up in the
     * compressed, Base64-encoded URI.
     */
    private val compactGson = GsonBuilder().disableHtmlEscaping().create()

    /**
     * Field order in the output follows insertion order. Optional fields are written only when
     * they differ from the neutral value that decodeThemeSafe assumes when they are absent. That
     * makes the round trip approximate at the edges: keyCapAlpha 0.9995 is omitted and decodes as
     * 1, and spaceBarMaxLines 0 is omitted and decodes as 1.
     */
    fun encodeThemeJson(spec: KeyboardThemeSpec, pretty: Boolean = true): String {
        val root = JsonObject()
        // The decoders look for "theme" or "layout" inside this schema string to turn away the
        // other kind of document, so the word must stay in it.
        root.addProperty("schema", "typefree.theme.v1")
        root.addProperty("id", spec.id)
        root.addProperty("name", spec.name)
        root.addProperty("nameEn", spec.nameEn)
        root.addProperty("author", spec.author)
        root.addProperty("version", spec.version)
        root.addProperty("description", spec.description)
        root.add("tags", JsonArray().also { arr ->
            spec.tags.forEach { arr.add(it) }
        })
        // Enums travel as their wireCode and are read back with the matching fromCode, so a
        // changed wireCode breaks themes already exported.
        root.addProperty("shapeKind", spec.shapeKind.wireCode)
        root.addProperty("cornerRadiusDp", spec.cornerRadiusDp)
        root.addProperty("funcCornerRadiusDp", spec.funcCornerRadiusDp)
        root.addProperty("bottomRimDp", spec.bottomRimDp)
        root.addProperty("borderWidthDp", spec.borderWidthDp)
        root.addProperty("pressDepthDp", spec.pressDepthDp)
        root.addProperty("cornerSticker", spec.cornerSticker.wireCode)
        // The fill flag is written only together with a non-blank sticker path, so a fill flag set
        // without a path is dropped on export.
        if (spec.customStickerPath.isNotBlank()) {
            root.addProperty("customStickerPath", spec.customStickerPath)
            if (spec.customStickerFill) {
                root.addProperty("customStickerFill", true)
            }
        }
        root.addProperty("fontKind", spec.fontKind.wireCode)
        root.addProperty("badgeAlpha", spec.badgeAlpha)
        root.addProperty("candidateStyle", spec.candidateStyle.wireCode)
        root.addProperty("candidateCornerDp", spec.candidateCornerDp)
        root.addProperty("candidateBorderWidthDp", spec.candidateBorderWidthDp)
        // Written only below 0.999, so fully opaque keycaps add no field; the decoder defaults a
        // missing value to 1.
        if (spec.keyCapAlpha < 0.999f) {
            root.addProperty("keyCapAlpha", spec.keyCapAlpha)
        }
        // The pattern alpha is kept when either a pattern or a custom backdrop image is set, so an
        // image with pattern NONE still carries its alpha while the pattern code itself is
        // omitted.
        if (spec.backdropPattern != BackdropPatternKind.NONE || spec.customBackdropPath.isNotBlank()) {
            if (spec.backdropPattern != BackdropPatternKind.NONE) {
                root.addProperty("backdropPattern", spec.backdropPattern.wireCode)
            }
            root.addProperty("backdropPatternAlpha", spec.backdropPatternAlpha)
            // A color of 0L is treated as unset and omitted; the decoder reads a missing value
            // back as 0L.
            if (spec.backdropPatternColor != 0L) {
                root.addProperty("backdropPatternColor", ThemeContrastAuditor.formatHexColor(spec.backdropPatternColor))
            }
        }
        if (spec.customBackdropPath.isNotBlank()) {
            root.addProperty("customBackdropPath", spec.customBackdropPath)
            root.addProperty("customBackdropMode", spec.customBackdropMode)
            if (spec.customBackdropFill) {
                root.addProperty("customBackdropFill", true)
            }
        }
        if (spec.wallpaperLocalPath.isNotBlank()) {
            root.addProperty("wallpaperLocalPath", spec.wallpaperLocalPath)
            root.addProperty("wallpaperDimAlpha", spec.wallpaperDimAlpha)
        }
        root.addProperty("particleEffect", spec.particleEffect.wireCode)
        if (spec.particleColor != 0L) {
            root.addProperty("particleColor", ThemeContrastAuditor.formatHexColor(spec.particleColor))
        }
        root.addProperty("maxParticles", spec.maxParticles)
        root.addProperty("overhangMascot", spec.overhangMascot.wireCode)
        if (spec.hideSpaceBarText) {
            root.addProperty("hideSpaceBarText", true)
        }
        if (spec.spaceBarLabel.isNotBlank()) {
            root.addProperty("spaceBarLabel", spec.spaceBarLabel)
        }
        if (spec.spaceBarTicker.isNotBlank()) {
            root.addProperty("spaceBarTicker", spec.spaceBarTicker)
        }
        if (spec.spaceBarFontSizeSp > 0f) {
            root.addProperty("spaceBarFontSizeSp", spec.spaceBarFontSizeSp)
        }
        if (spec.spaceBarMaxLines > 1) {
            root.addProperty("spaceBarMaxLines", spec.spaceBarMaxLines)
        }
        // Each accent always carries bg and carries fg only when it is non-zero. On import,
        // entries whose bg is 0 are dropped and only the first 12 keys are kept, so a larger map
        // does not survive a round trip intact.
        if (spec.keyAccents.isNotEmpty()) {
            val accentsJson = JsonObject()
            for ((key, accent) in spec.keyAccents) {
                val accentObj = JsonObject()
                accentObj.addProperty("bg", ThemeContrastAuditor.formatHexColor(accent.bg))
                if (accent.fg != 0L) {
                    accentObj.addProperty("fg", ThemeContrastAuditor.formatHexColor(accent.fg))
                }
                accentsJson.add(key, accentObj)
            }
            root.add("keyAccents", accentsJson)
        }
        root.addProperty("soundPackId", spec.soundPackId.wireCode)
        root.addProperty("hapticScale", spec.hapticScale)
        root.add("colors", encodeColorTokens(spec.colors))
        spec.darkColors?.let { root.add("darkColors", encodeColorTokens(it)) }
        // Maps a package name to a theme id as plain string properties; the decoder keeps only the
        // first 24 entries.
        if (spec.appPackageRules.isNotEmpty()) {
            val rules = JsonObject()
            for ((pkg, tid) in spec.appPackageRules) {
                rules.addProperty(pkg, tid)
            }
            root.add("appPackageRules", rules)
        }
        return (if (pretty) gson else compactGson).toJson(root)
    }

    /**
     * Core tokens are always written. Secondary text, space bar, top highlight and candidate
     * colors are skipped when 0L. On decode a missing spaceBarBg or spaceBarText comes back as 0.
     * The other skipped tokens come back from the default token set, so a 0 there is replaced by
     * that set's value.
     */
    private fun encodeColorTokens(tokens: ThemeColorTokens): JsonObject {
        return JsonObject().apply {
            addProperty("isDark", tokens.isDark)
            addProperty("keyboardCanvas", ThemeContrastAuditor.formatHexColor(tokens.keyboardCanvas))
            addProperty("keyboardCanvasBottom", ThemeContrastAuditor.formatHexColor(tokens.keyboardCanvasBottom))
            addProperty("keyCapBg", ThemeContrastAuditor.formatHexColor(tokens.keyCapBg))
            addProperty("keyCapPressedBg", ThemeContrastAuditor.formatHexColor(tokens.keyCapPressedBg))
            addProperty("keyCapSecondaryBg", ThemeContrastAuditor.formatHexColor(tokens.keyCapSecondaryBg))
            if (tokens.keyCapSecondaryText != 0L) {
                addProperty("keyCapSecondaryText", ThemeContrastAuditor.formatHexColor(tokens.keyCapSecondaryText))
            }
            addProperty("accentKeyBg", ThemeContrastAuditor.formatHexColor(tokens.accentKeyBg))
            addProperty("accentKeyText", ThemeContrastAuditor.formatHexColor(tokens.accentKeyText))
            if (tokens.spaceBarBg != 0L) {
                addProperty("spaceBarBg", ThemeContrastAuditor.formatHexColor(tokens.spaceBarBg))
            }
            if (tokens.spaceBarText != 0L) {
                addProperty("spaceBarText", ThemeContrastAuditor.formatHexColor(tokens.spaceBarText))
            }
            addProperty("keyBorder", ThemeContrastAuditor.formatHexColor(tokens.keyBorder))
            if (tokens.keyTopHighlight != 0L) {
                addProperty("keyTopHighlight", ThemeContrastAuditor.formatHexColor(tokens.keyTopHighlight))
            }
            addProperty("keyShadow", ThemeContrastAuditor.formatHexColor(tokens.keyShadow))
            addProperty("keyPopupBg", ThemeContrastAuditor.formatHexColor(tokens.keyPopupBg))
            addProperty("keyTextPrimary", ThemeContrastAuditor.formatHexColor(tokens.keyTextPrimary))
            addProperty("keyTextMuted", ThemeContrastAuditor.formatHexColor(tokens.keyTextMuted))
            addProperty("capsuleTrackBg", ThemeContrastAuditor.formatHexColor(tokens.capsuleTrackBg))
            addProperty("capsuleSelectedBg", ThemeContrastAuditor.formatHexColor(tokens.capsuleSelectedBg))
            addProperty("pulseHaloColor", ThemeContrastAuditor.formatHexColor(tokens.pulseHaloColor))
            addProperty("cardElevatedBg", ThemeContrastAuditor.formatHexColor(tokens.cardElevatedBg))
            if (tokens.candidateChipBg != 0L) {
                addProperty("candidateChipBg", ThemeContrastAuditor.formatHexColor(tokens.candidateChipBg))
            }
            if (tokens.candidateChipBorder != 0L) {
                addProperty("candidateChipBorder", ThemeContrastAuditor.formatHexColor(tokens.candidateChipBorder))
            }
            if (tokens.candidateHighlightBg != 0L) {
                addProperty("candidateHighlightBg", ThemeContrastAuditor.formatHexColor(tokens.candidateHighlightBg))
            }
            if (tokens.candidateHighlightBorder != 0L) {
                addProperty("candidateHighlightBorder", ThemeContrastAuditor.formatHexColor(tokens.candidateHighlightBorder))
            }
            if (tokens.candidateText != 0L) {
                addProperty("candidateText", ThemeContrastAuditor.formatHexColor(tokens.candidateText))
            }
            if (tokens.candidateHighlightText != 0L) {
                addProperty("candidateHighlightText", ThemeContrastAuditor.formatHexColor(tokens.candidateHighlightText))
            }
        }
    }

    /**
     * Returns null for null, blank, or longer than 512,000 characters input, for anything that is
     * not a JSON object, and for layout documents. Any exception thrown while building the spec is
     * also turned into null by runCatching. The bare return null lines inside the lambda leave
     * decodeThemeSafe itself, because runCatching is inline.
     */
    fun decodeThemeSafe(rawJson: String?): KeyboardThemeSpec? {
        if (rawJson.isNullOrBlank() || rawJson.length > 512_000) return null
        return runCatching {
            // Accepts JSON wrapped in other text, such as a pasted message around the object; no
            // braces at all means null.
            val trimmed = extractJsonObjectIfEmbedded(rawJson) ?: return null
            val obj = JsonParser.parseString(trimmed)?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
            val schema = optString(obj, "schema", "").trim().lowercase(Locale.ROOT)
            // A schema mentioning "layout" is rejected outright. A schema-less document counts as
            // a layout only when it has rows or positionedKeys and neither colors nor shapeKind,
            // so a flat theme that happens to contain rows is still decoded.
            if (schema.contains("layout")) return null
            val looksLikeLayout = schema.isEmpty() &&
                (obj.has("rows") || obj.has("positionedKeys")) &&
                !obj.has("colors") &&
                !obj.has("shapeKind")
            if (looksLikeLayout) return null
            // Without a colors object, color tokens are read from the root object, so flat JSON
            // with keyboardCanvas and the like at top level also works.
            val colorSource = optObject(obj, "colors") ?: obj
            // isDark is looked up in colors, then at root, then defaults to false, and picks the
            // base palette for missing tokens. For example {"colors":{"isDark":true}} fills every
            // absent token from OBSIDIAN_DARK_TOKENS.
            val fallbackIsDark = optBoolean(colorSource, "isDark", optBoolean(obj, "isDark", false))
            val baseTokens = if (fallbackIsDark) BuiltinThemeCatalog.OBSIDIAN_DARK_TOKENS else BuiltinThemeCatalog.CLASSIC_LIGHT_TOKENS
            val colors = decodeColorTokens(colorSource, baseTokens)
            // The dark variant always falls back to the dark built-in palette, whatever the main
            // palette's isDark says.
            val darkColors = optObject(obj, "darkColors")?.let { decodeColorTokens(it, BuiltinThemeCatalog.OBSIDIAN_DARK_TOKENS) }
            // Every imported theme gets isFreeTier = false regardless of the JSON.
            // funcCornerRadiusDp falls back to cornerRadiusDp and then to 7.5. nameEn falls back
            // to name and then to "Custom Theme". The built spec is passed through clampedCopy
            // before it is returned.
            KeyboardThemeSpec(
                id = optString(obj, "id", "custom_theme"),
                name = optString(obj, "name", "自定义主题"),
                nameEn = optString(obj, "nameEn", optString(obj, "name", "Custom Theme")),
                author = optString(obj, "author", "Community"),
                version = optString(obj, "version", "1.0.0"),
                description = optString(obj, "description", ""),
                tags = optArray(obj, "tags")?.mapNotNull {
                    // Non-string tag entries are skipped and tags are trimmed with empties
                    // dropped; no count limit is applied here, unlike the layout decoder's 8.
                    if (it.isJsonPrimitive) it.asString.trim().takeIf { s -> s.isNotEmpty() } else null
                } ?: emptyList(),
                isFreeTier = false,
                colors = colors,
                darkColors = darkColors,
                shapeKind = KeycapShapeKind.fromCode(optString(obj, "shapeKind", "rounded")),
                cornerRadiusDp = optFloat(obj, "cornerRadiusDp", 6.5f),
                funcCornerRadiusDp = optFloat(obj, "funcCornerRadiusDp", optFloat(obj, "cornerRadiusDp", 7.5f)),
                bottomRimDp = optFloat(obj, "bottomRimDp", 1.25f),
                borderWidthDp = optFloat(obj, "borderWidthDp", 0.65f),
                pressDepthDp = optFloat(obj, "pressDepthDp", 1f),
                cornerSticker = KeycapCornerSticker.fromCode(optString(obj, "cornerSticker", "none")),
                customStickerPath = optString(obj, "customStickerPath", ""),
                customStickerFill = optBoolean(obj, "customStickerFill", false),
                fontKind = ThemeFontKind.fromCode(optString(obj, "fontKind", "default")),
                badgeAlpha = optFloat(obj, "badgeAlpha", 0.85f),
                candidateStyle = CandidateBoxStyle.fromCode(optString(obj, "candidateStyle", "chip_all")),
                candidateCornerDp = optFloat(obj, "candidateCornerDp", 8f),
                candidateBorderWidthDp = optFloat(obj, "candidateBorderWidthDp", 1f),
                keyCapAlpha = optFloat(obj, "keyCapAlpha", 1f),
                backdropPattern = BackdropPatternKind.fromCode(optString(obj, "backdropPattern", "none")),
                backdropPatternColor = optColor(obj, "backdropPatternColor", 0L),
                backdropPatternAlpha = optFloat(obj, "backdropPatternAlpha", 0.22f),
                customBackdropPath = optString(obj, "customBackdropPath", ""),
                customBackdropMode = optString(obj, "customBackdropMode", "tile"),
                customBackdropFill = optBoolean(obj, "customBackdropFill", false),
                wallpaperLocalPath = optString(obj, "wallpaperLocalPath", ""),
                wallpaperDimAlpha = optFloat(obj, "wallpaperDimAlpha", 0.35f),
                particleEffect = ParticleEffectKind.fromCode(optString(obj, "particleEffect", "none")),
                particleColor = optColor(obj, "particleColor", 0L),
                maxParticles = optInt(obj, "maxParticles", 32),
                overhangMascot = OverhangMascotKind.fromCode(optString(obj, "overhangMascot", "none")),
                hideSpaceBarText = optBoolean(obj, "hideSpaceBarText", false),
                spaceBarLabel = optString(obj, "spaceBarLabel", ""),
                spaceBarTicker = optString(obj, "spaceBarTicker", ""),
                spaceBarFontSizeSp = optFloat(obj, "spaceBarFontSizeSp", 0f),
                spaceBarMaxLines = optInt(obj, "spaceBarMaxLines", 1),
                keyAccents = buildMap {
                    // Keys are trimmed and lowercased and only the first 12 entries in JSON order
                    // are read. When two keys collapse to the same normalized key, for example
                    // "Enter" and " enter", the later put wins.
                    optObject(obj, "keyAccents")?.entrySet()?.take(12)?.forEach { (key, accentEl) ->
                        val normalizedKey = key.trim().lowercase(Locale.ROOT)
                        when {
                            accentEl.isJsonPrimitive -> {
                                // A bare string is taken as bg only; an unparsable or zero color
                                // leaves the key out of the map.
                                val bg = ThemeContrastAuditor.parseHexColorOrNull(accentEl.asString) ?: 0L
                                if (bg != 0L) {
                                    put(normalizedKey, KeyAccentOverride(bg))
                                }
                            }
                            accentEl.isJsonObject -> {
                                val accentObj = accentEl.asJsonObject
                                val bg = optColor(accentObj, "bg", 0L)
                                val fg = optColor(accentObj, "fg", 0L)
                                if (bg != 0L) {
                                    put(normalizedKey, KeyAccentOverride(bg, fg))
                                }
                            }
                        }
                    }
                },
                soundPackId = CustomSoundPackId.fromCode(optString(obj, "soundPackId", "system")),
                hapticScale = optFloat(obj, "hapticScale", 1f),
                appPackageRules = buildMap {
                    // Only the first 24 rules are read and non-primitive values are skipped;
                    // package names are used as they appear, without trimming.
                    optObject(obj, "appPackageRules")?.entrySet()?.take(24)?.forEach { (pkg, themeEl) ->
                        if (themeEl.isJsonPrimitive) {
                            put(pkg, themeEl.asString)
                        }
                    }
                }
            ).clampedCopy()
        }.getOrNull()
    }

    /**
     * Tokens missing from obj come from defaults, except for a few derived from already decoded
     * values. keyboardCanvasBottom falls back to keyboardCanvas, keyCapPressedBg to
     * keyCapSecondaryBg and keyPopupBg to keyCapBg, and spaceBarBg and spaceBarText default to 0.
     * When isDark is absent it is computed from the canvas: a relative luminance below 0.25, such
     * as pure black at 0, makes the tokens dark.
     */
    private fun decodeColorTokens(
        obj: JsonObject,
        defaults: ThemeColorTokens
    ): ThemeColorTokens {
        // These three are decoded first because later fields use them as their fallbacks.
        val keyboardCanvas = optColor(obj, "keyboardCanvas", defaults.keyboardCanvas)
        val keyCapBg = optColor(obj, "keyCapBg", defaults.keyCapBg)
        val keyCapSecondaryBg = optColor(obj, "keyCapSecondaryBg", defaults.keyCapSecondaryBg)
        return ThemeColorTokens(
            isDark = optBoolean(obj, "isDark", ThemeContrastAuditor.relativeLuminance(keyboardCanvas) < 0.25),
            keyboardCanvas = keyboardCanvas,
            keyboardCanvasBottom = optColor(obj, "keyboardCanvasBottom", keyboardCanvas),
            keyCapBg = keyCapBg,
            keyCapSecondaryBg = keyCapSecondaryBg,
            keyCapPressedBg = optColor(obj, "keyCapPressedBg", keyCapSecondaryBg),
            accentKeyBg = optColor(obj, "accentKeyBg", defaults.accentKeyBg),
            accentKeyText = optColor(obj, "accentKeyText", defaults.accentKeyText),
            spaceBarBg = optColor(obj, "spaceBarBg", 0L),
            spaceBarText = optColor(obj, "spaceBarText", 0L),
            keyBorder = optColor(obj, "keyBorder", defaults.keyBorder),
            keyTopHighlight = optColor(obj, "keyTopHighlight", defaults.keyTopHighlight),
            keyShadow = optColor(obj, "keyShadow", defaults.keyShadow),
            keyPopupBg = optColor(obj, "keyPopupBg", keyCapBg),
            keyTextPrimary = optColor(obj, "keyTextPrimary", defaults.keyTextPrimary),
            keyTextMuted = optColor(obj, "keyTextMuted", defaults.keyTextMuted),
            capsuleTrackBg = optColor(obj, "capsuleTrackBg", defaults.capsuleTrackBg),
            capsuleSelectedBg = optColor(obj, "capsuleSelectedBg", defaults.capsuleSelectedBg),
            pulseHaloColor = optColor(obj, "pulseHaloColor", defaults.pulseHaloColor),
            cardElevatedBg = optColor(obj, "cardElevatedBg", defaults.cardElevatedBg),
            candidateChipBg = optColor(obj, "candidateChipBg", defaults.candidateChipBg),
            candidateChipBorder = optColor(obj, "candidateChipBorder", defaults.candidateChipBorder),
            candidateHighlightBg = optColor(obj, "candidateHighlightBg", defaults.candidateHighlightBg),
            candidateHighlightBorder = optColor(obj, "candidateHighlightBorder", defaults.candidateHighlightBorder),
            candidateText = optColor(obj, "candidateText", defaults.candidateText),
            candidateHighlightText = optColor(obj, "candidateHighlightText", defaults.candidateHighlightText),
            keyCapSecondaryText = optColor(obj, "keyCapSecondaryText", defaults.keyCapSecondaryText)
        )
    }

    /**
     * positionedKeys take precedence. When there are any, only the grid and the positioned keys
     * are written and rows are omitted even if the spec has them. Otherwise the rows are written
     * and no grid size.
     */
    fun encodeLayoutJson(spec: CustomKeyboardLayoutSpec, pretty: Boolean = true): String {
        val root = JsonObject()
        root.addProperty("schema", "typefree.layout.v1")
        root.addProperty("id", spec.id)
        root.addProperty("name", spec.name)
        root.addProperty("nameEn", spec.nameEn)
        root.addProperty("author", spec.author)
        root.addProperty("version", spec.version)
        root.addProperty("description", spec.description)
        root.add("tags", JsonArray().also { arr -> spec.tags.forEach { arr.add(it) } })
        if (spec.positionedKeys.isNotEmpty()) {
            root.addProperty("gridCols", spec.gridCols)
            root.addProperty("gridRows", spec.gridRows)
            root.add("positionedKeys", JsonArray().also { arr ->
                spec.positionedKeys.forEach { key ->
                    arr.add(JsonObject().apply {
                        // Blank ids, empty text and labels, null swipe or long-press text and a
                        // false accent flag are omitted; the decoder restores them as "", "", "",
                        // null, null and false.
                        if (key.id.isNotBlank()) addProperty("id", key.id)
                        addProperty("role", key.role.wireCode)
                        if (key.text.isNotEmpty()) addProperty("text", key.text)
                        if (key.label.isNotEmpty()) addProperty("label", key.label)
                        key.swipeUpText?.let { addProperty("swipeUpText", it) }
                        key.longPressText?.let { addProperty("longPressText", it) }
                        addProperty("colX", key.colX)
                        addProperty("rowY", key.rowY)
                        addProperty("colSpan", key.colSpan)
                        addProperty("rowSpan", key.rowSpan)
                        if (key.isAccent) addProperty("isAccent", true)
                    })
                }
            })
        } else {
            root.add("rows", JsonArray().also { arr ->
                spec.rows.forEach { row ->
                    arr.add(JsonObject().apply {
                        addProperty("rowWeight", row.rowWeight)
                        add("keys", JsonArray().also { keysArr ->
                            row.keys.forEach { key ->
                                keysArr.add(JsonObject().apply {
                                    addProperty("role", key.role.wireCode)
                                    if (key.text.isNotEmpty()) addProperty("text", key.text)
                                    if (key.label.isNotEmpty()) addProperty("label", key.label)
                                    key.swipeUpText?.let { addProperty("swipeUpText", it) }
                                    key.longPressText?.let { addProperty("longPressText", it) }
                                    // A width weight of exactly 1 is omitted because the decoder
                                    // defaults to 1.
                                    if (key.widthWeight != 1f) addProperty("widthWeight", key.widthWeight)
                                    if (key.isAccent) addProperty("isAccent", true)
                                })
                            }
                        })
                    })
                }
            })
        }
        return (if (pretty) gson else compactGson).toJson(root)
    }

    /**
     * Follows the same guards as decodeThemeSafe: a size cap, embedded-JSON extraction and a null
     * result on any exception. A schema mentioning "theme" is rejected. When requireRenderSafe is
     * true, the built layout must also pass LayoutTopologyValidator, otherwise null is returned.
     */
    fun decodeLayoutSafe(rawJson: String?, requireRenderSafe: Boolean = true): CustomKeyboardLayoutSpec? {
        if (rawJson.isNullOrBlank() || rawJson.length > 512_000) return null
        return runCatching {
            val trimmed = extractJsonObjectIfEmbedded(rawJson) ?: return null
            val obj = JsonParser.parseString(trimmed)?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
            val schema = optString(obj, "schema", "").trim().lowercase(Locale.ROOT)
            if (schema.contains("theme")) return null
            // Non-object entries are skipped. Missing geometry defaults to a 1×1 key at column 0,
            // row 0, and a missing role to "char".
            val positioned = optArray(obj, "positionedKeys")?.mapNotNull { el ->
                if (!el.isJsonObject) return@mapNotNull null
                val keyObj = el.asJsonObject
                PositionedLayoutKey(
                    id = optString(keyObj, "id", ""),
                    role = LayoutKeyRole.fromCode(optString(keyObj, "role", "char")),
                    text = optString(keyObj, "text", ""),
                    label = optString(keyObj, "label", ""),
                    swipeUpText = optStringOrNull(keyObj, "swipeUpText"),
                    longPressText = optStringOrNull(keyObj, "longPressText"),
                    colX = optFloat(keyObj, "colX", 0f),
                    rowY = optFloat(keyObj, "rowY", 0f),
                    colSpan = optFloat(keyObj, "colSpan", 1f),
                    rowSpan = optFloat(keyObj, "rowSpan", 1f),
                    isAccent = optBoolean(keyObj, "isAccent", false)
                )
            } ?: emptyList()
            // Keys that are not objects are skipped, and a row left with no keys is dropped
            // entirely rather than kept as an empty row.
            val rows = optArray(obj, "rows")?.mapNotNull { el ->
                if (!el.isJsonObject) return@mapNotNull null
                val rowObj = el.asJsonObject
                val keys = optArray(rowObj, "keys")?.mapNotNull { keyEl ->
                    if (!keyEl.isJsonObject) return@mapNotNull null
                    val keyObj = keyEl.asJsonObject
                    CustomRowKeyDef(
                        role = LayoutKeyRole.fromCode(optString(keyObj, "role", "char")),
                        text = optString(keyObj, "text", ""),
                        label = optString(keyObj, "label", ""),
                        swipeUpText = optStringOrNull(keyObj, "swipeUpText"),
                        longPressText = optStringOrNull(keyObj, "longPressText"),
                        widthWeight = optFloat(keyObj, "widthWeight", 1f),
                        isAccent = optBoolean(keyObj, "isAccent", false)
                    )
                } ?: emptyList()
                if (keys.isEmpty()) null else CustomLayoutRow(optFloat(rowObj, "rowWeight", 1f), keys)
            } ?: emptyList()
            // Text metadata goes through sanitizePlainText with per-field length limits (id 64,
            // name 40, nameEn 48, author 40, version 20, description 140). If id or name is blank
            // after that, it falls back to the default. Tags are trimmed and capped at 8 but not
            // passed through sanitizePlainText.
            val layout = CustomKeyboardLayoutSpec(
                id = KeyboardThemeSpec.sanitizePlainText(optString(obj, "id", "custom_layout"), 64).ifBlank { "custom_layout" },
                name = KeyboardThemeSpec.sanitizePlainText(optString(obj, "name", "自定义配列"), 40).ifBlank { "自定义配列" },
                nameEn = KeyboardThemeSpec.sanitizePlainText(optString(obj, "nameEn", "Custom Layout"), 48),
                author = KeyboardThemeSpec.sanitizePlainText(optString(obj, "author", "Community"), 40),
                version = KeyboardThemeSpec.sanitizePlainText(optString(obj, "version", "1.0.0"), 20),
                description = KeyboardThemeSpec.sanitizePlainText(optString(obj, "description", ""), 140),
                tags = (optArray(obj, "tags")?.mapNotNull {
                    if (it.isJsonPrimitive) it.asString.trim().takeIf { s -> s.isNotEmpty() } else null
                } ?: emptyList()).take(8),
                rows = rows,
                gridCols = optFloat(obj, "gridCols", 10f),
                gridRows = optFloat(obj, "gridRows", 4f),
                positionedKeys = positioned
            )
            // Callers that only need to inspect the data can pass requireRenderSafe = false to get
            // the layout even when the topology check would fail.
            if (requireRenderSafe && !LayoutTopologyValidator.isRenderSafe(layout)) {
                null
            } else {
                layout
            }
        }.getOrNull()
    }

    /**
     * Both QR encoders delegate to ThemeQrCodec; only the layout variant declares that it can
     * throw IOException.
     */
    fun encodeThemeQrCodeString(spec: KeyboardThemeSpec): String =
        ThemeQrCodec.encodeThemeQrPayload(spec)

    @Throws(IOException::class)
    fun encodeLayoutQrCodeString(spec: CustomKeyboardLayoutSpec): String =
        ThemeQrCodec.encodeLayoutQrPayload(spec)

    fun encodeThemeShareUri(spec: KeyboardThemeSpec): String {
        val json = encodeThemeJson(spec, pretty = false)
        val payload = json.toByteArray(StandardCharsets.UTF_8)
        val gz = ByteArrayOutputStream().use { bos ->
            GZIPOutputStream(bos).use { it.write(payload) }
            // The GZIPOutputStream is closed by use before toByteArray, so the gzip trailer is
            // already in the buffer; reading the bytes inside the inner use would yield a
            // truncated stream.
            bos.toByteArray()
        }
        val b64 = Base64.getUrlEncoder().withoutPadding().encodeToString(gz)
        return "typefree://theme-preview?t=$b64"
    }

    /**
     * Same pipeline as the theme link but uses the l parameter. The decoders tell the two kinds
     * apart by whether the text contains t= or l=.
     */
    @Throws(IOException::class)
    fun encodeLayoutShareUri(spec: CustomKeyboardLayoutSpec): String {
        val json = encodeLayoutJson(spec, pretty = false)
        val payload = json.toByteArray(StandardCharsets.UTF_8)
        val gz = ByteArrayOutputStream().use { bos ->
            GZIPOutputStream(bos).use { it.write(payload) }
            bos.toByteArray()
        }
        val b64 = Base64.getUrlEncoder().withoutPadding().encodeToString(gz)
        return "typefree://theme-preview?l=$b64"
    }

    /**
     * Tries, in order, a ThemeQrCodec payload, embedded JSON, a TF2 payload taken from the t
     * parameter or the bare text, and finally gzip plus Base64url share data. It returns the first
     * success and null if all fail.
     */
    fun decodeThemeFromPayloadOrJson(input: String?): KeyboardThemeSpec? {
        val raw = input?.trim().orEmpty()
        if (raw.isEmpty()) return null
        ThemeQrCodec.decodeThemeQrPayload(raw)?.let { return it }
        // Text carrying l= but no t= is a layout link, so it is rejected here instead of being
        // misread.
        if (raw.contains("l=") && !raw.contains("t=")) return null
        // Braces are only a hint. If JSON decoding fails, the text still goes on to the share-link
        // attempts below.
        if (raw.contains("{") && raw.contains("}")) {
            decodeThemeSafe(raw)?.let { return it }
        }
        // The value runs from t= up to the next & or #; text without t= is treated as the whole
        // payload.
        val t = when {
            raw.contains("t=") -> raw.substringAfter("t=").substringBefore("&").substringBefore("#")
            else -> raw
        }.trim()
        // The TF2: prefix is added so a bare payload can be tried. The result is accepted only
        // when the input itself carried TF2:, so plain share-link Base64 that happens to parse is
        // not taken as a QR payload.
        ThemeQrCodec.decodeThemeQrPayload(if (t.startsWith("TF2:", true)) t else "TF2:$t")?.let {
            if (raw.startsWith("TF2:", true) || raw.contains("t=TF2:", true)) return it
        }
        val uriDecoded = runCatching {
            // Restores the padding that the encoder stripped. Length 10 gives (4 - 2) % 4 = 2 '='
            // characters, and length 12 gives (4 - 0) % 4 = 0.
            val padded = t + "=".repeat((4 - t.length % 4) % 4)
            val gz = Base64.getUrlDecoder().decode(padded)
            // Decompression stops at 512,000 bytes, the same cap decodeThemeSafe applies to text;
            // bad Base64 or gzip data throws and becomes null through runCatching.
            val bytes = gunzipBounded(gz, 512_000)
            if (bytes == null) null else String(bytes, StandardCharsets.UTF_8)
        }.getOrNull() ?: return null
        return decodeThemeSafe(uriDecoded)
    }

    /**
     * The layout counterpart of decodeThemeFromPayloadOrJson, with the roles of t= and l= swapped.
     * It has no separate TF2 retry step; its QR attempt is the first call, which takes
     * requireRenderSafe.
     */
    fun decodeLayoutFromPayloadOrJson(input: String?, requireRenderSafe: Boolean = true): CustomKeyboardLayoutSpec? {
        val raw = input?.trim().orEmpty()
        if (raw.isEmpty()) return null
        ThemeQrCodec.decodeLayoutQrPayload(raw, requireRenderSafe)?.let { return it }
        if (raw.contains("t=") && !raw.contains("l=")) return null
        if (raw.contains("{") && raw.contains("}")) {
            decodeLayoutSafe(raw, requireRenderSafe = requireRenderSafe)?.let { return it }
        }
        val l = when {
            raw.contains("l=") -> raw.substringAfter("l=").substringBefore("&").substringBefore("#")
            else -> raw
        }.trim()
        val uriDecoded = runCatching {
            val padded = l + "=".repeat((4 - l.length % 4) % 4)
            val gz = Base64.getUrlDecoder().decode(padded)
            val bytes = gunzipBounded(gz, 512_000)
            if (bytes == null) null else String(bytes, StandardCharsets.UTF_8)
        }.getOrNull() ?: return null
        return decodeLayoutSafe(uriDecoded, requireRenderSafe = requireRenderSafe)
    }

    /** 剪贴板 / 二维码统一解码入口：配列优先，其次主题 */
    fun decodeAnyFromClipboardOrScan(raw: String?): DecodedThemeOrLayout? {
        // Clipboard text outside 18 to 256,000 characters is ignored before any parsing; this cap
        // is tighter than the 512,000 used by the JSON decoders.
        if (raw.isNullOrBlank() || raw.length < 18 || raw.length > 256_000) return null
        val trimmed = raw.trim()
        // A cheap substring screen: text needs a QR prefix, a share-link scheme, a schema name or
        // recognisable theme or layout keys. Ordinary copied text such as a chat message returns
        // null without any JSON or Base64 work.
        if (!trimmed.contains("TF2:", true) &&
            !trimmed.contains("TFL2:", true) &&
            !trimmed.contains("typefree://theme-preview", true) &&
            !trimmed.contains("typefree.theme", true) &&
            !trimmed.contains("typefree.layout", true) &&
            !(trimmed.contains("\"keyboardCanvas\"") && trimmed.contains("\"keyCapBg\"")) &&
            !trimmed.contains("\"positionedKeys\"") &&
            !(trimmed.contains("\"rows\"") && trimmed.contains("\"widthWeight\""))
        ) {
            return null
        }
        // The layout is tried first and must be render-safe. Theme JSON with a theme schema is
        // rejected by the layout decoder, so it falls through to the theme attempt.
        decodeLayoutFromPayloadOrJson(trimmed, requireRenderSafe = true)?.let {
            return DecodedThemeOrLayout.DecodedLayout(it)
        }
        decodeThemeFromPayloadOrJson(trimmed)?.let {
            return DecodedThemeOrLayout.DecodedTheme(it)
        }
        return null
    }

    /**
     * Returns the span from the first '{' to the last '}'. For example, 'see {"a":1} ok' gives
     * {"a":1}. Text with no such pair returns null, and text already wrapped in braces is returned
     * trimmed as it is.
     */
    internal fun extractJsonObjectIfEmbedded(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) return trimmed
        val start = trimmed.indexOf('{')
        val end = trimmed.lastIndexOf('}')
        if (start >= 0 && end > start) return trimmed.substring(start, end + 1)
        return null
    }

    /**
     * Counts the decompressed bytes as they are read and returns null as soon as the total passes
     * limit, so exactly limit bytes is still accepted. The size is bounded without trusting the
     * gzip header, and corrupt input throws to the caller's runCatching.
     */
    private fun gunzipBounded(gz: ByteArray, limit: Int): ByteArray? {
        GZIPInputStream(ByteArrayInputStream(gz)).use { stream ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var total = 0
            while (true) {
                val n = stream.read(buf)
                if (n < 0) break
                total += n
                if (total > limit) return null
                out.write(buf, 0, n)
            }
            return out.toByteArray()
        }
    }

    /**
     * Each opt helper ignores values of the wrong JSON kind. An explicit JSON null is a JsonNull,
     * not a primitive, so it also yields the fallback.
     */
    private fun optObject(obj: JsonObject, key: String): JsonObject? =
        obj.get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun optArray(obj: JsonObject, key: String): JsonArray? =
        obj.get(key)?.takeIf { it.isJsonArray }?.asJsonArray

    /**
     * Any primitive is accepted, so a number or boolean value comes back as its text form.
     */
    private fun optString(obj: JsonObject, key: String, fallback: String): String =
        obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: fallback

    private fun optStringOrNull(obj: JsonObject, key: String): String? =
        obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * runCatching turns a conversion failure into the fallback instead of letting it escape.
     */
    private fun optBoolean(obj: JsonObject, key: String, fallback: Boolean): Boolean =
        runCatching { obj.get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: fallback }.getOrDefault(fallback)

    /**
     * Unparsable strings and non-finite values such as NaN or Infinity both give the fallback, so
     * no NaN reaches the spec.
     */
    private fun optFloat(obj: JsonObject, key: String, fallback: Float): Float {
        val el = obj.get(key)?.takeIf { it.isJsonPrimitive } ?: return fallback
        return runCatching {
            val v = el.asFloat
            if (v.isFinite()) v else fallback
        }.getOrDefault(fallback)
    }

    /**
     * A fractional JSON number is truncated by Gson's intValue, so 2.7 gives 2, while a string
     * such as "2.7" fails to parse and gives the fallback.
     */
    private fun optInt(obj: JsonObject, key: String, fallback: Int): Int {
        val el = obj.get(key)?.takeIf { it.isJsonPrimitive } ?: return fallback
        return runCatching { el.asInt }.getOrDefault(fallback)
    }

    /**
     * A color may be a raw JSON number, used as a Long without range checks, or a hex string
     * parsed by ThemeContrastAuditor. Booleans, arrays and objects, as well as strings that fail
     * to parse, give the fallback.
     */
    private fun optColor(obj: JsonObject, key: String, fallback: Long): Long {
        val el = obj.get(key) ?: return fallback
        if (!el.isJsonPrimitive) return fallback
        val prim = el.asJsonPrimitive
        return when {
            prim.isNumber -> prim.asLong
            prim.isString -> ThemeContrastAuditor.parseHexColorOrNull(prim.asString) ?: fallback
            else -> fallback
        }
    }

    /**
     * Result type of decodeAnyFromClipboardOrScan. Because the interface is sealed, a when over it
     * needs only these two cases.
     */
    sealed interface DecodedThemeOrLayout {
        data class DecodedLayout(val spec: CustomKeyboardLayoutSpec) : DecodedThemeOrLayout

        data class DecodedTheme(val spec: KeyboardThemeSpec) : DecodedThemeOrLayout
    }
}

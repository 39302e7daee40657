/*
 * Picks the theme and keyboard layout to render, from settings and a Pro entitlement snapshot.
 * Installed custom themes and layouts are stored as JSON array strings; they are read back
 * leniently and written with caps and deduplication, and merged behind the builtin catalogs.
 * resolveRuntimeState has three branches: a live trial for non-Pro users, full Pro with per-app
 * theme rules, and a free tier that swaps premium items for free ones and reports what was held
 * back. Lookups re-parse the stored JSON on each call, so nothing is cached between calls.
 */
package com.elsalin.ime.theme

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.elsalin.core.theme.BuiltinLayoutCatalog
import com.elsalin.core.theme.BuiltinThemeCatalog
import com.elsalin.core.theme.CustomKeyboardLayoutSpec
import com.elsalin.core.theme.KeyboardThemeSpec
import com.elsalin.core.theme.LayoutTopologyValidator
import com.elsalin.core.theme.OverhangMascotKind
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.pro.ProEntitlementSnapshot

/** Resolves which theme + layout the keyboard should actually render (Pro gate + optional trials). */
object ThemeRuntimeResolver {

    /**
     * Blank input or a non-array root gives an empty list, elements the codec rejects are dropped,
     * and any parse exception also yields an empty list. Ids that match ignoring case keep only
     * the first occurrence.
     */
    fun parseInstalledThemes(rawJson: String?): List<KeyboardThemeSpec> {
        if (rawJson.isNullOrBlank()) return emptyList()
        return runCatching {
            val root = JsonParser.parseString(rawJson.trim())
            if (!root.isJsonArray) return emptyList()
            root.asJsonArray.mapNotNull { el ->
                ThemeJsonCodec.decodeThemeSafe(el.toString())
            }.distinctBy { it.id.lowercase() }
        }.getOrElse { emptyList() }
    }

    fun encodeInstalledThemes(list: List<KeyboardThemeSpec>): String {
        val arr = JsonArray()
        // Deduplication runs before the cap, so 70 distinct themes keep the first 64. A theme
        // whose encoded JSON fails to re-parse is skipped without error.
        list.distinctBy { it.id.lowercase() }.take(64).forEach { t ->
            runCatching { arr.add(JsonParser.parseString(ThemeJsonCodec.encodeThemeJson(t, pretty = false))) }
        }
        return arr.toString()
    }

    fun parseInstalledLayouts(rawJson: String?): List<CustomKeyboardLayoutSpec> {
        if (rawJson.isNullOrBlank()) return emptyList()
        return runCatching {
            val root = JsonParser.parseString(rawJson.trim())
            if (!root.isJsonArray) return emptyList()
            root.asJsonArray.mapNotNull { el ->
                ThemeJsonCodec.decodeLayoutSafe(el.toString(), requireRenderSafe = true)
            }.distinctBy { it.id.lowercase() }
        }.getOrElse { emptyList() }
    }

    fun encodeInstalledLayouts(list: List<CustomKeyboardLayoutSpec>): String {
        val arr = JsonArray()
        // Layouts get a lower cap of 48 distinct ids, with the same skip-on-failure rule as
        // themes.
        list.distinctBy { it.id.lowercase() }.take(48).forEach { l ->
            runCatching { arr.add(JsonParser.parseString(ThemeJsonCodec.encodeLayoutJson(l, pretty = false))) }
        }
        return arr.toString()
    }

    fun allAvailableThemes(settings: AppSettings): List<KeyboardThemeSpec> {
        val custom = parseInstalledThemes(settings.installedCustomThemesJson)
        val builtinIds = BuiltinThemeCatalog.ALL_BUILTIN_THEMES.map { it.id.lowercase() }.toSet()
        // Builtins come first, and a custom theme whose id matches a builtin ignoring case is
        // hidden, so the builtin always wins the collision.
        return BuiltinThemeCatalog.ALL_BUILTIN_THEMES + custom.filter { it.id.lowercase() !in builtinIds }
    }

    fun allAvailableLayouts(settings: AppSettings): List<CustomKeyboardLayoutSpec> {
        val custom = parseInstalledLayouts(settings.installedCustomLayoutsJson)
        val builtinIds = BuiltinLayoutCatalog.ALL_BUILTIN_LAYOUTS.map { it.id.lowercase() }.toSet()
        return BuiltinLayoutCatalog.ALL_BUILTIN_LAYOUTS + custom.filter { it.id.lowercase() !in builtinIds }
    }

    fun findTheme(settings: AppSettings, id: String?): KeyboardThemeSpec? {
        // "system_auto" means no explicit theme, and null tells callers to use their own default.
        // The builtin catalog is checked before installed themes.
        if (id.isNullOrBlank() || id.equals("system_auto", ignoreCase = true)) return null
        BuiltinThemeCatalog.findById(id)?.let { return it }
        return parseInstalledThemes(settings.installedCustomThemesJson).firstOrNull { it.id.equals(id.trim(), ignoreCase = true) }
    }

    fun findLayout(settings: AppSettings, id: String?): CustomKeyboardLayoutSpec? {
        // "default" maps to null in the same way. Render safety is checked again here for builtin
        // and installed layouts alike, and an unsafe match gives null with no fallback to another
        // entry.
        if (id.isNullOrBlank() || id.equals("default", ignoreCase = true)) return null
        val candidate = BuiltinLayoutCatalog.findById(id)
            ?: parseInstalledLayouts(settings.installedCustomLayoutsJson).firstOrNull { it.id.equals(id.trim(), ignoreCase = true) }
        return candidate?.takeIf { LayoutTopologyValidator.isRenderSafe(it) }
    }

    private fun respectMascotSetting(theme: KeyboardThemeSpec?, showMascot: Boolean): KeyboardThemeSpec? {
        if (theme == null) return null
        // The copy is only made when the mascot must be hidden, so the original spec is returned
        // unchanged in every other case.
        if (!showMascot && theme.overhangMascot != OverhangMascotKind.NONE) {
            return theme.copy(overhangMascot = OverhangMascotKind.NONE)
        }
        return theme
    }

    fun resolveRuntimeState(
        settings: AppSettings,
        snapshot: ProEntitlementSnapshot,
        targetPackage: String = "",
        nowEpochMs: Long = System.currentTimeMillis(),
    ): ResolvedThemeRuntimeState {
        val trialActive = ProEntitlementManager.isLiveThemeTrialActive(settings, nowEpochMs)
        // Integer division floors to whole seconds, and the floor of 1 keeps an active trial from
        // reporting zero: with 500 ms left, 500 / 1000 = 0, which becomes 1.
        val trialRemaining = if (trialActive) {
            ((settings.themeTrialExpiresAtMs - nowEpochMs) / 1_000L).coerceAtLeast(1L)
        } else {
            0L
        }

        // A trial only overrides anything for users without full Pro. Each preview id falls back
        // to the matching active id when it is unset or unresolvable.
        if (!snapshot.hasFullProAccess && trialActive) {
            return ResolvedThemeRuntimeState(
                effectiveTheme = respectMascotSetting(
                    findTheme(settings, settings.themeTrialPreviewId)
                        ?: findTheme(settings, settings.activeKeyboardThemeId),
                    settings.showThemeMascot,
                ),
                effectiveLayout = findLayout(settings, settings.themeTrialLayoutPreviewId)
                    ?: findLayout(settings, settings.activeCustomLayoutId),
                isLiveTrialActive = true,
                liveTrialRemainingSec = trialRemaining,
                frozenProThemeName = null,
            )
        }

        var effectiveTheme = findTheme(settings, settings.activeKeyboardThemeId)
        val effectiveLayout = findLayout(settings, settings.activeCustomLayoutId)
        var lockedPremiumTheme: String? = null

        if (snapshot.hasFullProAccess) {
            var ruleThemeId: String? = null
            // The rule used is the first entry, in map iteration order, whose key appears anywhere
            // in the package name ignoring case. For example, key "notes" matches
            // "org.sample.notes.app". Rules are read only from the active theme.
            if (targetPackage.isNotBlank() && effectiveTheme != null) {
                ruleThemeId = effectiveTheme.appPackageRules?.entries
                    ?.firstOrNull { targetPackage.contains(it.key, ignoreCase = true) }
                    ?.value
            }
            if (ruleThemeId != null) {
                // If the rule's theme id resolves to nothing, the active theme stays in place.
                findTheme(settings, ruleThemeId)?.let { effectiveTheme = it }
            }
            return ResolvedThemeRuntimeState(
                effectiveTheme = respectMascotSetting(effectiveTheme, settings.showThemeMascot),
                effectiveLayout = effectiveLayout,
                isLiveTrialActive = false,
                liveTrialRemainingSec = 0L,
                frozenProThemeName = null,
            )
        }

        // FREE TIER: keep only free layouts + baseline for locked premium themes.
        val freeLayout = effectiveLayout?.takeIf { it.isFreeTier || ProEntitlementManager.isFreeLayoutId(it.id) }
        // A non-free layout is withheld, so freeLayout is null, and its name is recorded for the
        // caller.
        if (effectiveLayout != null && freeLayout == null) {
            lockedPremiumTheme = effectiveLayout.name
        }

        val activeTheme = effectiveTheme
        // The baseline theme follows the locked theme's dark flag. The mascot setting is not
        // applied to it, and the locked theme's name replaces any recorded layout name.
        if (activeTheme != null && !activeTheme.isFreeTier && !ProEntitlementManager.isFreeThemeId(activeTheme.id)) {
            val baselineTheme = if (activeTheme.colors.isDark) {
                BuiltinThemeCatalog.OBSIDIAN_DARK
            } else {
                BuiltinThemeCatalog.CLASSIC_LIGHT
            }
            return ResolvedThemeRuntimeState(
                effectiveTheme = baselineTheme,
                effectiveLayout = freeLayout,
                isLiveTrialActive = false,
                liveTrialRemainingSec = 0L,
                frozenProThemeName = activeTheme.name,
            )
        }

        // A free or absent theme passes through, still reporting any layout that was held back.
        return ResolvedThemeRuntimeState(
            effectiveTheme = respectMascotSetting(effectiveTheme, settings.showThemeMascot),
            effectiveLayout = freeLayout,
            isLiveTrialActive = false,
            liveTrialRemainingSec = 0L,
            frozenProThemeName = lockedPremiumTheme,
        )
    }
}

/*
 * Covers ThemeContrastAuditor: WCAG contrast ratios on ARGB longs, hex colour parsing and
 * formatting, repair of unreadable key text, and the audit of whole theme specs. tokens() builds a
 * light theme where only the primary key text and the key-cap background vary, so each case
 * isolates that pair. The last test runs the audit over every built-in theme.
 */
package com.elsalin.core.theme

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ThemeContrastAuditorTest {

    /**
     * Colours are ARGB packed into a Long, with alpha in the top byte.
     */
    private val white = 0xFFFFFFFFL
    private val black = 0xFF000000L

    private fun tokens(text: Long, keyBg: Long) = ThemeColorTokens(
        isDark = false,
        keyboardCanvas = 0xFFF0F1F4L,
        keyCapBg = keyBg,
        keyCapSecondaryBg = 0xFFE3E5ECL,
        accentKeyBg = 0xFF18181BL,
        accentKeyText = white,
        keyBorder = 0xFFDFDFE6L,
        keyShadow = 0xFFC6C8D2L,
        keyPopupBg = white,
        keyTextPrimary = text,
        keyTextMuted = 0xFF6E6E75L,
        capsuleTrackBg = 0xFFE9EBF0L,
        capsuleSelectedBg = 0xFFDADAE2L,
        pulseHaloColor = 0xFF18181BL,
        cardElevatedBg = white,
    )

    @Test
    fun contrastFollowsWcagAndIgnoresOrder() {
        // Black against white gives the WCAG maximum, (1.0 + 0.05) / (0.0 + 0.05) = 21.
        assertEquals(21.0, ThemeContrastAuditor.contrastRatio(black, white), 0.01)
        assertEquals(ThemeContrastAuditor.contrastRatio(0xFF336699L, white), ThemeContrastAuditor.contrastRatio(white, 0xFF336699L), 1e-9)
        // Fully transparent and opaque forms of the same RGB give 1.0, so alpha does not enter the
        // ratio.
        assertEquals(1.0, ThemeContrastAuditor.contrastRatio(0x00123456L, 0xFF123456L), 1e-9)
    }

    @Test
    fun hexParsingAcceptsRgbAndArgbOnly() {
        // Six digits are read as RGB with opaque FF alpha added; eight digits are read as ARGB as
        // written, and surrounding spaces and a missing # are accepted.
        assertEquals(0xFF00E5FFL, ThemeContrastAuditor.parseHexColorOrNull("#00E5FF"))
        assertEquals(0x80112233L, ThemeContrastAuditor.parseHexColorOrNull(" 80112233 "))
        // Three-digit shorthand and non-hex digits give null rather than a guessed colour.
        assertNull(ThemeContrastAuditor.parseHexColorOrNull("#00E"))
        assertNull(ThemeContrastAuditor.parseHexColorOrNull("#GG0000"))
        // Formatting keeps all eight digits, alpha included, so parsing the formatted string gives
        // back the same value.
        assertEquals("#0A0B0C0D", ThemeContrastAuditor.formatHexColor(0x0A0B0C0DL))
        assertEquals(0x0A0B0C0DL, ThemeContrastAuditor.parseHexColorOrNull(ThemeContrastAuditor.formatHexColor(0x0A0B0C0DL)))
    }

    @Test
    fun unreadableTextIsRepairedAndReadableTextKept() {
        // Near-white text on a white key is raised to at least MIN_TEXT_CONTRAST, and
        // candidateText is 0 in the result.
        val fixed = ThemeContrastAuditor.ensureReadableTokens(tokens(text = 0xFFEEEEEEL, keyBg = white))
        assertTrue(ThemeContrastAuditor.contrastRatio(fixed.keyTextPrimary, white) >= ThemeContrastAuditor.MIN_TEXT_CONTRAST)
        assertEquals(0L, fixed.candidateText)

        val good = tokens(text = 0xFF18181BL, keyBg = white)
        // Dark text that is already readable on white comes back equal to the input.
        assertEquals(good, ThemeContrastAuditor.ensureReadableTokens(good))
    }

    @Test
    fun auditFlagsLowContrastAndUnsafePaths() {
        // Starts from a built-in theme and breaks two things at once: the text contrast and a
        // sticker path containing markup.
        val bad = BuiltinThemeCatalog.CLASSIC_LIGHT.copy(
            colors = tokens(text = 0xFFEEEEEEL, keyBg = white),
            customStickerPath = "M0 0 L1 1 <script>",
        )
        val issues = ThemeContrastAuditor.auditSpec(bad)
        // Low text contrast is an ERROR, while the unsafe path is only a WARNING.
        assertTrue(issues.any { it.field == "colors.keyTextPrimary" && it.severity == ThemeAuditIssue.Severity.ERROR })
        assertTrue(issues.any { it.field == "customStickerPath" && it.severity == ThemeAuditIssue.Severity.WARNING })
    }

    @Test
    fun builtinThemesPassTheAudit() {
        for (spec in BuiltinThemeCatalog.ALL_BUILTIN_THEMES) {
            val errors = ThemeContrastAuditor.auditSpec(spec).filter { it.severity == ThemeAuditIssue.Severity.ERROR }
            assertTrue("${spec.id}: $errors", errors.isEmpty())
        }
    }
}

/*
 * Exercises LayoutTopologyValidator, the normalized-box compiler and SafeSvgPathValidator on
 * hand-built keyboard layouts. errors() keeps only ERROR-severity audit issues, so warnings never
 * fail these tests. key() places a one-row key at grid coordinates with an optional column span.
 * Each negative case starts from a base layout with no errors and adds or removes a single key, so
 * exactly one issue is expected.
 */
package com.elsalin.core.theme

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LayoutValidationTest {

    private fun errors(spec: CustomKeyboardLayoutSpec) =
        LayoutTopologyValidator.auditLayout(spec).filter { it.severity == ThemeAuditIssue.Severity.ERROR }

    private fun key(role: LayoutKeyRole, text: String, x: Float, y: Float, w: Float = 1f) =
        PositionedLayoutKey(role = role, text = text, colX = x, rowY = y, colSpan = w, rowSpan = 1f)

    @Test
    fun builtinLayoutsAreRenderSafeWithoutErrors() {
        // Every built-in layout must audit without errors and also pass isRenderSafe; the spec id
        // and its error list label any failure.
        for (spec in BuiltinLayoutCatalog.ALL_BUILTIN_LAYOUTS) {
            assertTrue("${spec.id}: ${errors(spec)}", errors(spec).isEmpty())
            assertTrue(spec.id, LayoutTopologyValidator.isRenderSafe(spec))
        }
    }

    @Test
    fun overlapOutOfGridAndMissingBackspaceAreErrors() {
        // Five CHAR keys, a to e, at columns 0 to 4 of row 0.
        val chars = "abcde".mapIndexed { i, ch -> key(LayoutKeyRole.CHAR, ch.toString(), i.toFloat(), 0f) }
        // On a 10x4 grid, backspace spans columns 8-9 of row 1 and a five-wide space sits on row
        // 3, so nothing overlaps or leaves the grid.
        val base = CustomKeyboardLayoutSpec(
            id = "t", name = "t", gridCols = 10f, gridRows = 4f,
            positionedKeys = chars + key(LayoutKeyRole.BACKSPACE, "", 8f, 1f, 2f) + key(LayoutKeyRole.SPACE_SMART, " ", 0f, 3f, 5f),
        )
        assertTrue(errors(base).isEmpty())

        // A key at column 0.5 overlaps both a and b; the overlap issue's field joins the two keys
        // with <->.
        val overlapping = base.copy(positionedKeys = base.positionedKeys + key(LayoutKeyRole.CHAR, "x", 0.5f, 0f))
        assertTrue(errors(overlapping).any { it.field.contains("<->") })

        // Column 9.5 plus width 1 ends at 10.5, past gridCols 10; the base has seven keys (indices
        // 0-6), so the new key is positionedKeys[7].
        val outside = base.copy(positionedKeys = base.positionedKeys + key(LayoutKeyRole.CHAR, "y", 9.5f, 2f))
        assertEquals(listOf("positionedKeys[7]"), errors(outside).map { it.field })

        val noBackspace = base.copy(positionedKeys = base.positionedKeys.filter { it.role != LayoutKeyRole.BACKSPACE })
        assertEquals(listOf("role.backspace"), errors(noBackspace).map { it.field })
        assertFalse(LayoutTopologyValidator.isRenderSafe(noBackspace))
    }

    @Test
    fun keyDraggedToTheGridBottomStillCompiles() {
        val spec = CustomKeyboardLayoutSpec(
            id = "t", name = "t", gridCols = 10f, gridRows = 4f,
            positionedKeys = listOf(key(LayoutKeyRole.CHAR, "a", 0f, 3.8f), key(LayoutKeyRole.BACKSPACE, "", 8f, 0f, 2f)),
        )
        // The key starts at row 3.8 with a span of 1, which would run past the 4-row grid, yet
        // compiling still yields its box, with height 0.08.
        assertEquals(listOf(0.08f), spec.compileNormalizedBoxes().filter { it.text == "a" }.map { it.h })
    }

    @Test
    fun svgPathNeedsMoveFirstSafeCharsAndCommandBudget() {
        // A path is accepted only if it starts with a move command, keeps within the command
        // budget and fits maxLen; the 13-character path here fails at maxLen 8.
        assertTrue(SafeSvgPathValidator.isValidPathData("M0 0 L10 10 Z", maxLen = 280))
        assertFalse(SafeSvgPathValidator.isValidPathData("L0 0 L10 10", maxLen = 280))
        // Three commands exceed maxCommands = 2.
        assertFalse(SafeSvgPathValidator.isValidPathData("M0 0 L1 1 L2 2", maxLen = 280, maxCommands = 2))
        assertFalse(SafeSvgPathValidator.isValidPathData("M0 0 L10 10 Z", maxLen = 8))
        // sanitizeOrEmpty collapses runs of spaces and newlines to single spaces and trims the
        // ends; a path containing url(x) comes back empty.
        assertEquals("M0 0 L1 1", SafeSvgPathValidator.sanitizeOrEmpty("  M0  0\n L1 1 ", maxLen = 280))
        assertEquals("", SafeSvgPathValidator.sanitizeOrEmpty("M0 0 url(x)", maxLen = 280))
    }
}

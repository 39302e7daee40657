/*
 * Maps each QWERTY letter to a secondary action, the badge drawn on the key and whether an upward
 * swipe may fire it, and supplies the helpers that act on that mapping. resolve picks the spec. It
 * switches punctuation to full-width forms when isChinese is true and drops the top-row digit
 * fallbacks when showNumberRow is true. shouldTriggerSwipeUp then tests a gesture against that
 * spec. For CommitPaired actions, formatPairedInsertion builds the inserted text and the cursor
 * offset. shouldRouteBacktickToComposingEngine separately decides whether a backtick goes to the
 * composing engine.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.data.InputScheme
import kotlin.math.abs

object QwertySecondaryKeyMap {

    /**
     * String entry point. An empty key yields null, and only the first character counts, so "ab"
     * resolves exactly like 'a'.
     */
    fun resolve(key: String, isChinese: Boolean, showNumberRow: Boolean = false): SecondaryKeySpec? {
        val first = key.firstOrNull() ?: return null
        return resolve(first.lowercaseChar(), isChinese, showNumberRow)
    }

    /**
     * Case-insensitive: 'A' and 'a' give the same spec, and its keyChar is always lowercase. Every
     * one of the 26 letters maps to a spec, except q through p when showNumberRow is true. Any
     * non-letter character falls to the else branch and returns null.
     */
    fun resolve(keyChar: Char, isChinese: Boolean, showNumberRow: Boolean = false): SecondaryKeySpec? {
        return when (keyChar.lowercaseChar()) {
            'a' -> SecondaryKeySpec(
                keyChar = 'a',
                displayBadge = "全",
                allowSwipeUp = false,
                action = SecondaryKeyAction.EditorShortcut(EditorShortcutAction.SELECT_ALL)
            )
            's' -> SecondaryKeySpec(
                keyChar = 's',
                displayBadge = "@",
                allowSwipeUp = true,
                action = SecondaryKeyAction.CommitSymbol("@")
            )
            'd' -> SecondaryKeySpec(
                keyChar = 'd',
                displayBadge = "#",
                allowSwipeUp = true,
                action = SecondaryKeyAction.CommitSymbol("#")
            )
            'f' -> {
                // Chinese mode commits the yuan sign instead of the dollar sign, and the badge
                // always shows the same symbol that is committed.
                val symbol = if (isChinese) "¥" else "$"
                SecondaryKeySpec(
                    keyChar = 'f',
                    displayBadge = symbol,
                    allowSwipeUp = true,
                    action = SecondaryKeyAction.CommitSymbol(symbol)
                )
            }
            'g' -> SecondaryKeySpec(
                keyChar = 'g',
                displayBadge = "~",
                allowSwipeUp = true,
                action = SecondaryKeyAction.CommitSymbol("~")
            )
            'h' -> SecondaryKeySpec(
                keyChar = 'h',
                displayBadge = "-",
                allowSwipeUp = true,
                action = SecondaryKeyAction.CommitSymbol("-")
            )
            'k' -> {
                // Chinese mode uses full-width parentheses, but the badge stays the ASCII "()" in
                // both modes, so it does not show which pair will be committed.
                val open = if (isChinese) "（" else "("
                val close = if (isChinese) "）" else ")"
                SecondaryKeySpec(
                    keyChar = 'k',
                    displayBadge = "()",
                    allowSwipeUp = true,
                    action = SecondaryKeyAction.CommitPaired(open = open, close = close)
                )
            }
            'l' -> {
                val symbol = if (isChinese) "：" else ":"
                SecondaryKeySpec(
                    keyChar = 'l',
                    displayBadge = symbol,
                    allowSwipeUp = true,
                    action = SecondaryKeyAction.CommitSymbol(symbol)
                )
            }
            'j' -> {
                // Chinese mode uses distinct curly opening and closing quotes. ASCII mode uses the
                // straight double quote for both halves.
                val open = if (isChinese) "“" else "\""
                val close = if (isChinese) "”" else "\""
                // The badge shows both halves, so it matches the committed pair in either mode.
                val badge = if (isChinese) "“”" else "\"\""
                SecondaryKeySpec(
                    keyChar = 'j',
                    displayBadge = badge,
                    allowSwipeUp = true,
                    action = SecondaryKeyAction.CommitPaired(open = open, close = close)
                )
            }
            'b' -> {
                // In Chinese mode the slash is swapped for the enumeration comma rather than for a
                // full-width slash.
                val symbol = if (isChinese) "、" else "/"
                SecondaryKeySpec(
                    keyChar = 'b',
                    displayBadge = symbol,
                    allowSwipeUp = true,
                    action = SecondaryKeyAction.CommitSymbol(symbol)
                )
            }
            'n' -> {
                val symbol = if (isChinese) "！" else "!"
                SecondaryKeySpec(
                    keyChar = 'n',
                    displayBadge = symbol,
                    allowSwipeUp = true,
                    action = SecondaryKeyAction.CommitSymbol(symbol)
                )
            }
            'm' -> {
                val symbol = if (isChinese) "？" else "?"
                SecondaryKeySpec(
                    keyChar = 'm',
                    displayBadge = symbol,
                    allowSwipeUp = true,
                    action = SecondaryKeyAction.CommitSymbol(symbol)
                )
            }
            'c' -> SecondaryKeySpec(
                keyChar = 'c',
                displayBadge = "复",
                allowSwipeUp = false,
                action = SecondaryKeyAction.EditorShortcut(EditorShortcutAction.COPY)
            )
            'x' -> SecondaryKeySpec(
                keyChar = 'x',
                displayBadge = "剪",
                allowSwipeUp = false,
                action = SecondaryKeyAction.EditorShortcut(EditorShortcutAction.CUT)
            )
            'v' -> SecondaryKeySpec(
                keyChar = 'v',
                displayBadge = "粘",
                allowSwipeUp = false,
                action = SecondaryKeyAction.EditorShortcut(EditorShortcutAction.PASTE)
            )
            'q' -> {
                // Top-row letters fall back to digits in keyboard order, q=1 through p=0, only
                // when no number row is shown. With the row visible, these letters return null, so
                // neither a badge nor a swipe action is offered.
                if (showNumberRow) {
                    null
                } else {
                    SecondaryKeySpec(
                        keyChar = 'q',
                        displayBadge = "1",
                        allowSwipeUp = true,
                        action = SecondaryKeyAction.CommitSymbol("1")
                    )
                }
            }
            'w' -> {
                if (showNumberRow) {
                    null
                } else {
                    SecondaryKeySpec(
                        keyChar = 'w',
                        displayBadge = "2",
                        allowSwipeUp = true,
                        action = SecondaryKeyAction.CommitSymbol("2")
                    )
                }
            }
            'e' -> {
                if (showNumberRow) {
                    null
                } else {
                    SecondaryKeySpec(
                        keyChar = 'e',
                        displayBadge = "3",
                        allowSwipeUp = true,
                        action = SecondaryKeyAction.CommitSymbol("3")
                    )
                }
            }
            'r' -> {
                if (showNumberRow) {
                    null
                } else {
                    SecondaryKeySpec(
                        keyChar = 'r',
                        displayBadge = "4",
                        allowSwipeUp = true,
                        action = SecondaryKeyAction.CommitSymbol("4")
                    )
                }
            }
            't' -> {
                if (showNumberRow) {
                    null
                } else {
                    SecondaryKeySpec(
                        keyChar = 't',
                        displayBadge = "5",
                        allowSwipeUp = true,
                        action = SecondaryKeyAction.CommitSymbol("5")
                    )
                }
            }
            'y' -> {
                if (showNumberRow) {
                    null
                } else {
                    SecondaryKeySpec(
                        keyChar = 'y',
                        displayBadge = "6",
                        allowSwipeUp = true,
                        action = SecondaryKeyAction.CommitSymbol("6")
                    )
                }
            }
            'u' -> {
                if (showNumberRow) {
                    null
                } else {
                    SecondaryKeySpec(
                        keyChar = 'u',
                        displayBadge = "7",
                        allowSwipeUp = true,
                        action = SecondaryKeyAction.CommitSymbol("7")
                    )
                }
            }
            'i' -> {
                if (showNumberRow) {
                    null
                } else {
                    SecondaryKeySpec(
                        keyChar = 'i',
                        displayBadge = "8",
                        allowSwipeUp = true,
                        action = SecondaryKeyAction.CommitSymbol("8")
                    )
                }
            }
            'o' -> {
                if (showNumberRow) {
                    null
                } else {
                    SecondaryKeySpec(
                        keyChar = 'o',
                        displayBadge = "9",
                        allowSwipeUp = true,
                        action = SecondaryKeyAction.CommitSymbol("9")
                    )
                }
            }
            'p' -> {
                if (showNumberRow) {
                    null
                } else {
                    SecondaryKeySpec(
                        keyChar = 'p',
                        displayBadge = "0",
                        allowSwipeUp = true,
                        action = SecondaryKeyAction.CommitSymbol("0")
                    )
                }
            }
            'z' -> SecondaryKeySpec(
                keyChar = 'z',
                displayBadge = "`",
                allowSwipeUp = true,
                action = SecondaryKeyAction.CommitSymbol("`")
            )
            else -> null
        }
    }

    /**
     * Returns true only for a non-null spec with allowSwipeUp, a positive threshold and an upward,
     * mostly vertical move, where upward means a negative dy. With thresholdPx = 40, dy = -50 and
     * dx = 20 triggers. dy = -50 and dx = 60 does not, because the horizontal movement dominates,
     * and dy = -30 falls short of the threshold. The a, c, x and v specs never trigger because
     * they disallow swipe-up, and a zero threshold never triggers either.
     */
    fun shouldTriggerSwipeUp(
        spec: SecondaryKeySpec?,
        dxPx: Float,
        dyPx: Float,
        thresholdPx: Float
    ): Boolean {
        // Upward swipe past the threshold that is more vertical than horizontal
        return spec != null &&
            spec.allowSwipeUp &&
            thresholdPx > 0f &&
            dyPx <= -thresholdPx &&
            abs(dyPx) > abs(dxPx)
    }

    /**
     * @return Pair(inserted text, cursor offset from inserted start)
     */
    fun formatPairedInsertion(
        open: String,
        close: String,
        selectedText: String = ""
    ): Pair<String, Int> {
        // With a selection, the selected text is wrapped and the cursor lands after the closing
        // half. For example, "(", ")" and "ab" give "(ab)" with offset 4.
        if (selectedText.isNotEmpty()) {
            val inserted = "$open$selectedText$close"
            return inserted to inserted.length
        }
        // Without a selection, the empty pair is inserted and the cursor sits between the halves.
        // For example, "(" and ")" give "()" with offset 1. Offsets are String lengths in UTF-16
        // units, so each full-width or curly character counts as 1.
        val inserted = "$open$close"
        return inserted to open.length
    }

    /**
     * isChineseMode defaults to true, so callers that omit it only test the other three
     * conditions.
     */
    fun shouldRouteBacktickToComposingEngine(
        symbol: String,
        inputScheme: InputScheme,
        isComposing: Boolean,
        isChineseMode: Boolean = true
    ): Boolean {
        // All four conditions must hold: the symbol is exactly a backtick, the scheme is
        // FLYPY_TABLE, Chinese mode is on and a composition is in progress. Any other symbol or
        // scheme, or no active composition, returns false.
        return symbol == "`" && inputScheme == InputScheme.FLYPY_TABLE && isChineseMode && isComposing
    }
}

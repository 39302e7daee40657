/*
 * Finds an arithmetic expression at the end of the text before the cursor and evaluates it.
 * evaluateTrailing looks at the last 64 characters, drops one trailing '=' or '＝', and scans
 * backwards while balancing parentheses to find where the expression starts. It returns null when
 * a letter or underscore sits directly before the expression, or when the expression has no binary
 * operator. Otherwise it hands the expression to SafeMathEvaluator.evaluateFormatted. The private
 * predicates classify characters during the scan and the operator check.
 */
package com.elsalin.ime.ime.predict

import com.elsalin.core.ime.enhancer.SafeMathEvaluator

object PassiveCalculatorHelper {
    /**
     * Bounds the backward scan, so text from further back than this is never considered.
     */
    private const val MAX_LOOKBACK_CHARS = 64
    /**
     * Includes the full-width × and ÷ as well as ASCII operators.
     */
    private const val OPERATORS = "+-*/%^×÷"

    fun evaluateTrailing(textBeforeCursor: String): PassiveCalculationResult? {
        if (textBeforeCursor.isEmpty()) return null
        val candidateWindow = textBeforeCursor.takeLast(MAX_LOOKBACK_CHARS)
        if (candidateWindow.isEmpty()) return null
        // 末尾是空白字符时不进行被动计算
        if (candidateWindow.last().isWhitespace()) return null

        var expressionSeed = candidateWindow
        val hasEqualSuffix =
            expressionSeed.endsWith('=') || expressionSeed.endsWith('＝')
        if (hasEqualSuffix) {
            // Removes exactly one equals sign and then trailing spaces, so "1+2 =" becomes "1+2".
            expressionSeed = expressionSeed.dropLast(1).trimEnd()
        }
        if (expressionSeed.isEmpty()) return null

        // 从末尾向前扫描，找出末尾表达式部分的起点
        var cursor = expressionSeed.length - 1
        var openParen = 0
        // Holds the character accepted just to the right of the current position, which the space
        // rule needs.
        var previousChar: Char? = null
        while (cursor >= 0) {
            val current = expressionSeed[cursor]
            when {
                current == ')' || current == '）' -> {
                    openParen++
                    previousChar = current
                    cursor--
                }
                current == '(' || current == '（' -> {
                    // An opening bracket with no matching closer ends the scan, so "(1+2" yields
                    // "1+2".
                    if (openParen == 0) break
                    openParen--
                    previousChar = current
                    cursor--
                }
                current == ' ' -> {
                    val prev = if (cursor - 1 >= 0) expressionSeed[cursor - 1] else null
                    // A space between two operands splits them: in "3 4+5" the scan stops there
                    // and the expression is "4+5".
                    if (prev != null && previousChar != null &&
                        isOperandEndChar(prev) && isOperandStartChar(previousChar)
                    ) {
                        break
                    }
                    cursor--
                }
                isExpressionBodyChar(current) -> {
                    previousChar = current
                    cursor--
                }
                else -> break
            }
        }

        // cursor now rests on the first rejected character, or -1 if the whole seed was accepted.
        var expressionStart = cursor + 1
        while (expressionStart < expressionSeed.length &&
            expressionSeed[expressionStart].isWhitespace()
        ) {
            expressionStart++
        }
        if (expressionStart >= expressionSeed.length) return null

        // 若表达式前紧挨着字母或下划线，视为普通英文上下文，不触发被动计算
        if (expressionStart > 0) {
            val leadingChar = expressionSeed[expressionStart - 1]
            if ((leadingChar in 'a'..'z') || (leadingChar in 'A'..'Z') || leadingChar == '_') {
                return null
            }
        }

        val expression = expressionSeed.substring(expressionStart).trim()
        // Rejects input such as "-5", where no operator follows a digit or ')'.
        if (expression.isEmpty() || !hasBinaryOperator(expression)) return null

        val formatted = SafeMathEvaluator.evaluateFormatted(expression) ?: return null
        // Shows a negative zero result as plain "0".
        val normalized =
            if (formatted == "-0") "0" else formatted

        return PassiveCalculationResult(
            expression = expression,
            formattedResult = normalized,
            endsWithEquals = hasEqualSuffix,
        )
    }

    private fun isExpressionBodyChar(ch: Char): Boolean {
        return ch in '0'..'9' ||
            ch == '.' ||
            ch == ' ' ||
            ch in OPERATORS
    }

    /**
     * Returns true at the first operator that follows a digit or closing bracket; for "2*3" that
     * is '*'.
     */
    private fun hasBinaryOperator(expr: String): Boolean {
        var digitSeen = false
        for (i in expr.indices) {
            val ch = expr[i]
            when {
                ch in '0'..'9' || ch == ')' || ch == '）' -> {
                    digitSeen = true
                }
                ch in OPERATORS && digitSeen -> {
                    return true
                }
            }
        }
        return false
    }

    private fun isOperandEndChar(ch: Char): Boolean {
        return ch in '0'..'9' || ch == '.' || ch == ')' || ch == '）'
    }

    private fun isOperandStartChar(ch: Char): Boolean {
        return ch in '0'..'9' || ch == '.' || ch == '(' || ch == '（'
    }
}

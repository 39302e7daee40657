/*
 * Finds a calculable expression at the end of the text before the cursor and evaluates it.
 * detectTrailingExpression keeps at most the last 96 characters and drops one trailing equals
 * sign. It scans left over math characters, requires a binary operator, and passes the substring
 * to evaluateFormatted. evaluateFormatted normalizes ×, ÷ and full-width brackets, checks every
 * character against a fixed set, runs the recursive-descent Parser and formats the double. Parse
 * errors, division or remainder by zero and non-finite results all come back as null, never as an
 * exception.
 */
package com.elsalin.core.ime.enhancer

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.pow

/**
 * 被动联想 — 计算类：从光标前文本识别“形如 1+2 的表达式”，绝不执行无关命令。
 */
object SafeMathEvaluator {

    /**
     * 从光标前文本末尾向左截取可计算子串，忽略前面的中英文聊天噪声。
     * 例如「理物你絮叨一下什么OS来着 1+2」→ 提取「1+2」。
     */
    @JvmStatic
    fun detectTrailingExpression(surroundingText: String): PassiveMathSuggestion? {
        if (surroundingText.isEmpty()) return null
        // Only the last 96 characters are examined, which matches the 96-character cap in
        // evaluateFormatted.
        val trimmed = if (surroundingText.length > 96) {
            surroundingText.takeLast(96)
        } else {
            surroundingText
        }
        // A trailing space or newline means the expression is no longer being typed, so nothing is
        // suggested.
        if (trimmed.last().isWhitespace()) return null

        // Both ASCII and full-width equals count. The sign is kept out of the scan by shortening
        // length and is reported through endsWithEquals.
        val hadEquals = trimmed.endsWith('=') || trimmed.endsWith('＝')
        var length = trimmed.length
        if (hadEquals) length--
        if (length <= 0) return null

        var start = length - 1
        // 最近一次看到的（右侧）非空格字符
        var right: Char? = null
        // When the loop ends, start points at the first character that is not part of the
        // expression, which is why the substring begins at start + 1.
        while (start >= 0 && isMathExpressionChar(trimmed[start])) {
            val candidate = trimmed[start]
            // 两个操作数之间只隔空格时视为两段，停止向左扩展。
            if (candidate == ' ') {
                // Runs of spaces are skipped to reach the nearest non-space on the left. For "12
                // 34", left is '2' and right is '3', so the scan stops and leaves "34". For "1 +
                // 2", the operator sits next to the spaces, so the scan carries on.
                var j = start - 1
                while (j >= 0 && trimmed[j] == ' ') j--
                val left = if (j >= 0) trimmed[j] else null
                if (left != null && right != null) {
                    if (isOperandEndChar(left) && isOperandStartChar(right)) {
                        break
                    }
                }
            } else {
                right = candidate
            }
            start--
        }
        // trim removes any spaces the scan consumed at the left edge.
        val core = trimmed.substring(start + 1, length).trim()
        if (core.isEmpty() || core.length > 96) return null
        if (!hasArithmeticOperator(core)) return null
        val result = evaluateFormatted(core) ?: return null
        return PassiveMathSuggestion(
            expression = core,
            formattedResult = result,
            endsWithEquals = hadEquals,
        )
    }

    private fun isMathExpressionChar(ch: Char): Boolean {
        return ch in '0'..'9' ||
            ch in ".+-*/%^×÷()（）" ||
            ch == ' '
    }

    /**
     * Requires a binary operator so that a bare number such as "5" or "-5" is not offered as a
     * result.
     */
    private fun hasArithmeticOperator(expr: String): Boolean {
        var prev: Char? = null
        for (ch in expr) {
            if (ch == ' ') continue
            if (ch == '*' || ch == '/' || ch == '^' ||
                ch == '%' || ch == '×' || ch == '÷'
            ) {
                return true
            }
            // A + or - counts only after a digit or closing bracket, with spaces ignored: "3 - 2"
            // passes, "-3" does not.
            if ((ch == '+' || ch == '-') && prev != null &&
                (prev.isDigit() || prev == ')' || prev == '）')
            ) {
                return true
            }
            prev = ch
        }
        return false
    }

    fun evaluateFormatted(expression: String): String? {
        if (expression.isBlank() || expression.length > 96) return null
        val normalized = expression
            .replace('×', '*')
            .replace('÷', '/')
            .replace('（', '(')
            .replace('）', ')')
            .replace(" ", "")
        // 只允许：数字、小数点、+ - * / %^() 与运算符号
        if (!normalized.any { it.isDigit() }) return null
        // Letters and any other symbols fail here. Full-width equals is not in the set, so callers
        // must remove it first.
        if (!normalized.all { it in "0123456789.+-*/%^()" }) return null

        // runCatching also catches the NumberFormatException from a lone "." in parsePrimary.
        val value = runCatching { Parser(normalized).parseFull() }.getOrNull() ?: return null
        if (value.isNaN() || value.isInfinite()) return null

        // Rounds to 8 decimal places half-up, then drops trailing zeros. For example, 1/3 gives
        // "0.33333333", 2.50 gives "2.5", and 10.0 gives "10" because toPlainString avoids "1E+1".
        return BigDecimal.valueOf(value)
            .setScale(8, RoundingMode.HALF_UP)
            .stripTrailingZeros()
            .toPlainString()
    }

    private fun isOperandEndChar(ch: Char): Boolean {
        return ch in '0'..'9' || ch == '.' || ch == ')' || ch == '）'
    }

    private fun isOperandStartChar(ch: Char): Boolean {
        return ch in '0'..'9' || ch == '.' || ch == '(' || ch == '（'
    }

    /** 简单递归下降解析器。 */
    private class Parser(private val s: String) {
        /**
         * All parse methods share this cursor and each one consumes characters from it in turn.
         */
        private var pos = 0

        fun parseFull(): Double {
            val v = parseAddSub()
            // Leftover input such as the ')' in "1+2)" makes the whole expression fail.
            if (pos != s.length) throw IllegalArgumentException("Unexpected token at $pos")
            return v
        }

        /**
         * Loops left-associatively, so "8-3-2" gives 3, not 7.
         */
        private fun parseAddSub(): Double {
            var x = parseMulDiv()
            while (pos < s.length) {
                when (s[pos]) {
                    '+' -> {
                        pos++
                        x += parseMulDiv()
                    }
                    '-' -> {
                        pos++
                        x -= parseMulDiv()
                    }
                    else -> break
                }
            }
            return x
        }

        private fun parseMulDiv(): Double {
            var x = parsePower()
            while (pos < s.length) {
                when (s[pos]) {
                    '*' -> {
                        pos++
                        x *= parsePower()
                    }
                    '/' -> {
                        pos++
                        val d = parsePower()
                        // Exact zero is rejected, so "1/0" yields null instead of Infinity.
                        if (d == 0.0) throw ArithmeticException("Div by zero")
                        x /= d
                    }
                    '%' -> {
                        pos++
                        val d = parsePower()
                        if (d == 0.0) throw ArithmeticException("Mod by zero")
                        // Double remainder takes the sign of the dividend: -7 % 3 gives -1.0.
                        x %= d
                    }
                    else -> break
                }
            }
            return x
        }

        private fun parsePower(): Double {
            // Unary minus binds tighter than ^, so "-2^2" evaluates as (-2)^2 = 4.
            var x = parseUnary()
            if (pos < s.length && s[pos] == '^') {
                pos++
                val e = parsePower() // 右结合
                x = x.pow(e)
            }
            return x
        }

        /**
         * Signs may repeat: "--3" is 3 and "+-3" is -3.
         */
        private fun parseUnary(): Double {
            if (pos < s.length && s[pos] == '+') {
                pos++
                return parseUnary()
            }
            if (pos < s.length && s[pos] == '-') {
                pos++
                return -parseUnary()
            }
            return parsePrimary()
        }

        private fun parsePrimary(): Double {
            if (pos >= s.length) throw IllegalArgumentException("Unexpected end")
            if (s[pos] == '(') {
                pos++
                val v = parseAddSub()
                if (pos >= s.length || s[pos] != ')') throw IllegalArgumentException("Missing ')'")
                pos++
                return v
            }
            val start = pos
            var hasDot = false
            // Accepts at most one dot. In "1.2.3" the second dot is left unconsumed, so parseFull
            // fails.
            while (pos < s.length && (s[pos].isDigit() || (!hasDot && s[pos] == '.'))) {
                if (s[pos] == '.') hasDot = true
                pos++
            }
            // Reached for input such as "*3" or "()", where no digit or dot starts the operand.
            if (start == pos) throw IllegalArgumentException("Expected number")
            return s.substring(start, pos).toDouble()
        }
    }
}

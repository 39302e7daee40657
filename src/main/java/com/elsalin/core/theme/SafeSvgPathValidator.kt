package com.elsalin.core.theme

/**
 * Validates SVG path data before it is used.
 *
 * A strict character allow-list plus length and command-count bounds reject malformed
 * or overly complex paths.
 */
object SafeSvgPathValidator {
    const val MAX_BACKDROP_PATH_LEN = 640
    const val MAX_STICKER_PATH_LEN = 280

    /**
     * Caps every path at 640 characters and needs at least 4, whatever maxLen is.
     */
    private val SAFE_SVG_PATH_REGEX = Regex("^[MmLlHhVvCcSsQqTtAaZz0-9.,\\s+-]{4,640}$")
    private val CMD_COUNT_REGEX = Regex("[MmLlHhVvCcSsQqTtAaZz]")

    fun isValidPathData(raw: String?, maxLen: Int, maxCommands: Int = 64): Boolean {
        if (raw.isNullOrBlank()) return false
        val s = raw.trim()
        if (s.length > maxLen) return false
        if (!SAFE_SVG_PATH_REGEX.matches(s)) return false
        val start = s[0]
        if (start != 'M' && start != 'm') return false
        val cmds = CMD_COUNT_REGEX.findAll(s).count()
        // Requires the leading move plus at least one more command.
        return cmds in 2..maxCommands
    }

    fun sanitizeOrEmpty(raw: String?, maxLen: Int, maxCommands: Int = 64): String {
        // Whitespace runs collapse to single spaces before the length is checked.
        val trimmed = raw?.trim()?.replace(Regex("\\s+"), " ") ?: return ""
        return if (isValidPathData(trimmed, maxLen, maxCommands)) trimmed else ""
    }
}

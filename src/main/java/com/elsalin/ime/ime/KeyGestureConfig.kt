/*
 * Builds the default swipe-up and long-press bindings for the 26 letter keys and converts a
 * KeyGestureProfile to and from a compact JSON form. toJson writes two objects, "swipeUp" and
 * "longPress", each mapping a lowercase letter to a binding object. toDeltaJson writes the same
 * shape but keeps only the keys that differ from a baseline. fromJson reads that shape with the
 * private MiniJsonParser, copies the fallback profile's maps and overlays each valid entry, so
 * partial or delta JSON still yields a full profile. Blank input or any parse failure returns the
 * fallback as is.
 */
package com.elsalin.ime.ime

import java.util.Locale

/**
 * 按键手势配置辅助工具：
 * - 默认手势（全键布局）
 * - JSON 序列化（导入/导出基础）
 */
object KeyGestureConfig {

    /**
     * This order fixes which keys toDeltaJson examines and the order of its output; keys outside
     * this list are never compared.
     */
    val ALL_QWERTY_KEYS: List<Char> = listOf(
        'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p',
        'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l',
        'z', 'x', 'c', 'v', 'b', 'n', 'm'
    )

    /**
     * Both maps cover all 26 letters. Swipe-up bindings do not depend on isChinese. Only
     * long-press f, j, k, l, b, n and m switch between full-width and ASCII forms: for example, f
     * commits "¥" when isChinese is true and "$" otherwise.
     */
    fun defaultProfile(isChinese: Boolean, showNumberRow: Boolean = false): KeyGestureProfile {
        // linkedMapOf keeps the q-to-m insertion order, and toJson reproduces that order in the
        // exported object.
        val swipeUp = linkedMapOf<Char, KeyGestureBinding>(
            'q' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "：“", label = "：“"),
            'w' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "？", label = "？"),
            'e' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "（", label = "（"),
            'r' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "）", label = "）"),
            't' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "\t", label = "Tab"),
            'y' to KeyGestureBinding(KeyGestureActionType.COMMIT_PAIRED, text = "《", rightText = "》", label = "《》"),
            'u' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "『", label = "『"),
            // i 上划为功能键“撤回”
            'i' to KeyGestureBinding(KeyGestureActionType.UNDO_LAST, label = "撤回"),
            'o' to KeyGestureBinding(KeyGestureActionType.COMMIT_PAIRED, text = "「", rightText = "」", label = "「」"),
            'p' to KeyGestureBinding(KeyGestureActionType.COMMIT_PAIRED, text = "『", rightText = "』", label = "『』"),
            'a' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "！", label = "！"),
            's' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "……", label = "……"),
            'd' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "、", label = "、"),
            // f 上划为功能键“重复”
            'f' to KeyGestureBinding(KeyGestureActionType.REPEAT_LAST, label = "重复"),
            'g' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "·", label = "·"),
            'h' to KeyGestureBinding(KeyGestureActionType.COMMIT_PAIRED, text = "[", rightText = "]", label = "[]"),
            'j' to KeyGestureBinding(KeyGestureActionType.COMMIT_PAIRED, text = "“", rightText = "”", label = "“”"),
            'k' to KeyGestureBinding(KeyGestureActionType.COMMIT_PAIRED, text = "（", rightText = "）", label = "（）"),
            'l' to KeyGestureBinding(KeyGestureActionType.COMMIT_PAIRED, text = "〔", rightText = "〕", label = "〔〕"),
            'z' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "”", label = "”"),
            'x' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "→", label = "→"),
            'c' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "’", label = "’"),
            'v' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "——", label = "——"),
            'b' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "　", label = "全角"),
            'n' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "=", label = "="),
            'm' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "@", label = "@")
        )

        // The top row gives the digits 1 to 0 in key order. a, x, c and v carry editor shortcuts
        // instead of text, so their text stays at the binding's default.
        val longPress = linkedMapOf<Char, KeyGestureBinding>(
            'q' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "1", label = "1"),
            'w' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "2", label = "2"),
            'e' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "3", label = "3"),
            'r' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "4", label = "4"),
            't' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "5", label = "5"),
            'y' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "6", label = "6"),
            'u' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "7", label = "7"),
            'i' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "8", label = "8"),
            'o' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "9", label = "9"),
            'p' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "0", label = "0"),
            'a' to KeyGestureBinding(
                KeyGestureActionType.EDITOR_SHORTCUT,
                editorShortcut = EditorShortcutAction.SELECT_ALL,
                label = "全"
            ),
            's' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "@", label = "@"),
            'd' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "#", label = "#"),
            'f' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, if (isChinese) "¥" else "$", label = if (isChinese) "¥" else "$"),
            'g' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "~", label = "~"),
            'h' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "-", label = "-"),
            'j' to KeyGestureBinding(
                KeyGestureActionType.COMMIT_PAIRED,
                text = if (isChinese) "“" else "\"",
                rightText = if (isChinese) "”" else "\"",
                label = if (isChinese) "“”" else "\"\""
            ),
            'k' to KeyGestureBinding(
                KeyGestureActionType.COMMIT_PAIRED,
                text = if (isChinese) "（" else "(",
                rightText = if (isChinese) "）" else ")",
                label = if (isChinese) "（）" else "()"
            ),
            'l' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, if (isChinese) "：" else ":", label = if (isChinese) "：" else ":"),
            'z' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, "`", label = "`"),
            'x' to KeyGestureBinding(
                KeyGestureActionType.EDITOR_SHORTCUT,
                editorShortcut = EditorShortcutAction.CUT,
                label = "剪"
            ),
            'c' to KeyGestureBinding(
                KeyGestureActionType.EDITOR_SHORTCUT,
                editorShortcut = EditorShortcutAction.COPY,
                label = "复"
            ),
            'v' to KeyGestureBinding(
                KeyGestureActionType.EDITOR_SHORTCUT,
                editorShortcut = EditorShortcutAction.PASTE,
                label = "粘"
            ),
            'b' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, if (isChinese) "、" else "/", label = if (isChinese) "、" else "/"),
            'n' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, if (isChinese) "！" else "!", label = if (isChinese) "！" else "!"),
            'm' to KeyGestureBinding(KeyGestureActionType.COMMIT_TEXT, if (isChinese) "？" else "?", label = if (isChinese) "？" else "?")
        )

        return KeyGestureProfile(swipeUpMap = swipeUp, longPressMap = longPress)
    }

    /**
     * The output has no whitespace. Example: a swipeUp holding only 'w' as COMMIT_TEXT "？", with
     * an empty longPress, gives
     * {"swipeUp":{"w":{"type":"COMMIT_TEXT","text":"？","rightText":"","label":"？"}},"longPress":{}}.
     */
    fun toJson(profile: KeyGestureProfile): String {
        val sb = StringBuilder(1024)
        sb.append('{')
        sb.append("\"swipeUp\":")
        appendBindingMapJson(sb, profile.swipeUpMap)
        sb.append(',')
        sb.append("\"longPress\":")
        appendBindingMapJson(sb, profile.longPressMap)
        sb.append('}')
        return sb.toString()
    }

    /**
     * 导出“手势差异”JSON：仅包含相对 baseline 有变化的键。
     *
     * 返回空字符串表示与 baseline 没有差异。
     */
    fun toDeltaJson(profile: KeyGestureProfile, baseline: KeyGestureProfile = defaultProfile(true, false)): String {
        // A key is recorded when the profile has a binding for it that is not equal to the
        // baseline's binding, or when the baseline has none. A key the profile lacks is never
        // recorded, even if the baseline has it. The baseline defaults to the Chinese default
        // profile.
        val swipeUpDelta = LinkedHashMap<Char, KeyGestureBinding>()
        val longPressDelta = LinkedHashMap<Char, KeyGestureBinding>()

        ALL_QWERTY_KEYS.forEach { k ->
            val su = profile.swipeUpMap[k]
            if (su != null && su != baseline.swipeUpMap[k]) {
                swipeUpDelta[k] = su
            }
            val lp = profile.longPressMap[k]
            if (lp != null && lp != baseline.longPressMap[k]) {
                longPressDelta[k] = lp
            }
        }

        // An empty string means no difference. fromJson treats blank input as "use the fallback",
        // so passing this result back restores the fallback.
        if (swipeUpDelta.isEmpty() && longPressDelta.isEmpty()) return ""
        return toJson(KeyGestureProfile(swipeUpMap = swipeUpDelta, longPressMap = longPressDelta))
    }

    /**
     * The fallback defaults to the Chinese default profile. Letters absent from the JSON keep the
     * fallback's binding, so a delta from toDeltaJson applied over the same baseline restores the
     * full profile.
     */
    fun fromJson(json: String, fallback: KeyGestureProfile = defaultProfile(true)): KeyGestureProfile {
        if (json.isBlank()) return fallback
        val root = runCatching { MiniJsonParser(json).parseObject() }.getOrNull() ?: return fallback

        // The overlay writes into these copies, which keeps the fallback's own maps out of the
        // merge.
        val swipe = LinkedHashMap(fallback.swipeUpMap)
        val press = LinkedHashMap(fallback.longPressMap)

        (root["swipeUp"] as? Map<*, *>)?.let { applyParsedMap(it, swipe) }
        (root["longPress"] as? Map<*, *>)?.let { applyParsedMap(it, press) }

        return KeyGestureProfile(swipeUpMap = swipe, longPressMap = press)
    }

    /**
     * Entries are dropped silently in four cases: the key is not a string, the key after trim and
     * lowercase is not one a–z letter, the value is not an object, or parseBindingObject rejects
     * it. For example, " Q " is applied to 'q', while "qq" or "1" is skipped. If two raw keys
     * normalise to the same letter, the one iterated later wins.
     */
    private fun applyParsedMap(rawMap: Map<*, *>, target: MutableMap<Char, KeyGestureBinding>) {
        rawMap.forEach { (k, v) ->
            val key = (k as? String)?.trim()?.lowercase() ?: return@forEach
            if (key.length != 1 || key[0] !in 'a'..'z') return@forEach
            val objMap = v as? Map<*, *> ?: return@forEach
            val binding = parseBindingObject(objMap) ?: return@forEach
            target[key[0]] = binding
        }
    }

    /**
     * "type" is required and is matched against the enum names after trim and uppercase, so
     * "commit_text" is accepted. An unknown type rejects the entry. A missing or non-string text,
     * rightText or label becomes "". An unknown editorShortcut name becomes null and does not
     * reject the entry.
     */
    private fun parseBindingObject(obj: Map<*, *>): KeyGestureBinding? {
        val typeName = (obj["type"] as? String)?.trim()?.uppercase() ?: return null
        val type = KeyGestureActionType.entries.firstOrNull { it.name == typeName } ?: return null
        val text = obj["text"] as? String ?: ""
        val rightText = obj["rightText"] as? String ?: ""
        val label = obj["label"] as? String ?: ""
        val editorShortcut = (obj["editorShortcut"] as? String)
            ?.trim()
            ?.uppercase()
            ?.let { name ->
                EditorShortcutAction.entries.firstOrNull { it.name == name }
            }
        return KeyGestureBinding(
            type = type,
            text = text,
            rightText = rightText,
            label = label,
            editorShortcut = editorShortcut
        )
    }

    /**
     * Keys are written lowercased. The first flag puts a comma before every entry except the
     * first, so an empty map gives {}.
     */
    private fun appendBindingMapJson(sb: StringBuilder, map: Map<Char, KeyGestureBinding>) {
        sb.append('{')
        var first = true
        map.forEach { (k, b) ->
            if (!first) sb.append(',')
            first = false
            appendJsonString(sb, k.lowercaseChar().toString())
            sb.append(':')
            appendBindingJson(sb, b)
        }
        sb.append('}')
    }

    /**
     * editorShortcut is written only when it is non-null. parseBindingObject reads a missing field
     * as null, so a round trip keeps the value.
     */
    private fun appendBindingJson(sb: StringBuilder, b: KeyGestureBinding) {
        sb.append('{')
        sb.append("\"type\":")
        appendJsonString(sb, b.type.name)
        sb.append(',')
        sb.append("\"text\":")
        appendJsonString(sb, b.text)
        sb.append(',')
        sb.append("\"rightText\":")
        appendJsonString(sb, b.rightText)
        sb.append(',')
        sb.append("\"label\":")
        appendJsonString(sb, b.label)
        b.editorShortcut?.let {
            sb.append(',')
            sb.append("\"editorShortcut\":")
            appendJsonString(sb, it.name)
        }
        sb.append('}')
    }

    private fun appendJsonString(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) {
            when (c) {
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> {
                    if (c.code < 0x20) {
                        sb.append("\\u").append(String.format(Locale.ROOT, "%04x", c.code))
                    } else {
                        sb.append(c)
                    }
                }
            }
        }
        sb.append('"')
    }

    /**
     * 极简 JSON 解析器。
     */
    private class MiniJsonParser(private val src: String) {
        /**
         * pos is the single cursor shared by every parse method. Each method advances it past what
         * it consumed, and error messages report it.
         */
        private var pos = 0

        /**
         * Whitespace may come before the '{'. If a key repeats, the later value replaces the
         * earlier one in out. A trailing comma before '}' fails, because parseString then expects
         * '"'.
         */
        fun parseObject(): Map<String, Any?> {
            skipWs()
            expect('{')
            val out = LinkedHashMap<String, Any?>()
            skipWs()
            if (peek() == '}') {
                pos++
                return out
            }
            // Because peek throws at the end of input, this loop ends only by return or by an
            // exception.
            while (pos < src.length) {
                skipWs()
                val key = parseString()
                skipWs()
                expect(':')
                skipWs()
                val value = parseValue()
                out[key] = value
                skipWs()
                when (peek()) {
                    ',' -> pos++
                    '}' -> {
                        pos++
                        return out
                    }
                    else -> throw IllegalArgumentException("Expected ',' or '}' at $pos")
                }
            }
            throw IllegalArgumentException("Unterminated JSON object")
        }

        /**
         * Mirrors parseObject, using ']' instead of '}'. Wherever fromJson's helpers expect an
         * object or a string, an array value fails their casts and is ignored.
         */
        private fun parseArray(): List<Any?> {
            expect('[')
            val out = ArrayList<Any?>()
            skipWs()
            if (peek() == ']') {
                pos++
                return out
            }
            while (pos < src.length) {
                skipWs()
                out.add(parseValue())
                skipWs()
                when (peek()) {
                    ',' -> pos++
                    ']' -> {
                        pos++
                        return out
                    }
                    else -> throw IllegalArgumentException("Expected ',' or ']' at $pos")
                }
            }
            throw IllegalArgumentException("Unterminated JSON array")
        }

        /**
         * Dispatch uses only the first character, so any leading character outside these cases
         * raises an error with its position.
         */
        private fun parseValue(): Any? {
            skipWs()
            return when (peek()) {
                '{' -> parseObject()
                '[' -> parseArray()
                '"' -> parseString()
                't' -> parseLiteral("true", true)
                'f' -> parseLiteral("false", false)
                'n' -> parseLiteral("null", null)
                '-', in '0'..'9' -> parseNumber()
                else -> throw IllegalArgumentException("Unexpected char '${peek()}' at $pos")
            }
        }

        /**
         * It must be called with pos on the opening quote and returns with pos just past the
         * closing quote. An unknown escape such as \x keeps only the character after the
         * backslash. Raw control characters are accepted as they are.
         */
        private fun parseString(): String {
            expect('"')
            val sb = StringBuilder()
            while (pos < src.length) {
                val c = src[pos++]
                if (c == '"') return sb.toString()
                if (c != '\\') {
                    sb.append(c)
                    continue
                }
                if (pos >= src.length) throw IllegalArgumentException("Unterminated escape")
                when (val e = src[pos++]) {
                    '"', '\\', '/' -> sb.append(e)
                    'b' -> sb.append('\b')
                    'f' -> sb.append('\u000C')
                    'n' -> sb.append('\n')
                    'r' -> sb.append('\r')
                    't' -> sb.append('\t')
                    'u' -> {
                        if (pos + 4 > src.length) throw IllegalArgumentException("Invalid unicode escape")
                        val hex = src.substring(pos, pos + 4)
                        sb.append(hex.toInt(16).toChar())
                        pos += 4
                    }
                    else -> sb.append(e)
                }
            }
            throw IllegalArgumentException("Unterminated string")
        }

        private fun parseLiteral(word: String, value: Any?): Any? {
            // Only the prefix is checked. Input like "trueX" consumes "true" and leaves 'X' for
            // the caller, which then fails on its ',' check.
            if (!src.startsWith(word, pos)) throw IllegalArgumentException("Invalid literal at $pos")
            pos += word.length
            return value
        }

        /**
         * Collects a run of digits, signs, dots and e/E and returns it as raw text without
         * converting it. No binding field reads numbers, so they only need to be stepped over.
         */
        private fun parseNumber(): String {
            val start = pos
            while (pos < src.length && src[pos] in "0123456789+-.eE") pos++
            if (start == pos) throw IllegalArgumentException("Invalid number at $pos")
            return src.substring(start, pos)
        }

        /**
         * isWhitespace is Unicode-aware, so it skips more than JSON's four whitespace characters.
         */
        private fun skipWs() {
            while (pos < src.length && src[pos].isWhitespace()) pos++
        }

        /**
         * Throwing here at the end of input, rather than returning a sentinel character, lets
         * every when(peek()) double as an end-of-input check.
         */
        private fun peek(): Char {
            if (pos >= src.length) throw IllegalArgumentException("Unexpected end of JSON")
            return src[pos]
        }

        /**
         * On a match it consumes exactly one character. On a mismatch or at the end of input it
         * throws without moving pos.
         */
        private fun expect(c: Char) {
            if (pos >= src.length || src[pos] != c) {
                throw IllegalArgumentException("Expected '$c' at $pos")
            }
            pos++
        }
    }
}

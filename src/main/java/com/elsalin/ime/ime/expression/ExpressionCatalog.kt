/*
 * Holds fixed emoji, kaomoji and symbol lists by category, plus the glyph rules that map
 * skin-toned and recent emojis back to catalogue entries. The private maps are built once when the
 * object loads. emojisFor, kaomojisFor and symbolsFor only read them and give an empty list for a
 * category with no entry. Skin tones are handled both ways: withSkins builds variants by appending
 * a tone, and resolveBaseGlyph strips tones so a stored variant can be found again through
 * findEmoji. Recent lists are plain glyph strings; recordRecentEmoji returns a new list and leaves
 * its input as it was.
 */
package com.elsalin.ime.ime.expression

/**
 * Emoji, kaomoji and symbol lists for the expression panel, plus the skin-tone and recent-emoji
 * rules shared by the panel, the emoji suggestions and the settings store.
 */
object ExpressionCatalog {
    /**
     * Cap used by recordRecentEmoji. For example, [A, B, C] plus B becomes [B, A, C], and once 32
     * entries are held the oldest falls off the end.
     */
    const val MAX_RECENT_EMOJIS = 32

    /**
     * The five Fitzpatrick modifiers, each written as a UTF-16 surrogate pair. Variant building
     * and tone stripping both iterate this list.
     */
    private val SKIN_TONES = listOf("\uD83C\uDFFB", "\uD83C\uDFFC", "\uD83C\uDFFD", "\uD83C\uDFFE", "\uD83C\uDFFF")

    /**
     * A trailing U+FE0F variation selector is removed before each tone is appended, so ✌️ yields
     * variants of ✌ plus a tone while the item's own glyph keeps the selector. Every item built
     * here gets exactly five variants.
     */
    private fun withSkins(glyph: String, keywords: String): EmojiItem =
        EmojiItem(glyph, keywords, SKIN_TONES.map { glyph.removeSuffix("\uFE0F") + it })

    /**
     * Glyphs are space-separated, and blanks from doubled spaces are filtered out. Every item from
     * one call shares the same keywords string.
     */
    private fun plain(glyphs: String, keywords: String = ""): List<EmojiItem> =
        glyphs.split(' ').filter { it.isNotBlank() }.map { EmojiItem(it, keywords) }

    /**
     * There is no RECENT key; that category is assembled in emojisFor from stored glyphs. Only
     * GESTURES items carry skin variants.
     */
    private val EMOJIS: Map<EmojiCategory, List<EmojiItem>> = mapOf(
        EmojiCategory.SMILEYS to plain(
            "😀 😃 😄 😁 😆 😅 🤣 😂 🙂 🙃 😉 😊 😇 🥰 😍 🤩 😘 😋 😜 🤪 🤔 🤐 😐 😑 😶 😏 😒 🙄 😬 😌 😔 😪 😴 😷 🤒 🥵 🥶 😵 🤯 😎 🤓 😕 😟 😮 😲 😳 🥺 😢 😭 😱 😤 😡 🤬 😈 💀 🤡 👻 🤖",
            "笑 smile",
        ),
        EmojiCategory.GESTURES to listOf(
            withSkins("👋", "挥手 wave"), withSkins("👌", "好 ok"), withSkins("✌️", "耶 victory"),
            withSkins("🤞", "祈祷 luck"), withSkins("👍", "赞 like"), withSkins("👎", "踩 dislike"),
            withSkins("👏", "鼓掌 clap"), withSkins("🙌", "欢呼 hooray"), withSkins("🙏", "拜托 thanks"),
            withSkins("💪", "加油 strong"), withSkins("🤝", "握手 deal"), withSkins("👉", "右 right"),
            withSkins("👈", "左 left"), withSkins("☝️", "上 up"), withSkins("🤙", "电话 call"),
        ),
        EmojiCategory.HEARTS_SYMBOLS to plain("❤️ 🧡 💛 💚 💙 💜 🖤 🤍 💔 💕 💞 💓 💗 💖 💘 💯 💢 💥 💫 💦 💤 ✅ ❌ ❓ ❗ ⭐ 🔥 ✨", "心 heart"),
        EmojiCategory.ANIMALS_NATURE to plain("🐶 🐱 🐭 🐹 🐰 🦊 🐻 🐼 🐨 🐯 🦁 🐮 🐷 🐸 🐵 🐔 🐧 🐦 🦆 🦋 🐢 🐍 🐟 🐬 🐳 🌸 🌹 🌻 🌲 🍀 🌙 ☀️ 🌈 ❄️", "动物 animal"),
        EmojiCategory.FOOD_DRINK to plain("🍎 🍐 🍊 🍋 🍌 🍉 🍇 🍓 🍒 🍑 🥭 🍍 🥝 🍅 🥑 🌽 🍞 🧀 🍔 🍟 🍕 🍜 🍣 🍱 🍚 🍰 🎂 🍦 🍩 🍪 ☕ 🍵 🧋 🍺 🍻 🥂", "吃 food"),
        EmojiCategory.TRAVEL_PLACES to plain("🚗 🚕 🚌 🚎 🚓 🚑 🚲 🛵 🚄 🚇 ✈️ 🚀 🚢 ⛵ 🏠 🏢 🏫 🏥 🏦 🏨 🗼 🗽 ⛰️ 🏖️ 🌍 🗺️", "旅行 travel"),
        EmojiCategory.ACTIVITIES_OBJECTS to plain("🎉 🎊 🎁 🎈 🎄 🧧 ⚽ 🏀 🏸 🎮 🎲 🎵 🎤 🎧 📱 💻 ⌚ 📷 💡 📚 ✏️ 📌 📎 🔑 💰 💊 🛒", "物品 object"),
    )

    /**
     * Written as explicit lists because entries such as the table-flip one contain a space, which
     * splitting on spaces would break apart.
     */
    private val KAOMOJIS: Map<KaomojiCategory, List<String>> = mapOf(
        KaomojiCategory.HAPPY to listOf("(＾▽＾)", "(≧∇≦)", "ヽ(✿ﾟ▽ﾟ)ノ", "(๑•̀ㅂ•́)و✧", "o(*￣▽￣*)o", "(^_^)", "(*^▽^*)", "╰(*°▽°*)╯"),
        KaomojiCategory.CUTE to listOf("(｡･ω･｡)", "(=^･ω･^=)", "(●'◡'●)", "(๑´ڡ`๑)", "ฅ^•ﻌ•^ฅ", "(*/ω＼*)", "(｡♥‿♥｡)"),
        KaomojiCategory.SPEECHLESS to listOf("(-_-)", "(￣_￣)", "(；一_一)", "(ーー;)", "┐(ﾟ～ﾟ)┌", "╮(╯_╰)╭", "(⊙_⊙)"),
        KaomojiCategory.SAD_HUG to listOf("(╥﹏╥)", "(T_T)", "(；′⌒`)", "(っ´Ι`)っ", "(づ｡◕‿‿◕｡)づ", "(´；ω；`)"),
        KaomojiCategory.ANGRY_SHOCK to listOf("(╬▔皿▔)╯", "(╯°□°）╯︵ ┻━┻", "(°ロ°)", "Σ(っ °Д °;)っ", "(ﾉ｀Д´)ﾉ", "(⊙o⊙)"),
        KaomojiCategory.COOL_CHEER to listOf("(•̀ᴗ•́)و", "(⌐■_■)", "ᕦ(ò_óˇ)ᕤ", "\\(^o^)/", "(ง •_•)ง", "☆*:.｡.o(≧▽≦)o.｡.:*☆"),
    )

    private fun symbols(raw: String): List<SymbolItem> =
        raw.split(' ').filter { it.isNotBlank() }.map { SymbolItem(it) }

    /**
     * Brackets and quotes set pairedOpen and pairedClose, which the panel sends as one paired
     * insert. COMMON_EN appends a split list to its hand-built items, and the "\\" in it is a
     * single backslash.
     */
    private val SYMBOLS: Map<SymbolCategory, List<SymbolItem>> = mapOf(
        SymbolCategory.COMMON_CN to listOf(
            SymbolItem("，"), SymbolItem("。"), SymbolItem("？"), SymbolItem("！"), SymbolItem("、"), SymbolItem("；"),
            SymbolItem("："), SymbolItem("…", "……"), SymbolItem("—", "——"), SymbolItem("·"),
            SymbolItem("“”", pairedOpen = "“", pairedClose = "”"), SymbolItem("‘’", pairedOpen = "‘", pairedClose = "’"),
            SymbolItem("（）", pairedOpen = "（", pairedClose = "）"), SymbolItem("《》", pairedOpen = "《", pairedClose = "》"),
            SymbolItem("【】", pairedOpen = "【", pairedClose = "】"), SymbolItem("「」", pairedOpen = "「", pairedClose = "」"),
            SymbolItem("～"), SymbolItem("￥"),
        ),
        SymbolCategory.COMMON_EN to listOf(
            SymbolItem(","), SymbolItem("."), SymbolItem("?"), SymbolItem("!"), SymbolItem(":"), SymbolItem(";"),
            SymbolItem("'"), SymbolItem("\""), SymbolItem("()", pairedOpen = "(", pairedClose = ")"),
            SymbolItem("[]", pairedOpen = "[", pairedClose = "]"), SymbolItem("{}", pairedOpen = "{", pairedClose = "}"),
            SymbolItem("<>", pairedOpen = "<", pairedClose = ">"),
        ) + symbols("@ # $ % ^ & * - _ + = / \\ | ~ `"),
        SymbolCategory.MATH to symbols("+ − × ÷ = ≠ ≈ ± < > ≤ ≥ % ‰ √ ∞ π ° ² ³ ½ ¼ ∑ ∫ ∈ ∩ ∪ ∵ ∴"),
        SymbolCategory.NUMBERED to symbols("① ② ③ ④ ⑤ ⑥ ⑦ ⑧ ⑨ ⑩ ⑴ ⑵ ⑶ ⑷ ⑸ Ⅰ Ⅱ Ⅲ Ⅳ Ⅴ Ⅵ Ⅶ Ⅷ Ⅸ Ⅹ"),
        SymbolCategory.ARROWS_SHAPES to symbols("← → ↑ ↓ ↔ ↕ ⇐ ⇒ ⇑ ⇓ ★ ☆ ● ○ ■ □ ▲ △ ▼ ▽ ◆ ◇ ♠ ♥ ♣ ♦ ✓ ✔ ✕ ✖"),
        SymbolCategory.CURRENCY_SPECIAL to symbols("¥ $ € £ ₩ ₽ ₹ ¢ © ® ™ § ¶ † ‡ ※ № ℃ ℉ ♂ ♀ ♪ ♫"),
    )

    /** Emojis of [category]; RECENT comes from [recent], newest first. */
    fun emojisFor(category: EmojiCategory, recent: List<String> = emptyList()): List<EmojiItem> =
        if (category == EmojiCategory.RECENT) {
            // Each stored glyph, possibly a skin-toned variant, is stripped to its base and looked
            // up, so the cell comes back with its catalogue variants. A glyph that is not found
            // becomes a bare item with no keywords. Trace: 👍🏽 becomes 👍, which matches the
            // GESTURES entry.
            recent.map { glyph -> findEmoji(resolveBaseGlyph(glyph)) ?: EmojiItem(glyph, "") }
        } else {
            // A category missing from the map gives an empty list.
            EMOJIS[category].orEmpty()
        }

    fun kaomojisFor(category: KaomojiCategory): List<String> = KAOMOJIS[category].orEmpty()

    fun symbolsFor(category: SymbolCategory): List<SymbolItem> = SYMBOLS[category].orEmpty()

    /**
     * Scans categories in map order and returns the first hit. Matching while ignoring a trailing
     * U+FE0F lets a stripped base such as ✌ (from ✌🏻) find the ✌️ entry.
     */
    private fun findEmoji(glyph: String): EmojiItem? =
        EMOJIS.values.firstNotNullOfOrNull { list ->
            list.firstOrNull { it.glyph == glyph || it.glyph.removeSuffix("\uFE0F") == glyph }
        }

    /** The glyph without any Fitzpatrick skin-tone modifier. */
    fun resolveBaseGlyph(glyph: String): String {
        var out = glyph
        // Every occurrence of each tone is removed, anywhere in the string, so multi-person
        // sequences lose all their tones. A glyph with no tones comes back unchanged.
        for (tone in SKIN_TONES) out = out.replace(tone, "")
        return out
    }

    /** The glyph the user prefers for [item]: its stored skin-tone variant, else the base glyph. */
    fun resolveDisplayGlyph(item: EmojiItem, skinTonePrefs: Map<String, String>): String {
        // Preferences are keyed by the catalogue glyph. A stored value that is not one of this
        // item's variants is ignored, and the base glyph is shown instead.
        val preferred = skinTonePrefs[item.glyph] ?: return item.glyph
        return if (preferred in item.skinVariants) preferred else item.glyph
    }

    /** Same as [resolveDisplayGlyph] for a raw glyph string with no catalogue entry at hand. */
    fun resolveDisplayGlyphForRaw(raw: String, skinTonePrefs: Map<String, String>): String =
        skinTonePrefs[resolveBaseGlyph(raw)] ?: raw

    /** Moves [glyph] to the front of [recent], without duplicates, keeping at most [MAX_RECENT_EMOJIS]. */
    fun recordRecentEmoji(recent: List<String>, glyph: String): List<String> =
        (listOf(glyph) + recent.filter { it != glyph }).take(MAX_RECENT_EMOJIS)
}

/*
 * Describes one input schema as an immutable set of behaviour switches, with one preset of
 * archetype FIXED_YINXING and one of SENTENCE_PINYIN. Both the overlay check and the
 * code-character check read spellerAlphabet, so changing that string also changes which guide keys
 * are usable.
 */
package com.elsalin.core.ime.profile

/**
 * Defaults match the flypy preset except for reverseSplitEnabled, reverseLookupDict and
 * gt4GuardPrefixes. schemaId, displayName and archetype have no default, so every constructor call
 * must supply them.
 */
data class SchemaProfile(
    val schemaId: String,
    val displayName: String,
    val archetype: SchemaArchetype,
    val maxCodeLength: Int = 4,
    val lockNaturalOrder: Boolean = true,
    val allowAutoLearn: Boolean = false,
    val overlayGuideKey: Char? = ';',
    val overlayShowAllOnEnter: Boolean = true,
    val semicolonSelectsSecond: Boolean = true,
    val reverseSplitEnabled: Boolean = false,
    val reverseSplitSuffixOnly: Boolean = true,
    val fifthKeyTopCommit: Boolean = true,
    val autoCommitUniqueFull: Boolean = true,
    val directCommandsEnabled: Boolean = true,
    val reverseLookupDict: String? = null,
    val gt4GuardPrefixes: Set<String> = emptySet(),
    val spellerAlphabet: String = "abcdefghijklmnopqrstuvwxyz'",
    val autoEncodePhrasesEnabled: Boolean = false,
) {
    /** The overlay is usable only when its guide key is not itself a code character. */
    val overlayEnabled: Boolean
        get() = overlayGuideKey != null && !spellerAlphabet.contains(overlayGuideKey)

    /**
     * The check is a case-sensitive contains on spellerAlphabet: with the default alphabet, 'q'
     * and the apostrophe return true, while 'Q' and ';' return false.
     */
    fun isCodeAlphabetChar(ch: Char): Boolean = spellerAlphabet.contains(ch)

    companion object {
        // Every argument is spelled out, even where it equals the constructor default.
        // autoEncodePhrasesEnabled is the only one left out, so it stays false.
        fun defaultXiaoheFlypy(): SchemaProfile = SchemaProfile(
            schemaId = "flypy",
            displayName = "小鹤音形",
            archetype = SchemaArchetype.FIXED_YINXING,
            maxCodeLength = 4,
            lockNaturalOrder = true,
            allowAutoLearn = false,
            overlayGuideKey = ';',
            overlayShowAllOnEnter = true,
            semicolonSelectsSecond = true,
            reverseSplitEnabled = true,
            reverseSplitSuffixOnly = true,
            fifthKeyTopCommit = true,
            autoCommitUniqueFull = true,
            directCommandsEnabled = true,
            reverseLookupDict = "flypydz",
            gt4GuardPrefixes = setOf("ok", "os"),
            spellerAlphabet = "abcdefghijklmnopqrstuvwxyz'",
        )

        // maxCodeLength is 0, auto-learn is on, and the order lock, reverse split and auto commits
        // are off. directCommandsEnabled is true only when schemaId is exactly "flypy", so the
        // default "rime_ice" gives false.
        fun defaultSentencePinyin(
            schemaId: String = "rime_ice",
            displayName: String = "雾凇拼音",
        ): SchemaProfile = SchemaProfile(
            schemaId = schemaId,
            displayName = displayName,
            archetype = SchemaArchetype.SENTENCE_PINYIN,
            maxCodeLength = 0,
            lockNaturalOrder = false,
            allowAutoLearn = true,
            overlayGuideKey = ';',
            overlayShowAllOnEnter = true,
            semicolonSelectsSecond = true,
            reverseSplitEnabled = false,
            reverseSplitSuffixOnly = false,
            fifthKeyTopCommit = false,
            autoCommitUniqueFull = false,
            directCommandsEnabled = (schemaId == "flypy"),
            reverseLookupDict = null,
            gt4GuardPrefixes = emptySet(),
            spellerAlphabet = "abcdefghijklmnopqrstuvwxyz'",
        )
    }
}

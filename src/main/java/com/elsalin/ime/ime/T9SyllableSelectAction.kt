package com.elsalin.ime.ime

/** Click action that selects the given T9 syllable candidate. */
internal class T9SyllableSelectAction(
    private val onSelectT9Syllable: (String) -> Unit,
    private val syl: String,
) : () -> Unit {
    /**
     * The syllable is fixed at construction, so each candidate gets its own action.
     */
    override fun invoke() {
        onSelectT9Syllable(syl)
    }
}

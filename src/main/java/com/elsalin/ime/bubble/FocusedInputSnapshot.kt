/*
 * Captures the focused input's state: target kind, fingerprint, password flag, input type,
 * selection and text before the cursor.
 */
package com.elsalin.ime.bubble

data class FocusedInputSnapshot(
    val hasEditableFocus: Boolean = false,
    val targetKind: BubbleTargetKind = BubbleTargetKind.NONE,
    val targetFingerprint: InputTargetFingerprint? = null,
    val isSensitivePassword: Boolean = false,
    val packageName: String = "",
    val inputType: Int = 0,
    val selectedText: String = "",
    val surroundingBeforeCursor: String = "",
) {
    /**
     * Also true for an INFERRED target when no editable field has focus.
     */
    val hasBubbleTarget: Boolean
        get() = hasEditableFocus || targetKind == BubbleTargetKind.INFERRED
}

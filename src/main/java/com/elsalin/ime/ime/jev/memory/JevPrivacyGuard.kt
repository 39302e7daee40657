/*
 * Decides whether memory learning is skipped for the current input. It is skipped when memory is
 * disabled, in either incognito mode, when the editor sets the no-personalized-learning flag, when
 * the field is a password field, or when the app is on the sensitive blacklist.
 */
package com.elsalin.ime.ime.jev.memory

import android.view.inputmethod.EditorInfo
import com.elsalin.ime.bubble.ChatScreenContextExtractor
import com.elsalin.ime.ime.ImeLogic

object JevPrivacyGuard {
    fun shouldBypassMemory(
        packageName: String,
        inputType: Int,
        imeOptions: Int,
        isIncognitoMode: Boolean,
        manualIncognitoMode: Boolean,
        jevMemoryEnabled: Boolean
    ): Boolean {
        if (!jevMemoryEnabled) return true
        if (isIncognitoMode || manualIncognitoMode) return true
        if ((imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0) return true
        if (ImeLogic.isPasswordEditorInputType(inputType)) return true
        // A blank package name never matches the blacklist, so only the earlier checks can skip
        // memory for it.
        val normalizedPackage = packageName.trim()
        return normalizedPackage.isNotEmpty() &&
            ChatScreenContextExtractor.isSensitiveBlacklistedPackage(normalizedPackage)
    }
}

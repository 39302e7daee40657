package com.elsalin.ime.ime

/** Timing shared by the character keys' press previews. */
internal object KeyRoleResolver {
    /** How long a character preview stays up after the key is released. */
    const val CHAR_PREVIEW_VISIBLE_MS = 120L
}

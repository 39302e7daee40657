/*
 * Holds one chat message read from the screen, with its speaker, vertical position and optional
 * sender alias.
 */
package com.elsalin.ime.bubble

data class ExtractedChatMessage(
    val speaker: ChatSpeaker,
    val text: String,
    val boundsTop: Int,
    val senderAlias: String = "",
) {
    val formattedWithSpeaker: String
        get() = when {
            // Only OTHER messages with a non-blank alias use it: alias A and text hi give "[A]
            // hi".
            speaker == ChatSpeaker.OTHER && senderAlias.isNotBlank() -> "[$senderAlias] $text"
            else -> "${speaker.tag} $text"
        }
}

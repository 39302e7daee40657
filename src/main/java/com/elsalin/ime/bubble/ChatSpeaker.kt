/*
 * Names who sent a chat message, each with the bracketed tag shown before its text.
 */
package com.elsalin.ime.bubble

enum class ChatSpeaker(val tag: String) {
    OTHER("[对方]"),
    SELF("[我]"),
    UNKNOWN("[未知]"),
}

/*
 * Describes a chat's shape; the defaults describe a private one-to-one chat with no activity.
 */
package com.elsalin.ime.ime.jev

data class ChatTopology(
    val isGroupChat: Boolean = false,
    val groupMemberCount: Int = 0,
    /** 近上下文中除「我」以外的不同发送者。 */
    val distinctOtherSenders: List<String> = emptyList(),
    /** 近上下文中「我」的发言轮次数。 */
    val recentSelfTurns: Int = 0,
    val hasExplicitMentionMe: Boolean = false,
    val roleMode: JevRoleMode = JevRoleMode.PRIVATE_1V1,
)

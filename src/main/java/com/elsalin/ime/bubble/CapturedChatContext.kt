/*
 * Holds a snapshot of the chat window that is currently in view: the app's package and name, the
 * parsed messages, an optional JPEG screenshot, redaction state, a domain profile and the chat
 * topology. Derived properties turn that snapshot into a badge title, a message-presence check and
 * the latest incoming text. withViewportOutcome merges a ViewportCaptureOutcome into an existing
 * snapshot and returns a new copy, so each capture can build on the previous one without changing
 * it.
 */
package com.elsalin.ime.bubble

import com.elsalin.ime.ime.jev.ChatTopology
import com.elsalin.ime.ime.jev.JevDomainProfile
import com.elsalin.ime.privacy.RedactionSession

/**
 * 当前聊天窗上下文。
 */
data class CapturedChatContext(
    val packageName: String = "",
    val appName: String = "",
    val messages: List<ExtractedChatMessage> = emptyList(),
    val latestMessagePreview: String = "",
    /** 截屏的 JPEG Base64，为空表示没有截屏。 */
    val screenshotJpegBase64: String = "",
    val screenshotWidth: Int = 0,
    val screenshotHeight: Int = 0,
    val capturedAtMs: Long = 0L,
    val redactionSession: RedactionSession = RedactionSession.EMPTY,
    val redactionCount: Int = redactionSession.redactionCount,
    val hasHighRiskRedaction: Boolean = redactionSession.hasHighRiskCredentials,
    val domainProfile: JevDomainProfile = JevDomainProfile.fromPackage(packageName),
    val topology: ChatTopology = ChatTopology(),
    val rawHeaderNodes: List<RawScreenTextNode> = emptyList(),
    val screenWidth: Int = 1080,
    val screenHeight: Int = 2400
) {
    companion object {
        /**
         * Every field keeps its default here, so the screen size is 1080 by 2400, and hasContext
         * is false.
         */
        val EMPTY = CapturedChatContext()
    }

    /**
     * Enterprise IM packages are checked first and win over the profile. A group chat gets its own
     * title only under the IM_CHAT profile. Every other case uses the profile's badgeTitle.
     */
    val effectiveBadgeTitle: String
        get() = when {
            ChatScreenContextExtractor.isEnterpriseWorkplaceImPackage(packageName) ->
                if (topology.isGroupChat) "群聊协同" else "商务协同"
            topology.isGroupChat && domainProfile == JevDomainProfile.IM_CHAT -> "群聊局势"
            else -> domainProfile.badgeTitle
        }

    val hasScreenshot: Boolean get() = screenshotJpegBase64.isNotBlank()

    val hasContext: Boolean get() = messages.isNotEmpty() || hasScreenshot

    val hasMessages: Boolean get() = messages.isNotEmpty()

    val messageCount: Int get() = messages.size

    val formattedMessages: List<String>
        get() = messages.map { it.formattedWithSpeaker }

    val formattedLines: List<String>
        get() = formattedMessages

    /**
     * Uses the last OTHER message, falls back to the last message from any speaker, and yields an
     * empty string when there are no messages.
     */
    val latestIncomingMessage: String
        get() = (messages.lastOrNull { it.speaker == ChatSpeaker.OTHER }
            ?: messages.lastOrNull())
            ?.text.orEmpty()

    /**
     * Builds a new snapshot from this one and the outcome. The outcome's values win when present;
     * otherwise the current values or the fallback arguments are kept.
     */
    fun withViewportOutcome(
        outcome: ViewportCaptureOutcome,
        fallbackPackage: String = packageName,
        fallbackAppName: String = appName
    ): CapturedChatContext {
        val resolvedPackage = packageName.ifBlank { fallbackPackage }
        val resolvedAppName = appName.ifBlank { fallbackAppName }
        // Each formatted line is parsed again with (index + 1) * 100 as the second argument, so
        // the lines get 100, 200, 300 and so on.
        val mergedMessages = if (outcome.mergedMessages.isNotEmpty()) {
            outcome.mergedMessages.mapIndexed { index, line ->
                ChatScreenContextExtractor.parseFormattedChatMessage(line, (index + 1) * 100)
            }
        } else {
            messages
        }
        // 没有新消息、脱敏数不增且无高危凭据时沿用原脱敏会话
        val mergedSession = when {
            // When the outcome brings new messages, its session is always taken, even if it counts
            // fewer redactions.
            outcome.mergedMessages.isEmpty()
                && outcome.redactionSession.redactionCount <= redactionSession.redactionCount
                && !outcome.redactionSession.hasHighRiskCredentials ->
                redactionSession
            else -> outcome.redactionSession
        }
        // 含高危凭据时丢弃截屏
        val screenshotB64 = if (mergedSession.hasHighRiskCredentials) "" else outcome.screenshotJpegBase64
        val latest = mergedMessages.lastOrNull { it.speaker == ChatSpeaker.OTHER }
            ?: mergedMessages.lastOrNull()
        val preview = when {
            latest != null -> {
                // Long text keeps only its tail. A 40-character text becomes "…" plus its last 30
                // characters, while a 32-character text is kept whole.
                val body = latest.text.let { text ->
                    if (text.length > 32) "…" + text.takeLast(30) else text
                }
                val tag = when (latest.speaker) {
                    ChatSpeaker.SELF -> latest.speaker.tag
                    ChatSpeaker.OTHER -> {
                        // A named other sender shows as a bracketed alias in place of the generic
                        // speaker tag.
                        if (latest.senderAlias.isNotBlank()) "[${latest.senderAlias}]"
                        else latest.speaker.tag
                    }
                    else -> latest.speaker.tag
                }
                "$tag $body"
            }
            // With no messages but a kept screenshot, the old preview is reused, or the screenshot
            // notice if that preview is blank.
            screenshotB64.isNotBlank() ->
                latestMessagePreview.ifBlank { "📸 已截屏捕获聊天画面与图片" }
            else -> latestMessagePreview
        }
        // Collects the unique aliases of other senders, in order of their first appearance.
        val othersFromMessages = mergedMessages
            .mapNotNull { msg ->
                if (msg.speaker == ChatSpeaker.OTHER && msg.senderAlias.isNotBlank()) {
                    msg.senderAlias
                } else {
                    null
                }
            }
            .distinct()
        // Aliases from the messages come first, then the outcome's senders, then the current
        // topology's senders.
        val mergedOthers = othersFromMessages.ifEmpty {
            outcome.topology.distinctOtherSenders.takeIf { it.isNotEmpty() }
                ?: topology.distinctOtherSenders
        }
        // Any named other sender is enough to mark the chat as a group.
        val isGroup = topology.isGroupChat || outcome.topology.isGroupChat ||
            mergedOthers.isNotEmpty()
        val memberCount = maxOf(topology.groupMemberCount, outcome.topology.groupMemberCount)
        val hasMention = topology.hasExplicitMentionMe || outcome.topology.hasExplicitMentionMe
        val selfTurnsFromMessages = if (mergedMessages.isNotEmpty()) {
            // Counts SELF messages among the last five only, so the result stays between 0 and 5.
            mergedMessages.takeLast(5).count { it.speaker == ChatSpeaker.SELF }
        } else {
            maxOf(topology.recentSelfTurns, outcome.topology.recentSelfTurns)
        }
        val roleMode = ChatScreenContextExtractor.resolveRoleMode(
            isGroupChat = isGroup,
            distinctOtherSendersCount = mergedOthers.size,
            recentSelfTurns = selfTurnsFromMessages,
            hasExplicitMentionMe = hasMention
        )
        val mergedTopology = ChatTopology(
            isGroupChat = isGroup,
            groupMemberCount = memberCount,
            distinctOtherSenders = mergedOthers,
            recentSelfTurns = selfTurnsFromMessages,
            hasExplicitMentionMe = hasMention,
            roleMode = roleMode
        )
        // Screenshot dimensions drop to 0 whenever the screenshot was discarded. Header nodes and
        // screen size keep their current values when the outcome's are empty or not positive.
        return copy(
            packageName = resolvedPackage,
            appName = resolvedAppName,
            messages = mergedMessages,
            latestMessagePreview = preview,
            screenshotJpegBase64 = screenshotB64,
            screenshotWidth = if (screenshotB64.isNotBlank()) outcome.width else 0,
            screenshotHeight = if (screenshotB64.isNotBlank()) outcome.height else 0,
            redactionSession = mergedSession,
            redactionCount = mergedSession.redactionCount,
            hasHighRiskRedaction = mergedSession.hasHighRiskCredentials,
            domainProfile = if (resolvedPackage.isNotBlank()) {
                // The profile is derived again from the resolved package, so a fallback package
                // also changes the profile.
                JevDomainProfile.fromPackage(resolvedPackage)
            } else {
                domainProfile
            },
            topology = mergedTopology,
            rawHeaderNodes = if (outcome.rawHeaderNodes.isNotEmpty()) {
                outcome.rawHeaderNodes
            } else {
                rawHeaderNodes
            },
            screenWidth = outcome.screenWidth.takeIf { it > 0 } ?: screenWidth,
            screenHeight = outcome.screenHeight.takeIf { it > 0 } ?: screenHeight
        )
    }
}

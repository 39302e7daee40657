package com.elsalin.ime.ime.jev.memory

/** 会话记忆条目：宿主元数据 + 关系标签 + 偏好计数。 */
data class SessionMemoryRecord(
    val sessionUid: String,
    val canonicalApp: String,
    val topologyKind: TopologyKind,
    val confirmedIsGroup: Boolean = false,
    val privateTag: PrivateRelationTag = PrivateRelationTag.UNSET,
    val groupTag: GroupSceneTag = GroupSceneTag.UNSET,
    val redactedCustomNote: String? = null,
    val maskedTitleHint: String? = null,
    // 按合规轴分组的偏好强度统计
    val axisStats: Map<JevAxisGroup, AxisPreferenceStats> = emptyMap(),
    // 按风格特征键的计数器
    val featureCounters: Map<StyleFeatureKey, FeatureCounter> = emptyMap(),
    val interactionCount: Int = 0,
    val isPinned: Boolean = false,
    // 时间戳：纯整型毫秒
    val createdAtMs: Long = 0L,
    val lastActiveAtMs: Long = 0L
)

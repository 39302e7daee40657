package com.elsalin.ime.data.stats

/**
 * Each module pairs a long title with a shorter chipLabel.
 */
enum class SharePosterModule(val title: String, val chipLabel: String) {
    HERO("解放双手大字账单", "大字账单"),
    DUAL_TRACK("语音 × 键盘双轨", "双轨占比"),
    SHORTCUTS("短语与联想省键", "省键账单"),
    HEATMAP("陪伴热力足迹", "热力足迹"),
    MONTHLY_TREND("12 月成长走势", "月度走势"),
    RHYTHM_24H("24h 双色作息节律", "24h 节律"),
    JEV_DNA("✦ Jev 沟通 DNA", "沟通 DNA"),
    SCENES("主要表达场景", "场景分布"),
    MILESTONES("离线护航与印记", "离线印记"),
}

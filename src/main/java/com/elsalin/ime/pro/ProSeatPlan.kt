/*
 * Defines three Pro license tiers by device seat count. Each tier carries preformatted price
 * strings for display: China early, companion and regular prices, plus global early and regular
 * prices in USD. The companion maps any seat count down to the largest tier it reaches.
 */
package com.elsalin.ime.pro

/**
 * Pro 授权分档（按设备数划分，应用内展示用）。
 */
enum class ProSeatPlan(
    val seats: Int,
    val cnStage1EarlyPrice: String,      // 第一批中国早鸟价
    val cnStage2CompanionPrice: String,   // 第二批中国同行价
    val cnRegularPrice: String,    // 中国正式价
    val globalEarlyPriceUsd: String,      // 全球早鸟价（美元）
    val globalRegularPriceUsd: String,    // 全球正式价（美元）
) {
    SOLO_1_DEVICE(
        seats = 1,
        cnStage1EarlyPrice = "¥29",
        cnStage2CompanionPrice = "¥58",
        cnRegularPrice   = "¥88",
        globalEarlyPriceUsd = "$14.99",
        globalRegularPriceUsd   = "$29",
    ),
    MULTI_3_DEVICES(
        seats = 3,
        cnStage1EarlyPrice = "¥68",
        cnStage2CompanionPrice = "¥138",
        cnRegularPrice   = "¥198",
        globalEarlyPriceUsd = "$39",
        globalRegularPriceUsd   = "$69",
    ),
    PRO_5_DEVICES(
        seats = 5,
        cnStage1EarlyPrice = "¥108",
        cnStage2CompanionPrice = "¥198",
        cnRegularPrice   = "¥268",
        globalEarlyPriceUsd = "$49",
        globalRegularPriceUsd   = "$89",
    ),
    ;

    companion object {
        /**
         * Rounds down to the tier floor: 4 seats gives MULTI_3_DEVICES, 7 gives PRO_5_DEVICES, and
         * 0 or negative counts fall to SOLO_1_DEVICE.
         */
        fun fromSeatCount(seats: Int): ProSeatPlan = when {
            seats >= 5 -> PRO_5_DEVICES
            seats >= 3 -> MULTI_3_DEVICES
            else -> SOLO_1_DEVICE
        }
    }
}

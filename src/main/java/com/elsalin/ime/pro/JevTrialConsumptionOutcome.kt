package com.elsalin.ime.pro

import com.elsalin.ime.data.AppSettings

/**
 * 单次 Jev 试用消耗结果。
 *
 * - [didConsumeTrial]：本次是否真的扣了一次试用。
 * - [autoDisabledAfterExhaustion]：本次扣减是否把开关顺势关掉了。
 * - [remainingAfterConsume]：扣减后的剩余次数。
 */
data class JevTrialConsumptionOutcome(
    val updatedSettings: AppSettings,
    val didConsumeTrial: Boolean,
    val autoDisabledAfterExhaustion: Boolean,
    val remainingAfterConsume: Int
)

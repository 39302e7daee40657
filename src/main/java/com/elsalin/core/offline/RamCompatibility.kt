/*
 * Three-level grade of how device RAM suits an offline model.
 */
package com.elsalin.core.offline

/**
 * 设备内存与离线模型的兼容性等级。
 */
enum class RamCompatibility {
    RECOMMENDED,

    TIGHT,

    RISK_INSUFFICIENT,
}

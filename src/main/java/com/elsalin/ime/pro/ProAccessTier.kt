package com.elsalin.ime.pro

/** 对外「解锁级别」。 */
enum class ProAccessTier {
    /** 完全开源自由版 */
    OSS_UNRESTRICTED,
    /** 永久 Pro */
    PERMANENT_PRO,
    /** 早鸟测试期 */
    EARLY_BIRD_BETA,
    /** 免费档 + 剩余次数配额 */
    FREE_TIER,
}

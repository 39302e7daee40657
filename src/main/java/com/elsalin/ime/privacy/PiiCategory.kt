package com.elsalin.ime.privacy

/**
 * 隐私脱敏类别定义。
 *
 * - 可还原类（PHONE/EMAIL/ADDRESS/PICKUP_CODE）：占位符可由端侧还原为原始值。
 * - 不可还原类（高危凭据）：占位符不还原。
 */
enum class PiiCategory(val placeholderPrefix: String, val restorable: Boolean) {
    /** 手机号 */
    PHONE("手机号", restorable = true),
    /** 邮箱 */
    EMAIL("邮箱", restorable = true),
    /** 地址 */
    ADDRESS("地址", restorable = true),
    /** 取件码 */
    PICKUP_CODE("取件码", restorable = true),

    // —— 不可还原类 ——
    /** 密码/口令 */
    PASSWORD_SECRET("敏感口令", restorable = false),
    /** 验证码 */
    OTP_CODE("验证码", restorable = false),
    /** 证件号 */
    ID_CARD("证件号", restorable = false),
    /** 银行卡号 */
    BANK_CARD("银行卡", restorable = false),
    /** 密钥 */
    API_KEY("密钥", restorable = false),
}

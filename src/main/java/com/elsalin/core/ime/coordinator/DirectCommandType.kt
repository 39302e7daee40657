package com.elsalin.core.ime.coordinator

/** 固定5项快速指令类型 */
enum class DirectCommandType {
    TOGGLE_FULL_CODE_DICT,    // 全码字典 开关
    TOGGLE_ASCII_PUNCT,      // 英文标点 开关
    TOGGLE_SIMPLIFICATION,   // 简体显示 开关
    /**
     * Unlike the other four entries, this one opens rather than toggles.
     */
    OPEN_JEV_COPILOT,        // 打开 JEV Copilot
    TOGGLE_SINGLE_CHAR_MODE  // 单字模式 开关
}

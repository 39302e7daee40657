/*
 * Names the gesture actions a key can be bound to and converts each one to and from the core
 * KeyGestureActionType. Each constant carries a fixed Chinese title, and titleFor builds a label
 * that depends on the language. The two converters are inverses, so a round trip returns the same
 * constant.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

/**
 * title always equals the first string passed to pick in titleFor, so code that needs a name for a
 * given language should call titleFor instead.
 */
enum class KeyGestureActionKind(val title: String) {
    COMMIT_TEXT("单符号 / 文本"),
    COMMIT_PAIRED("成对居中符号"),
    UNDO_LAST("撤回上屏"),
    REPEAT_LAST("重复上屏"),
    EDITOR_SHORTCUT("编辑快捷操作"),
    NONE("禁用");

    fun titleFor(lang: AppLang): String = when (this) {
        COMMIT_TEXT -> AppStrings.pick(lang, "单符号 / 文本", "Symbol / Text", "單符號 / 文字")
        COMMIT_PAIRED -> AppStrings.pick(lang, "成对居中符号", "Paired Brackets", "成對置中符號")
        UNDO_LAST -> AppStrings.pick(lang, "撤回上屏", "Undo Commit", "復原上屏")
        REPEAT_LAST -> AppStrings.pick(lang, "重复上屏", "Repeat Last", "重複上屏")
        EDITOR_SHORTCUT -> AppStrings.pick(lang, "编辑快捷操作", "Edit Shortcut", "編輯快捷操作")
        NONE -> AppStrings.pick(lang, "禁用", "Disabled", "停用")
    }

    /**
     * Maps each constant to the core constant of the same name. Because this when is an exhaustive
     * expression, adding a constant without a branch fails to compile.
     */
    fun toCoreType(): com.elsalin.ime.ime.KeyGestureActionType = when (this) {
        COMMIT_TEXT -> com.elsalin.ime.ime.KeyGestureActionType.COMMIT_TEXT
        COMMIT_PAIRED -> com.elsalin.ime.ime.KeyGestureActionType.COMMIT_PAIRED
        UNDO_LAST -> com.elsalin.ime.ime.KeyGestureActionType.UNDO_LAST
        REPEAT_LAST -> com.elsalin.ime.ime.KeyGestureActionType.REPEAT_LAST
        EDITOR_SHORTCUT -> com.elsalin.ime.ime.KeyGestureActionType.EDITOR_SHORTCUT
        NONE -> com.elsalin.ime.ime.KeyGestureActionType.NONE
    }

    companion object {
        /**
         * Inverse of toCoreType: fromCoreType(k.toCoreType()) == k for every constant.
         */
        fun fromCoreType(type: com.elsalin.ime.ime.KeyGestureActionType): KeyGestureActionKind = when (type) {
            com.elsalin.ime.ime.KeyGestureActionType.COMMIT_TEXT -> KeyGestureActionKind.COMMIT_TEXT
            com.elsalin.ime.ime.KeyGestureActionType.COMMIT_PAIRED -> KeyGestureActionKind.COMMIT_PAIRED
            com.elsalin.ime.ime.KeyGestureActionType.UNDO_LAST -> KeyGestureActionKind.UNDO_LAST
            com.elsalin.ime.ime.KeyGestureActionType.REPEAT_LAST -> KeyGestureActionKind.REPEAT_LAST
            com.elsalin.ime.ime.KeyGestureActionType.EDITOR_SHORTCUT -> KeyGestureActionKind.EDITOR_SHORTCUT
            com.elsalin.ime.ime.KeyGestureActionType.NONE -> KeyGestureActionKind.NONE
        }
    }
}

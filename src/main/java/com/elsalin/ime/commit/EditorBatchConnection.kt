package com.elsalin.ime.commit

/**
 * commit executor 依賴的最小 IC 介面。
 * 裝置上由 [RealInputConnectionAdapter] 把呼叫轉發到真實 InputConnection。
 */
interface EditorBatchConnection {
    fun beginBatchEdit(): Boolean
    fun endBatchEdit(): Boolean
    fun commitText(text: CharSequence, newCursorPosition: Int): Boolean
    /**
     * 查目前 editor 游標位置（selection start 的 code-unit offset）。
     *
     * 回傳 null 表示 editor 無法回報 selection；executor 此時改以
     * KEYCODE_DPAD_LEFT 把游標移到 pair 之間。
     */
    fun getExtractedSelectionStart(): Int?
    fun setSelection(start: Int, end: Int): Boolean
    /**
     * Both lengths are UTF-16 code units. The executor passes String.length values, so a surrogate
     * pair counts as two.
     */
    fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean
    /**
     * 送一次 KEYCODE_DPAD_LEFT（按下與放開）給 host。
     */
    fun sendDpadLeftKeyEvent()
}

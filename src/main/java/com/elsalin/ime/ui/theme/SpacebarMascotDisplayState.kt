package com.elsalin.ime.ui.theme

/** 空白鍵吉祥物的顯示狀態：主字與可選的小字後綴。 */
data class SpacebarMascotDisplayState(
    val primaryText: String,
    val idleSuffix: String? = null,
    val isActiveTicker: Boolean = false,
    /** 是否顯示仿燈點的小圓點。 */
    val showCyberDot: Boolean = false,
)

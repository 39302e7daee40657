package com.elsalin.ime.ime

/**
 * Sub-tabs within the "adjust" panel: height, lift and font.
 */
internal enum class AdjustSubTab { HEIGHT, LIFT, FONT }

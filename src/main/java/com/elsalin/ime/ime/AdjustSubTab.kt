package com.elsalin.ime.ime

/**
 * Sub-tabs within the "adjust" panel: height, lift and font.
 */
private enum class AdjustSubTab { HEIGHT, LIFT, FONT }

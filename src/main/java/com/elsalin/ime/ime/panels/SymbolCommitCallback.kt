/*
 * Click handler for one symbol: gives alpha-key haptic and standard sound feedback using the view,
 * then hands the bound SymbolItem to onCommitSymbol.
 */
package com.elsalin.ime.ime.panels

import android.view.View
import com.elsalin.ime.ime.HapticTier
import com.elsalin.ime.ime.KeyFeedbackTrigger
import com.elsalin.ime.ime.KeySoundType
import com.elsalin.ime.ime.expression.SymbolItem

internal class SymbolCommitCallback(
  private val feedback: KeyFeedbackTrigger,
  private val view: View,
  private val onCommitSymbol: (SymbolItem) -> Unit,
  private val sym: SymbolItem,
) : Function0<Unit> {
  override fun invoke() {
    feedback.onTouchFeedback(HapticTier.ALPHA_KEY, view, KeySoundType.STANDARD, true)
    onCommitSymbol(sym)
  }
}

package com.elsalin.ime.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.AppToneRule
import com.elsalin.ime.data.ToneStyle
import kotlin.jvm.internal.Lambda

/**
 * Renders one style row in a lazy list. The edit, select and delete handlers are remembered per
 * row and rebuilt when their inputs change.
 */
class StyleItemContent(
    private val items: List<ToneStyle>,
    private val appRules: List<AppToneRule>,
    private val settingsDelegate: State<AppSettings>,
    private val repository: AppRepository,
    private val editingStyleDelegate: MutableState<ToneStyle?>,
    private val showStyleEditorDelegate: MutableState<Boolean>,
    private val stylePendingDeleteDelegate: MutableState<ToneStyle?>
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p0: LazyItemScope, p1: Int, p2: Composer, p3: Int) {
        val `$this$item`: LazyItemScope = p0
        var `$changed`: Int = p3
        sourceInformation(p2, "C178@8826L22:LazyDsl.kt#428nma")
        // Records whether the item scope changed (0x4) or not (0x2), but only when the caller has
        // not already set those bits.
        if (`$changed` and 0x6 == 0) `$changed` =
            `$changed` or (if (p2.changed(`$this$item`)) 0x4 else 0x2)
        // Records the same information for the index, using the 0x30 bits.
        if (`$changed` and 0x30 == 0) `$changed` =
            `$changed` or (if (p2.changed(p1)) 0x20 else 0x10)
        // The body is skipped only when both inputs are known to be unchanged and nothing forces a
        // recomposition.
        if (p2.shouldExecute((`$changed` and 0x93 != 0x92), `$changed` and 0x1)) {
            if (isTraceInProgress()) traceEventStart(
                -632812321,
                `$changed`,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
            )
            // The index comes from the lazy list and must fall within items.
            val style: ToneStyle = (items as List<*>).get(p1) as ToneStyle
            p2.startReplaceGroup(-427559718)
            val isSelected = settingsDelegate.value.selectedManualStyleId == style.id
            // Number of enabled app rules that use this style
            val appCount = appRules.count { it.enabled && it.styleId == style.id }
            p2.startReplaceGroup(-1746271574)
            val editChanged = p2.changed(style)
            var onEdit = p2.rememberedValue()
            if (editChanged || onEdit === Composer.Empty) {
                onEdit = {
                    editingStyleDelegate.value = style
                    showStyleEditorDelegate.value = true
                }
                p2.updateRememberedValue(onEdit)
            }
            p2.endReplaceGroup()
            p2.startReplaceGroup(-1746271574)
            // Recreated whenever the settings state, the style or the repository instance changes.
            val selectChanged = p2.changed(settingsDelegate) or p2.changed(style) or p2.changedInstance(repository)
            var onSelect = p2.rememberedValue()
            if (selectChanged || onSelect === Composer.Empty) {
                onSelect = {
                    repository.updateSettings { current -> current.copy(selectedManualStyleId = style.id) }
                }
                p2.updateRememberedValue(onSelect)
            }
            p2.endReplaceGroup()
            p2.startReplaceGroup(-2091975000)
            val onDelete: (() -> Unit)?
            if (!style.isBuiltIn) {
                p2.startReplaceGroup(-1633490746)
                val deleteChanged = p2.changed(style)
                var remembered = p2.rememberedValue()
                if (deleteChanged || remembered === Composer.Empty) {
                    // Deletion is only staged in the pending-delete state; nothing is removed
                    // here.
                    remembered = { stylePendingDeleteDelegate.value = style }
                    p2.updateRememberedValue(remembered)
                }
                onDelete = remembered as () -> Unit
                p2.endReplaceGroup()
            } else {
                onDelete = null
            }
            p2.endReplaceGroup()
            ToneStyleCard(
                style,
                isSelected,
                appCount,
                onEdit as () -> Unit,
                onSelect as () -> Unit,
                onDelete,
                p2,
                0
            )
            p2.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else p2.skipToGroupEnd()
    }
}

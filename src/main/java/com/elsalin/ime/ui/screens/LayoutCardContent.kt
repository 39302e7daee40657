/*
 * Renders one downloaded keyboard layout as a card body: a header row with the localized name, the
 * author and action controls, then a scaled drawing of the layout's keys. LayoutCardContent holds
 * the spec, language, status flags and callbacks, and its invoke draws into a ColumnScope supplied
 * by the caller. It changes no state itself and routes every tap back through a callback, passing
 * the spec where the callback takes one. CrispLayoutKeyMap reads the spec's compiled boxes and row
 * count and places each box on a grid sized from the available width.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.core.theme.CustomKeyboardLayoutSpec
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.TypeFreeRose

/**
 * The flags are checked in order, and isApplied wins over isLocked, so an applied layout shows the
 * active tag and disable control even when it is locked. dailyTrialsLeft is only displayed and
 * never checked, so the trial tap fires even at zero.
 */
internal class LayoutCardContent(
    private val spec: CustomKeyboardLayoutSpec,
    private val lang: AppLang,
    private val isApplied: Boolean,
    private val onDisableCurrentLayout: () -> Unit,
    private val isLocked: Boolean,
    private val dailyTrialsLeft: Int,
    private val onTrialLayout: (CustomKeyboardLayoutSpec) -> Unit,
    private val onEnableLayout: (CustomKeyboardLayoutSpec) -> Unit,
    private val onRemoveDownloadedLayout: (CustomKeyboardLayoutSpec) -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope) = scope.apply {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name and author all the width left over, while the action
                // row keeps its natural size at the right edge.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    // Only AppLang.EN picks nameEn; every other language shows name.
                    val s = if (lang == AppLang.EN) spec.nameEn else spec.name
                    Text(text = s, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                    Text(
                        text = tr("作者: ${spec.author}", "By ${spec.author}", "作者: ${spec.author}"),
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (isApplied) {
                        Text(text = tr("✓ 使用中", "✓ Active", "✓ 使用中"), color = TypeFreeEmerald, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Surface(modifier = Modifier.clickable { onDisableCurrentLayout() }, shape = RoundedCornerShape(7.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                            DisableButtonText()
                        }
                    } else {
                        // A locked layout offers two taps: the trial text calls onTrialLayout,
                        // while the badge calls onEnableLayout, the same callback as the unlocked
                        // button.
                        if (isLocked) {
                            Text(text = tr("试戴($dailyTrialsLeft)", "Try($dailyTrialsLeft)", "試戴($dailyTrialsLeft)"), modifier = Modifier.clickable { onTrialLayout(spec) }, color = TypeFreeEmerald, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                            Surface(modifier = Modifier.clickable { onEnableLayout(spec) }, shape = RoundedCornerShape(7.dp), color = TypeFreeEmerald) {
                                ProBadgeText()
                            }
                        } else {
                            Surface(modifier = Modifier.clickable { onEnableLayout(spec) }, shape = RoundedCornerShape(7.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
                                EnableLabel.invoke()
                            }
                        }
                    }
                    // The delete icon sits outside the state branches, so it shows in the applied,
                    // locked and unlocked cases alike.
                    Icon(
                        Icons.Default.Delete,
                        contentDescription = tr("移除配列", "Remove", "移除配列"),
                        modifier = Modifier
                            .size(18.dp)
                            .clickable { onRemoveDownloadedLayout(spec) },
                        tint = TypeFreeRose.copy(alpha = 0.8f)
                    )
                }
            }

            CrispLayoutKeyMap(spec)
        }
    }
}

/** A small drawing of the layout: every key box at its place with its short label. */
@Composable
internal fun CrispLayoutKeyMap(spec: CustomKeyboardLayoutSpec) {
    // The boxes are compiled again only when spec changes by equality; otherwise recomposition
    // reuses the cached list.
    val boxes = remember(spec) { spec.compileNormalizedBoxes() }
    // coerceAtLeast(1) keeps the height and row height above zero when the spec reports no rows;
    // for example, 4 rows give an 88 dp tall map.
    val rows = spec.effectiveRowCount().coerceAtLeast(1)
    androidx.compose.foundation.layout.BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height((rows * 22).dp),
    ) {
        // One grid column sets the unit: at 300 dp wide with gridCols 10, keyW is 30 dp, so a box
        // at x 2 with w 1.5 starts at 60 dp and is 45 dp wide.
        val keyW = maxWidth / spec.gridCols
        // Every box is exactly one row tall, and y only chooses which row; with 88 dp and 4 rows,
        // rowH is 22 dp.
        val rowH = maxHeight / rows
        boxes.forEach { box ->
            androidx.compose.foundation.layout.Box(
                modifier = Modifier
                    .offset(x = keyW * box.x, y = rowH * box.y)
                    .size(width = keyW * box.w, height = rowH)
                    .padding(1.dp),
                contentAlignment = androidx.compose.ui.Alignment.Center,
            ) {
                // The label is kept to one line at 8 sp, and accent boxes take the primary color
                // so they stand out from the others.
                Text(
                    com.elsalin.core.theme.BuiltinLayoutCatalog.shortBoxLabel(box),
                    fontSize = 8.sp,
                    maxLines = 1,
                    color = if (box.isAccent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

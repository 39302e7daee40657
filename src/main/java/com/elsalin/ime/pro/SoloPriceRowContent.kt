/*
 * Returns a composable lambda for a RowScope, such as a button's content, that lays out a price
 * label and an optional crossed-out old price. The snapshot's early-bird flag is read twice, once
 * for the label and once for the old price, so the two always agree.
 */
package com.elsalin.ime.pro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/** Solo-plan button content: localized price label, plus a struck-through "$29" while the early-bird price is active. */
internal fun soloPriceRowContent(
    snapshot: ProEntitlementSnapshot,
    soloPrice: String,
): @Composable RowScope.() -> Unit =
    {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // tr gets Simplified Chinese, English and Traditional Chinese variants in that order,
            // and soloPrice is inserted unchanged into each.
            val label =
                if (snapshot.isEarlyBirdPriceActive)
                    tr("个人单机版（1 台设备）· 早鸟 $soloPrice", "Solo 1 Device · Early-Bird $soloPrice", "個人單機版（1 台裝置）· 早鳥 $soloPrice")
                else
                    tr("个人单机版（1 台设备）· $soloPrice", "Solo 1 Device · $soloPrice", "個人單機版（1 台裝置）· $soloPrice")
            Text(label, color = TypeFreeEmerald, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
            // The old price is a fixed literal, not derived from soloPrice; a "$" before a digit
            // is not a Kotlin template.
            if (snapshot.isEarlyBirdPriceActive) {
                Text(
                    "$29",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    textDecoration = TextDecoration.LineThrough,
                )
            }
        }
    }

/*
 * Renders the Pro price card from an entitlement snapshot. It shows a headline price with a seat
 * note, a buy button that opens a view intent for the purchase page, and a list of tiers. The one
 * flag snapshot.isEarlyBirdPriceActive drives three branches: the headline text, whether a
 * struck-through ¥88 appears next to it, and which tier list is shown. The class implements a
 * composable function type, so an instance is invoked as composable content. The stored context is
 * only used when the button is clicked.
 */
package com.elsalin.ime.pro

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald

private class ProPaywallPriceCard(
    private val snapshot: ProEntitlementSnapshot,
    private val context: Context,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The 8.dp spacing separates the top row (price and button) from the tier list below it.
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // SpaceBetween pushes the button to the end of the row.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the text column only the width the button leaves over, so long
                // price or seat text wraps instead of squeezing the button.
                Column(Modifier.weight(1f)) {
                    // Bottom alignment lines up the larger titleMedium price with the smaller
                    // struck-through price beside it.
                    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each tr call gets three text variants, and the middle one is the English
                        // wording. With the flag on, the English headline is "Early-Bird from ¥29"
                        // followed by a struck-through ¥88. With it off, the headline is "Lifetime
                        // from ¥88" and no strikethrough is drawn.
                        val priceText = if (snapshot.isEarlyBirdPriceActive)
                            tr("\u65e9\u9e1f\u4e70\u65ad \u00a529 \u8d77", "Early-Bird from \u00a529", "\u65e9\u9ce5\u8cb7\u65b7 \u00a529 \u8d77")
                        else
                            tr("\u6c38\u4e45\u4e70\u65ad \u00a588 \u8d77", "Lifetime from \u00a588", "\u6c38\u4e45\u8cb7\u65b7 \u00a588 \u8d77")
                        Text(priceText, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold, color = TypeFreeEmerald)
                        if (snapshot.isEarlyBirdPriceActive) {
                            // This literal bypasses tr, so the crossed-out regular price reads the
                            // same in every variant.
                            Text("\u00a588", style = MaterialTheme.typography.labelMedium, textDecoration = TextDecoration.LineThrough, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    // The seat note is the same for both flag states.
                    Text(
                        tr("\u6309\u8bbe\u5907\u5e2d\u4f4d\u9009\u914d\uff08\u4e0d\u9650\u5e73\u53f0\u6df7\u7ed1 \u00b7 \u968f\u65b0\u5e73\u53f0\u4e0a\u65b0\u6062\u590d\u539f\u4ef7\uff09",
                           "Per-device seats across platforms \u00b7 Early-bird steps up as new apps ship",
                           "\u6309\u88dd\u7f6e\u5e2d\u4f4d\u9078\u914d\uff08\u4e0d\u9650\u5e73\u53f0\u6df7\u7d81 \u00b7 \u96a8\u65b0\u5e73\u53f0\u4e0a\u7dda\u6062\u5fa9\u539f\u50f9\uff09"),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Opens the external purchase page; a failed launch is ignored.
                Button(
                    onClick = {
                        runCatching {
                            // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from
                            // a context that is not an Activity. Without it, such a launch throws,
                            // and runCatching would then silently swallow the click.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/pro.html"))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                    },
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = TypeFreeEmerald),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                ) { Text(tr("\u8d2d\u4e70\u4e70\u65ad", "Buy Lifetime", "\u8cfc\u8cb7\u8cb7\u65b7"), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold) }
            }
            // The tier list also branches on the flag. The early-bird variants hold three lines
            // separated by \n, for example 1 device ¥29 (reg ¥88), 3 devices ¥68 (reg ¥198) and 5
            // devices ¥108 (reg ¥268). The regular variant is one line listing ¥88, ¥198 and ¥268.
            // lineHeight 17.sp sets the spacing of the multi-line case.
            Text(
                if (snapshot.isEarlyBirdPriceActive)
                    tr("\u2022 1 \u53f0\u5355\u673a\u7248\uff1a\u65e9\u9e1f \u00a529\uff08\u6b21\u6279 \u00a539\uff0c\u56db\u7aef\u6b63\u5f0f \u00a588\uff09\n\u2022 3 \u53f0\u8de8\u7aef\u4e3b\u529b\u7248\uff1a\u65e9\u9e1f \u00a568\uff08\u4f34\u4fa3\u4e0a\u7ebf \u00a5138\uff0c\u6b63\u5f0f \u00a5198\uff09\n\u2022 5 \u53f0\u5168\u80fd\u591a\u673a\u7248\uff1a\u65e9\u9e1f \u00a5108\uff08\u6b63\u5f0f \u00a5268\uff09\u00b7 \u652f\u6301\u968f\u65f6\u8865\u5dee\u5347\u7ea7",
                       "\u2022 1-Device Solo: \u00a529 (reg \u00a588)\n\u2022 3-Device All-Platform: \u00a568 (reg \u00a5198)\n\u2022 5-Device Extended: \u00a5108 (reg \u00a5268) \u00b7 Upgradeable anytime",
                       "\u2022 1 \u53f0\u55ae\u6a5f\u7248\uff1a\u65e9\u9ce5 \u00a529\uff08\u6b21\u6279 \u00a539\uff0c\u56db\u7aef\u6b63\u5f0f \u00a588\uff09\n\u2022 3 \u53f0\u8de8\u7aef\u4e3b\u529b\u7248\uff1a\u65e9\u9ce5 \u00a568\uff08\u4f34\u4fb6\u4e0a\u7dda \u00a5138\uff0c\u6b63\u5f0f \u00a5198\uff09\n\u2022 5 \u53f0\u5168\u80fd\u591a\u6a5f\u7248\uff1a\u65e9\u9ce5 \u00a5108\uff08\u6b63\u5f0f \u00a5268\uff09\u00b7 \u652f\u63f4\u96a8\u6642\u88dc\u5dee\u5347\u7d1a")
                else
                    tr("\u2022 1 \u53f0\u5355\u673a\u7248 \u00a588 \u00b7 3 \u53f0\u8de8\u7aef\u7248 \u00a5198 \u00b7 5 \u53f0\u591a\u673a\u7248 \u00a5268\uff08\u65e0\u8ba2\u9605\u8d39\uff0c\u652f\u6301\u8865\u5dee\u5347\u7ea7\uff09",
                       "\u2022 1 Device \u00a588 \u00b7 3 Devices \u00a5198 \u00b7 5 Devices \u00a5268",
                       "\u2022 1 \u53f0\u55ae\u6a5f\u7248 \u00a588 \u00b7 3 \u53f0\u8de8\u7aef\u7248 \u00a5198 \u00b7 5 \u53f0\u591a\u6a5f\u7248 \u00a5268\uff08\u7121\u8a02\u95b1\u8cbb\uff0c\u652f\u63f4\u88dc\u5dee\u5347\u7d1a\uff09"),
                lineHeight = 17.sp,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/*
 * Draws a card row that pairs a small scaled picture of the live portrait keyboard frame with a
 * text summary of its height. The picture stacks a chrome bar, a key-area bar and, only when there
 * is a bottom lift, a lift bar. Each bar is 16% of the matching metric, with a minimum height so
 * thin parts stay visible. The text column shows a height summary built from the same metrics and
 * language, plus a fixed caption chosen by tr. invoke is @Composable, so it must be called from
 * inside a composition.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.KeyboardMetrics
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/**
 * Both values are fixed when the object is built, so the card redraws with new metrics only when a
 * new instance is created.
 */
class KeyboardSchemeCardLambda(
    private val livePortraitMetrics: KeyboardMetrics,
    private val cardLang: AppLang,
) {
    @Composable
    operator fun invoke() {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Miniature of the keyboard frame: chrome, key area and optional bottom lift
                    Column(
                        modifier = Modifier
                            .width(46.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(MaterialTheme.colorScheme.surface)
                            .padding(2.dp),
                        verticalArrangement = Arrangement.spacedBy(1.5.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // fixedChromeDp is a plain number, so it is scaled and then turned into
                        // dp. For example, 40 gives 6.4dp, while 20 gives 3.2, which is raised to
                        // 6dp.
                        val miniTopDp = (livePortraitMetrics.fixedChromeDp * 0.16f).coerceAtLeast(6f).dp
                        // keyAreaHeight is a Dp, so .value is scaled. For example, 220dp gives
                        // 35.2dp, while 120dp gives 19.2, which is raised to 24dp.
                        val miniKeyAreaDp = (livePortraitMetrics.keyAreaHeight.value * 0.16f).coerceAtLeast(24f).dp
                        // This value has no floor here, because the 3dp minimum is applied only
                        // when the lift bar is actually drawn below.
                        val miniLiftDp = (livePortraitMetrics.liftHeight.value * 0.16f).dp
                        // Only the top corners are rounded, so the stacked bars look like one
                        // frame with the lift bar closing the bottom.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(miniTopDp)
                                .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.25f)),
                        )
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(miniKeyAreaDp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.62f)),
                        )
                        // A zero lift leaves just two bars. A small positive lift such as 10dp
                        // scales to 1.6dp and is raised to 3dp.
                        if (livePortraitMetrics.liftHeight > 0.dp) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(miniLiftDp.coerceAtLeast(3.dp))
                                    .clip(RoundedCornerShape(bottomStart = 4.dp, bottomEnd = 4.dp))
                                    .background(TypeFreeEmerald.copy(alpha = 0.35f)),
                            )
                        }
                    }
                    // weight(1f) gives the text all the width left after the 46dp picture and the
                    // 12dp spacing.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The summary comes from the same metrics object used to size the bars, so
                        // the picture and the text describe the same frame.
                        Text(
                            text = KeyboardStudioV391Helper.formatLiveHeightSummary(livePortraitMetrics, cardLang),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // tr receives three variants of the caption and returns the one for the
                        // current language.
                        Text(
                            text = tr(
                                "语音、全键、翻译、剪贴板等面板共享同一外框高度，切换无跳动",
                                "Voice, QWERTY, Translate, and Clipboard share this exact frame height with zero relayout",
                                "語音、全鍵、翻譯、剪貼簿等面板共享同一外框高度，切換無跳動",
                            ),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
}

package com.elsalin.ime.ui.screens.insights

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.typeFreeEmerald
import com.elsalin.ime.ui.theme.typeFreeEmeraldLight

// Dual-track bar that splits a voice count and a keyboard count into a labelled,
// animated two-colour bar.
@Composable
fun DualTrackRatioBar(
    voiceChars: Int,
    keyboardChars: Int,
    modifier: Modifier = Modifier,
) {
    // Negative counts are clamped to zero so they can't pull the total below zero or push either
    // percentage outside 0..100.
    val voice = voiceChars.coerceAtLeast(0)
    val kb = keyboardChars.coerceAtLeast(0)
    val total = voice + kb
    val voicePct = if (total > 0) {
        (voice * 100f / total).toInt().coerceIn(0, 100)
    } else {
        0
    }
    // The keyboard share is derived as 100 minus the truncated voice share, so the two labels
    // always add up to 100. For example, 1 voice and 2 keyboard chars give 33% and 67%.
    val keyboardPct = if (total > 0) {
        (100 - voicePct).coerceIn(0, 100)
    } else {
        0
    }
    // The bar uses the exact ratio, not the truncated percentage, so its split can differ slightly
    // from the labels.
    val targetVoiceFrac = if (total > 0) voice.toFloat() / total else 0f
    val animatedVoiceFrac by animateFloatAsState(
        targetValue = targetVoiceFrac,
        animationSpec = spring(
            dampingRatio = 0.8f,
            stiffness = 340f,
        ),
        label = "dualTrackVoiceFraction",
    )
    val lang = LocalAppLanguage.current
    val keyboardPalette = LocalTypeFreeKeyboardPalette.current
    val voiceBarColor = if (keyboardPalette.isDark()) typeFreeEmeraldLight else typeFreeEmerald
    val keyboardBarColor = if (keyboardPalette.isDark()) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.72f)
    } else {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.78f)
    }
    val emptyBarColor = MaterialTheme.colorScheme.surfaceVariant
    val voiceCharsLabel = formatChartCompactChars(voice, lang)
    val keyboardCharsLabel = formatChartCompactChars(kb, lang)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(voiceBarColor),
                )
                Text(
                    text = tr(
                        "语音口述 $voicePct%",
                        "Voice $voicePct%",
                        "語音口述 $voicePct%",
                    ),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = tr(
                        "$voiceCharsLabel 字",
                        "$voiceCharsLabel chars",
                        "$voiceCharsLabel 字",
                    ),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text(
                    text = tr(
                        "$keyboardCharsLabel 字",
                        "$keyboardCharsLabel chars",
                        "$keyboardCharsLabel 字",
                    ),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = tr(
                        "键盘 $keyboardPct%",
                        "Keyboard $keyboardPct%",
                        "鍵盤 $keyboardPct%",
                    ),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(keyboardBarColor),
                )
            }
        }
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp),
        ) {
            val w = size.width
            val h = size.height
            // The canvas can measure at zero size during layout, and there is nothing worth
            // drawing then.
            if (w <= 1f || h <= 1f) {
                return@Canvas
            }
            // A radius of half the height gives each segment fully rounded ends.
            val cr = CornerRadius(h / 2f, h / 2f)
            // With no characters at all, one neutral bar replaces both segments, and both labels
            // read 0%.
            if (total <= 0) {
                drawRoundRect(
                    color = emptyBarColor,
                    topLeft = Offset.Zero,
                    size = size,
                    cornerRadius = cr,
                )
                return@Canvas
            }
            val gap = 2.5.dp.toPx()
            // Each segment keeps a minimum width so a small share stays visible.
            val minSeg = 8.dp.toPx().coerceAtMost(w * 0.25f)
            when {
                // When one side is zero, its colour fills the whole bar with no gap, so the empty
                // side never gets a minimum sliver.
                voice > 0 && kb == 0 -> {
                    drawRoundRect(
                        color = voiceBarColor,
                        topLeft = Offset.Zero,
                        size = size,
                        cornerRadius = cr,
                    )
                }
                kb > 0 && voice == 0 -> {
                    drawRoundRect(
                        color = keyboardBarColor,
                        topLeft = Offset.Zero,
                        size = size,
                        cornerRadius = cr,
                    )
                }
                else -> {
                    // Keeping usable at least twice minSeg guarantees usable - minSeg >= minSeg,
                    // which coerceIn requires or it throws.
                    val usable = (w - gap).coerceAtLeast(minSeg * 2f)
                    // The width follows the animated fraction, so the split slides between values.
                    // For example, at w=300px, gap 5px and minSeg 16px, usable is 295, so a 0.02
                    // share gives 5.9px, raised to 16px, and the keyboard segment gets 279px.
                    val voiceWidth = (usable * animatedVoiceFrac)
                        .coerceIn(minSeg, usable - minSeg)
                    val kbWidth = (usable - voiceWidth).coerceAtLeast(minSeg)
                    drawRoundRect(
                        color = voiceBarColor,
                        topLeft = Offset.Zero,
                        size = Size(voiceWidth, h),
                        cornerRadius = cr,
                    )
                    // The keyboard segment starts one gap after the voice segment's right edge.
                    drawRoundRect(
                        color = keyboardBarColor,
                        topLeft = Offset(voiceWidth + gap, 0f),
                        size = Size(kbWidth, h),
                        cornerRadius = cr,
                    )
                }
            }
        }
    }
}

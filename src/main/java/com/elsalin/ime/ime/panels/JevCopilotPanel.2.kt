package com.elsalin.ime.ime.panels

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.ImeUiAction
import com.elsalin.ime.ime.jev.JevCopilotResult
import com.elsalin.ime.ime.jev.JevTensionTier
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.TypeFreeRose

private fun selectJevStrategyCard(onAction: (ImeUiAction) -> Unit, index: Int) {
    onAction(ImeUiAction.SelectJevStrategyCard(index))
}

// Measures a single unwrapped line of text and returns its width in dp.
private fun measureWidthDp(density: Density, measurer: TextMeasurer, text: String, sizeSp: Float, fontWeight: FontWeight): Float {
    val style = TextStyle(
        fontSize = sizeSp.sp,
        fontWeight = fontWeight,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )
    // Without wrapping and with one line, the width is the text's natural single-line width.
    val layout = measurer.measure(text, style, softWrap = false, maxLines = 1)
    return with(density) { layout.size.width.toDp().value }
}

@Composable
private fun JevSubtextRadarBar(
    result: JevCopilotResult?,
    isAnalyzing: Boolean,
    isDeepReasoning: Boolean = false,
    partialSubtext: String? = null,
    radarTitle: String
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val infiniteTransition = rememberInfiniteTransition(label = "jevRadarPulse")
    // Alpha swings from 1 to 0.42 in 1100 ms and back, a 2200 ms cycle that runs in every state.
    val dotAlpha by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 0.42f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1100, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "jevDotAlpha"
    )
    // Paused means analysis stopped without a result but left partial subtext, so the bar shows
    // that partial text instead of the idle prompt.
    val isPaused = !isAnalyzing && result == null && !partialSubtext.isNullOrBlank()
    // The paused check must come first; the tier checks only match when a result exists, and every
    // other case, including analysis in progress, falls back to amber.
    val dotColor = when {
        isPaused -> TypeFreeRose
        result?.tensionTier == JevTensionTier.SAFE_GREEN -> TypeFreeEmerald
        result?.tensionTier == JevTensionTier.DANGER_ROSE -> TypeFreeRose
        else -> TypeFreeAmber
    }
    val lang = LocalAppLanguage.current
    // A result counts only when its subtext is non-blank; a blank-subtext result falls through to
    // the analyzing text, or to the idle text once analysis ends, since paused needs a null
    // result.
    val header = when {
        result != null && result.subtext.isNotBlank() -> "Lv.${result.clampedLevel} ${result.tag}"
        isAnalyzing -> {
            if (isDeepReasoning) tr("Lv.-- 深度思考中", "Lv.-- Deep Reasoning", "Lv.-- 深度思考中")
            else tr("Lv.-- 局势推演中", "Lv.-- Analyzing Subtext", "Lv.-- 局勢推演中")
        }
        // In English the idle header always uses the fixed label; other languages use the caller's
        // radarTitle.
        isPaused -> tr("Lv.-- 推演未完成", "Lv.-- Paused", "Lv.-- 推演未完成")
        else -> "Lv.-- " + (if (lang == AppLang.EN) "Subtext Radar" else radarTitle)
    }
    val body = when {
        result != null && result.subtext.isNotBlank() -> result.subtext
        isAnalyzing -> {
            if (isDeepReasoning) tr("正在深度推演对方真实动机与三套高筹码博弈话术…", "Analyzing real subtext and crafting 3 tactical replies…", "正在深度推演對方真實動機與三套高籌碼博弈話術…")
            else tr("正在结合脱敏上文拆解对方潜台词与三套博弈话术…", "Reading redacted context and drafting 3 reply strategies…", "正在結合去識別化上文拆解對方潛台詞與三套博弈話術…")
        }
        // isPaused already guarantees non-blank partial text, so the empty fallback only satisfies
        // the nullable type.
        isPaused -> partialSubtext ?: ""
        else -> tr("正在自动读取上文并推演三套博弈策略…", "Analyzing conversation context to craft 3 reply options…", "正在自動讀取上文並推演三套博弈策略…")
    }
    // Keyed on both palette colors so a theme change rebuilds the styled string.
    val annotated = remember(header, body, palette.keyTextPrimary, palette.keyTextMuted) {
        buildAnnotatedString {
            withStyle(SpanStyle(color = palette.keyTextPrimary, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)) { append(header) }
            withStyle(SpanStyle(color = palette.keyTextMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)) { append(" · ") }
            withStyle(
                SpanStyle(
                    color = palette.keyTextMuted,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Medium
                )
            ) { append(body) }
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 24.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(palette.capsuleTrackBg)
            .border(1.dp, palette.keyBorder, RoundedCornerShape(7.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The Row aligns to the top, so this offset keeps the 6 dp dot beside the first text line
        // when the body wraps.
        Box(
            modifier = Modifier
                .padding(top = 3.5.dp)
                .size(6.dp)
                .alpha(dotAlpha)
                .clip(CircleShape)
                .background(dotColor)
        )
        // Four lines cap the bar's height; longer subtext is cut off.
        Text(
            text = annotated,
            modifier = Modifier.weight(1f),
            maxLines = 4,
            style = TextStyle(
                lineHeight = 13.5.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}

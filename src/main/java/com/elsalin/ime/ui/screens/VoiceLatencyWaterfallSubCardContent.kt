/*
 * Renders the expanded latency breakdown for one voice history record. At the top is a thin track
 * of coloured segments, one per trace stage, sized by each stage's share of post-release time.
 * Below it, a panel shows either a four-cell summary or the diagnosis for the tapped stage,
 * followed by the selected-text and raw-transcript boxes and two copy actions. The caller owns
 * selectedStageIdx and barUnfurled. Segment taps and the "Overview" link write selectedStageIdx,
 * which drives segment alpha and scale and the panel content at the same time. cometProgress is
 * only read here, inside a draw block. The helpers at the end supply stage colours, per-key
 * duration sums and localized stage labels.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.data.VoiceTraceStage
import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.data.VoiceLatencyTrace
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.ContinuousRoundedCornerShape
import com.elsalin.ime.ui.components.springPressScale

/**
 * Takes the record for its selected text, transcript, target app name and mode label, and the
 * trace for its stages and total. recMs is shown as given in the first summary cell.
 * hasRawOrSelectedText comes from the caller and is not recomputed from the record. timeOnlyText
 * and context are used only by the trace-log copy action.
 */
@Composable
internal fun VoiceLatencyWaterfallSubCardContent(
    record: HistoryRecord,
    isDark: Boolean,
    trace: VoiceLatencyTrace,
    cometProgress: Animatable<Float, AnimationVector1D>,
    selectedStageIdx: MutableState<Int?>,
    barUnfurled: MutableState<Boolean>,
    recMs: Long,
    lang: AppLang,
    recMonoStyle: TextStyle,
    resolvedIntentMode: VoiceIntentMode,
    hasRawOrSelectedText: Boolean,
    onCopyRaw: () -> Unit,
    timeOnlyText: String,
    context: Context
) {
    Column(Modifier.fillMaxWidth()) {
        // A hairline at the very top separates this sub-card from whatever the caller draws above
        // it.
        androidx.compose.material3.HorizontalDivider(
            thickness = 0.6.dp,
            color = androidx.compose.material3.MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
        )

        // ── ⚡ 极地方案 A (PLAN A) 现代图表引擎 ⚡ ──
        // A) 顶部交互：超薄电子线框总览测绘轨道滚动彗星特效 (Global Motion Trails)
        // B) 中部交互：极地冷暖梯攀扶手杖给权重，托底微尺寸能看清所有环节
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 11.dp, vertical = 9.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The title takes weight 1 and is limited to one ellipsized line, so the reset
                // link beside it always keeps its room.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = tr("松手 → 上屏关键路径（点按分段查看详情）", "Release → Commit path (tap segment to inspect)", "鬆手 → 上屏關鍵路徑（點按分段查看詳情）"),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.5.sp),
                        color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The reset link exists only while a stage is selected. Clearing the selection
                    // returns every segment to full alpha and scale and switches the panel back to
                    // the summary.
                    if (selectedStageIdx.value != null) {
                        Text(
                            text = tr("返回总览 ↺", "Overview ↺", "返回總覽 ↺"),
                            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clip(RoundedCornerShape(4.dp)).clickable { selectedStageIdx.value = null }.padding(horizontal = 4.dp, vertical = 1.dp),
                            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.5.sp)
                        )
                    }
                }

                // The outer 2dp padding comes before height, so the clipped capsule is 10.5dp
                // tall. The inner 1.5dp padding leaves 7.5dp for the segments, and the comet draws
                // over them because drawContent runs first.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 2.dp)
                        .height(10.5.dp) // 极简超薄精致
                        .clip(CircleShape)
                        .background(if (isDark) Color(0xFF23252E) else Color(0xFFE4E5EC))
                        .padding(1.5.dp)
                        // A) 彗星特效层 ── 基于 cometProgress 控制扫光位置
                        .drawWithContent {
                            drawContent()
                            // Reading the Animatable's value inside the draw block means a change
                            // only redraws this track; it does not recompose the card.
                            val cp = cometProgress.value
                            // Size here is the area inside the 1.5dp padding. The window runs past
                            // 0 and 1 so the 0.22-width glow can slide fully in and out of view.
                            // Outside it, including exactly -0.3 or 1.3, nothing is drawn. The
                            // width check skips drawing before layout has given the track any
                            // size.
                            val isAnimating = cp > -0.3f && cp < 1.3f
                            if (isAnimating && size.width > 0f) {
                                // The glow stays at full strength until cp reaches 0.85, then
                                // fades linearly over the next 0.45. For example, cp = 1.075 gives
                                // 1 - 0.225/0.45 = 0.5, which becomes 0.325 in light mode or 0.26
                                // in dark mode.
                                val cometAlpha = (1f - (cp - 0.85f).coerceAtLeast(0f) / 0.45f).coerceIn(0f, 1f) * (if (isDark) 0.52f else 0.65f)
                                // The band runs from cp·width - 0.22·width to cp·width +
                                // 0.22·width, with clear edges and a white centre. With a 300px
                                // width and cp = 0.5, it spans 84 to 216px. The gradient's default
                                // clamp fills the rest of the full-size rect with transparent
                                // colour, so only the band shows.
                                val comet = Brush.horizontalGradient(
                                    colors = listOf(Color.Transparent, Color.White.copy(alpha = cometAlpha), Color.Transparent),
                                    startX = cp * size.width - 0.22f * size.width,
                                    endX = cp * size.width + 0.22f * size.width
                                )
                                // The track's CircleShape clip comes earlier in the chain, so the
                                // rect is cut to the capsule outline.
                                drawRect(brush = comet)
                            }
                        }
                ) {
                    Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Both floors keep the divisions below finite. If the stage list is empty,
                        // the loop draws no segments.
                        val totalMs = trace.postReleaseTotalMs.coerceAtLeast(1L).toFloat()
                        val stageCount = trace.stages.size.coerceAtLeast(1)

                        // Each animateFloatAsState and remember call below belongs to a loop
                        // position. If the stage list were reordered, a stage would inherit the
                        // current animated values of the one that used to sit at its index.
                        trace.stages.forEachIndexed { idx, waterStage ->
                            val targetRatio = (waterStage.durationMs.toFloat() / totalMs).coerceIn(0.055f, 1.0f) // 兜底微尺寸 5.5%，保证能看清并点到
                            // While barUnfurled is false, every segment has the equal share 1/n.
                            // When it turns true, each segment springs toward its real ratio; this
                            // code only reads the flag.
                            val activeWeight = if (barUnfurled.value) targetRatio else (1.0f / stageCount.toFloat())

                            // A damping ratio below 1 lets the weight overshoot and rebound. The
                            // 0.04 floor on the weight modifier keeps it positive, which Compose's
                            // Row weight requires.
                            val wSpec = spring<Float>(dampingRatio = 0.76f, stiffness = 360f)
                            val animatedWeight by animateFloatAsState(
                                targetValue = activeWeight,
                                animationSpec = wSpec,
                                label = "waterfallWeight_$idx"
                            )

                            // This comparison drives both the dimming and the vertical stretch, so
                            // exactly one segment is highlighted per selected index.
                            val isSelected = selectedStageIdx.value == idx
                            // B) 呼吸扫光焦点发光：未选中缓缓透明度淡化，选中骄傲凸起放大
                            val targetAlpha = if (selectedStageIdx.value != null && !isSelected) 0.28f else 1.0f
                            val alphaAnim by animateFloatAsState(
                                targetValue = targetAlpha,
                                animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium),
                                label = "waterfallAlpha_$idx"
                            )
                            // The stretch is applied in graphicsLayer, so layout is unchanged and
                            // neighbours don't shift. A 7.5dp segment grows to 9.3dp, which still
                            // fits inside the 10.5dp track clip. The 0.62 damping gives a small
                            // bounce.
                            val scaleYAnim by animateFloatAsState(
                                targetValue = if (isSelected) 1.24f else 1.0f,
                                animationSpec = spring(dampingRatio = 0.62f, stiffness = Spring.StiffnessMedium),
                                label = "waterfallScaleY_$idx"
                            )

                            // 按照首尾定制胶囊圆角，中间段两端尖角衔接
                            val shape = remember(idx, stageCount) {
                                // The first segment gets a round start cap and the last a round
                                // end cap; inner joints keep 2.5dp corners. 99dp is far above the
                                // 7.5dp height, so the caps come out fully round. A single stage
                                // is both first and last and becomes a full pill.
                                RoundedCornerShape(
                                    topStart = if (idx == 0) 99.dp else 2.5.dp,
                                    bottomStart = if (idx == 0) 99.dp else 2.5.dp,
                                    topEnd = if (idx == stageCount - 1) 99.dp else 2.5.dp,
                                    bottomEnd = if (idx == stageCount - 1) 99.dp else 2.5.dp
                                )
                            }

                            // Each stage's toneStep chooses its colour on the emerald-to-amber
                            // scale described at resolvePlanAToneColor.
                            val startColor = resolvePlanAToneColor(waterStage.toneStep, isDark)

                            // This interaction source is passed to a clickable with indication =
                            // null, so tapping a segment shows no ripple.
                            val rippleInteraction = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
                            Box(
                                modifier = Modifier
                                    .weight(animatedWeight.coerceAtLeast(0.04f)) // 保底最小布局尺寸为 4%，空间绝对宽敞
                                    .fillMaxHeight()
                                    .graphicsLayer {
                                        scaleY = scaleYAnim
                                        alpha = alphaAnim
                                    }
                                    .clip(shape)
                                    .background(startColor)
                                    .drawWithContent {
                                        // A 1px white line at 22% alpha runs along the top edge of
                                        // the segment. It is drawn after the content and inside
                                        // the segment's clip, so it follows the rounded ends.
                                        drawContent()
                                        // 追加极细微透明悬顶白线，勾勒通透发光轮廓
                                        drawLine(
                                            color = Color.White.copy(alpha = 0.22f),
                                            start = androidx.compose.ui.geometry.Offset(0f, 0.5f),
                                            end = androidx.compose.ui.geometry.Offset(size.width, 0.5f),
                                            strokeWidth = 1.0f
                                        )
                                    }
                                    .clickable(
                                        interactionSource = rippleInteraction,
                                        indication = null
                                    ) {
                                        // Tapping the segment that is already selected clears the
                                        // selection; tapping any other segment moves the selection
                                        // to it.
                                        selectedStageIdx.value = if (selectedStageIdx.value == idx) null else idx
                                    }
                            )
                        }
                    }
                }
            }

            // ── 扁平极简四宫格参数统计引擎 / 下方详情面板 ──
            val panelShape = remember { ContinuousRoundedCornerShape(11.dp) }
            // The panel's content depends only on the current selection, so it switches as soon as
            // selectedStageIdx changes.
            androidx.compose.material3.Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = panelShape,
                color = androidx.compose.material3.MaterialTheme.colorScheme.surface,
                border = androidx.compose.foundation.BorderStroke(0.8.dp, androidx.compose.material3.MaterialTheme.colorScheme.outline.copy(alpha = 0.50f))
            ) {
                // The index is read once so that the check and the lookup use the same value.
                val stageIndex = selectedStageIdx.value
                // The range check covers an index from an earlier, longer trace. For example,
                // index 3 with only two stages shows the summary instead of throwing.
                val showDetail = stageIndex != null && stageIndex in trace.stages.indices
                val activeStage = if (showDetail) trace.stages[stageIndex!!] else null

                Column(modifier = Modifier.fillMaxWidth().padding(11.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    if (showDetail && activeStage != null) {
                        // [选中详情页] 一键切换具体调优实例详情
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            // The stage label is localized through the displayName getter at the
                            // bottom of the file; the title's surrounding text follows lang.
                            Text(AppStrings.pick(lang, "【${activeStage.displayName}】节点诊断卡片", "【${activeStage.displayName}】Stage Diagnosis Card", "【${activeStage.displayName}】節點診斷卡片"), style = recMonoStyle.copy(fontWeight = FontWeight.ExtraBold, fontSize = 11.sp, color = androidx.compose.material3.MaterialTheme.colorScheme.primary))
                            // The first number is the sum of all earlier stages, which is the
                            // stage's start offset after release. The second is the stage's own
                            // duration. For durations 120, 300 and 80 with index 2 selected, the
                            // row reads "+420 ms / 80 ms".
                            Text("+${trace.stages.take(stageIndex!!).sumOf { it.durationMs }} ms / ${activeStage.durationMs} ms", style = recMonoStyle.copy(fontWeight = FontWeight.Bold, fontSize = 10.sp))
                        }
                        Text(text = activeStage.details, style = recMonoStyle, color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // The hint text comes from generateStageTechSense, which receives the
                        // localized stage label, the duration and the language.
                        Text(text = AppStrings.pick(lang, "🔹 技术趋势判：", "🔹 Tech Sense:", "🔹 技術趨勢判:")+ generateStageTechSense(activeStage.displayName, activeStage.durationMs, lang), style = recMonoStyle, color = androidx.compose.material3.MaterialTheme.colorScheme.secondary, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold)
                    } else {
                        // [全局概览详情页] 极简四大格：收音录制、识别转写、发送润色、回弹上屏
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                            // The four cells each show a swatch at tone steps 1, 3, 5 and 7,
                            // giving colour fractions of 0, 2/7, 4/7 and 6/7.
                            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(1.5.dp)) {
                                Text(AppStrings.pick(lang, "收音录制", "VAD Record", "收音錄製"), style = recMonoStyle.copy(color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp))
                                Text("${recMs}ms", style = recMonoStyle.copy(fontWeight = FontWeight.Bold, fontSize = 12.sp))
                                Box(modifier = Modifier.width(16.dp).height(1.5.dp).background(resolvePlanAToneColor(1, isDark), CircleShape))
                            }
                            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(1.5.dp)) {
                                Text(AppStrings.pick(lang, "识别转写", "STT Pulse", "識別轉寫"), style = recMonoStyle.copy(color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp))
                                // findStageMs returns 0 for a key that has no stage, so missing
                                // stages add nothing. Repeated keys are all counted.
                                val sttTime = trace.findStageMs("SENT") + trace.findStageMs("PERSIST") + trace.findStageMs("CAPTURE") + trace.findStageMs("LOCAL_STT") + trace.findStageMs("REMOTE_STT")
                                Text("${sttTime}ms", style = recMonoStyle.copy(fontWeight = FontWeight.Bold, fontSize = 12.sp))
                                Box(modifier = Modifier.width(16.dp).height(1.5.dp).background(resolvePlanAToneColor(3, isDark), CircleShape))
                            }
                            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(1.5.dp)) {
                                Text(AppStrings.pick(lang, "发送润色", "LLM Live", "發送潤色"), style = recMonoStyle.copy(color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp))
                                val llmTime = trace.findStageMs("REQUEST") + trace.findStageMs("FIRST") + trace.findStageMs("TOKEN")
                                // Only this cell replaces a 0 total with "--"; the other cells
                                // print "0ms".
                                Text(if (llmTime == 0L) "--" else "${llmTime}ms", style = recMonoStyle.copy(fontWeight = FontWeight.Bold, fontSize = 12.sp))
                                Box(modifier = Modifier.width(16.dp).height(1.5.dp).background(resolvePlanAToneColor(5, isDark), CircleShape))
                            }
                            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(1.5.dp)) {
                                Text(AppStrings.pick(lang, "回弹上屏", "Commit Hook", "回彈上屏"), style = recMonoStyle.copy(color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp))
                                // This cell shows only stages keyed COMMIT.
                                val commitTime = trace.findStageMs("COMMIT")
                                Text("${commitTime}ms", style = recMonoStyle.copy(fontWeight = FontWeight.Bold, fontSize = 12.sp))
                                Box(modifier = Modifier.width(16.dp).height(1.5.dp).background(resolvePlanAToneColor(7, isDark), CircleShape))
                            }
                        }

                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.height(22.dp), verticalArrangement = Arrangement.Center) {
                                // The summary line is built by kpiSummaryText from the trace's
                                // post-release total alone.
                                Text(
                                    text = kpiSummaryText(lang, trace.postReleaseTotalMs),
                                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold, fontSize = 10.5.sp),
                                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(AppStrings.pick(lang, "全链通顺度:", "Pipeline Health:", "全鏈通順度:"), style = recMonoStyle.copy(color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp))
                                // Five dots are drawn in a fixed pattern that does not read the
                                // trace: indices 0 to 3 are green and index 4 is in faded outline
                                // colour.
                                repeat(5) { i ->
                                    val itemColor = if (i < 4) Color(0xFF138526) else androidx.compose.material3.MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
                                    Box(modifier = Modifier.size(6.dp).background(itemColor, CircleShape))
                                }
                            }
                        }
                    }
                }
            }

            // This box appears only for non-blank selected text. SelectionContainer lets the user
            // select and copy from it, and it shows at most five lines.
            if (record.originalSelectedText.isNotBlank()) {
                SelectionContainer {
                    Surface(
                        color = androidx.compose.material3.MaterialTheme.colorScheme.background,
                        border = androidx.compose.foundation.BorderStroke(0.65.dp, androidx.compose.material3.MaterialTheme.colorScheme.outline.copy(alpha = 0.48f)),
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.65.dp)) {
                            Text(
                                text = tr("被选中内容：", "Selected Source:", "被選中內容："),
                                style = MaterialTheme.typography.labelSmall.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.Bold),
                                color = androidx.compose.material3.MaterialTheme.colorScheme.secondary
                            )
                            Text(
                                text = record.originalSelectedText,
                                style = MaterialTheme.typography.labelSmall,
                                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
                                maxLines = 5,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }

            // The transcript box follows the same pattern but allows up to 13 lines before
            // ellipsizing.
            if (record.rawTranscript.isNotBlank()) {
                SelectionContainer {
                    Surface(
                        color = androidx.compose.material3.MaterialTheme.colorScheme.background,
                        border = androidx.compose.foundation.BorderStroke(0.65.dp, androidx.compose.material3.MaterialTheme.colorScheme.outline.copy(alpha = 0.48f)),
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.65.dp)) {
                            Text(
                                text = tr("原文:", "Source:", "原文:"),
                                style = MaterialTheme.typography.labelSmall.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.Bold),
                                color = androidx.compose.material3.MaterialTheme.colorScheme.secondary
                            )
                            Text(
                                text = record.rawTranscript,
                                style = MaterialTheme.typography.labelSmall,
                                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
                                maxLines = 13,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }

            // SpaceBetween pushes the last child to the end. The Spacer in the else branch keeps
            // two children in the row, so the trace-log button stays right-aligned even without
            // the copy button.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                if (hasRawOrSelectedText) {
                    TextButton(
                        onClick = onCopyRaw,
                        modifier = Modifier.height(26.dp),
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                            // The icon's description is null because the adjacent text already
                            // labels this button.
                            Icon(imageVector = Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(11.dp), tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(text = tr("复制选中及原文", "Copy All", "複製選中及原文"), style = MaterialTheme.typography.labelSmall.copy(color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 9.5.sp))
                        }
                    }
                } else {
                    Spacer(Modifier.width(1.dp))
                }
                // 复制全链耗时日志
                val copyIconInteraction = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
                // The same interaction source feeds both springPressScale and clickable, so a
                // press shrinks the button to 0.96 while no ripple is shown.
                androidx.compose.material3.Surface(
                    modifier = Modifier
                        .springPressScale(0.96f, copyIconInteraction)
                        .clip(RoundedCornerShape(7.dp))
                        .clickable(
                            interactionSource = copyIconInteraction,
                            indication = null
                        ) {
                            // A blank localized app name falls back to "TypeFree", and a blank
                            // mode label falls back to "Default".
                            val appName = localizeHistoryTargetAppName(record.targetAppName, lang).ifBlank { "TypeFree" }
                            val modeName = record.modeLabel.ifBlank { "Default" }
                            // The trace formats the whole log itself, from the time text and the
                            // two names resolved above.
                            val text = trace.formatClipboardDiagnostic(timeOnlyText, appName, modeName)
                            // The clipboard label is fixed, while the third argument is a message
                            // localized by lang.
                            context.copyTextToClipboard("TypeFree Voice Trace", text, com.elsalin.ime.i18n.AppStrings.pick(lang, "已复制全链路耗时日志", "Copied latency trace log", "已複製全鏈路耗時日誌"))
                        },
                    shape = RoundedCornerShape(7.dp),
                    color = androidx.compose.material3.MaterialTheme.colorScheme.surface,
                    border = androidx.compose.foundation.BorderStroke(0.8.dp, androidx.compose.material3.MaterialTheme.colorScheme.outline.copy(alpha = 0.55f))
                ) {
                    // This icon stands alone with no text, so it carries its own content
                    // description.
                    Icon(imageVector = Icons.Default.ContentCopy, contentDescription = tr("复制全链耗时日志", "Copy latency trace log", "複製全鏈耗時日誌"), modifier = Modifier.padding(5.dp).size(12.dp), tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/** Colour of one waterfall stage: steps run from emerald (early) to amber (late). */
internal fun resolvePlanAToneColor(toneStep: Int, isDark: Boolean): Color {
    // Step 1 maps to 0 and step 8 to 1; anything below 1 or above 8 is clamped to the end colours.
    // For example, step 5 gives 4/7 ≈ 0.571.
    val fraction = ((toneStep - 1).coerceIn(0, 7)) / 7f
    // The colour is a linear blend between the two theme colours at that fraction.
    val base = androidx.compose.ui.graphics.lerp(com.elsalin.ime.ui.theme.TypeFreeEmerald, com.elsalin.ime.ui.theme.TypeFreeAmber, fraction)
    // Dark mode keeps the blended colour opaque, while light mode softens it to 90% alpha.
    return if (isDark) base else base.copy(alpha = 0.9f)
}

/** Total time of the trace's stages with this key. */
private fun VoiceLatencyTrace.findStageMs(key: String): Long = stages.filter { it.key == key }.sumOf { it.durationMs }

/** The stage's label in the app language. */
private val VoiceTraceStage.displayName: String
    @Composable get() = tr(labelZh, labelEn, labelTw)

/** The stage's detail line in the app language. */
private val VoiceTraceStage.details: String
    /**
     * Like displayName, this getter is composable and picks among the three detail texts through
     * tr.
     */
    @Composable get() = tr(detailZh, detailEn, detailTw)

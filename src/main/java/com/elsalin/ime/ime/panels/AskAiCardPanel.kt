/*
 * Shows the Ask-AI answer card. It reads the query, answer, loading flag, error message and
 * selection flag from ImeUiState and sends every user choice back as an ImeUiAction through
 * onAction. The layout is a column of three parts: a header with the query and two exit buttons, a
 * body that shows a spinner, an error with a retry button, or the answer, and an action bar that
 * is shown only when there is an answer to act on. The panel changes no state of its own except
 * the answer's scroll position, so every transition (retry, copy, commit, dismiss, exit) happens
 * wherever onAction is handled.
 */
package com.elsalin.ime.ime.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.ImeUiAction
import com.elsalin.ime.ime.ImeUiState
import com.elsalin.ime.ime.LocalKeyboardMetrics
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/**
 * Accent colour for the query badge, which uses it at 16% alpha, and for the loading spinner.
 */
private val AskAiIndigo = Color(0xFF6366F1)
private val AskAiSky = Color(0xFF0EA5E9)

/**
 * Reads everything from uiState again on each recomposition and keeps no copies, so the card
 * follows each new state that is pushed to it.
 */
@Composable
internal fun AskAiCardPanel(
    uiState: ImeUiState,
    onAction: (ImeUiAction) -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // elementScale affects only the column's bottom padding, and every other size is a fixed dp.
    // For example, a scale of 1.25 gives (8 × 1.25) = 10dp of bottom padding.
    val scale = LocalKeyboardMetrics.current.elementScale
    val query = uiState.askAiQuery
    val answer = uiState.askAiAnswer
    // The loading flag decides both which body is shown and whether the action bar appears, so it
    // takes priority over error and answer throughout the panel.
    val loading = uiState.isAskAiLoading
    val error = uiState.askAiErrorMessage

    // The header is fixed at 32dp and the optional action bar at 34dp, with 6dp gaps between the
    // parts. The body's weight(1f) takes all the height that is left.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = (8f * scale).dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // ==== Header：左侧"🔍 Q: <询问内容>"，右侧"返回键盘"与 ✕ ====
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the query everything left after the fixed-size buttons, so a long
            // query is cut with an ellipsis instead of pushing the buttons out of view.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(AskAiIndigo.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The badge glyph is a fixed escaped string and is not localized.
                    Text("\uD83D\uDD0D", fontSize = 10.sp)
                }
                // Kept to one line. An empty query still shows the bare "Q: " prefix.
                Text(
                    text = "Q: $query",
                    color = palette.keyTextPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Keeps a 6dp gap even when the query row's weight fills all the free width.
            Spacer(Modifier.width(6.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The clip comes before clickable so the ripple stays inside the rounded pill, and
                // the padding comes after clickable so the padded area is also clickable.
                Row(
                    modifier = Modifier
                        .height(24.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(palette.keyCapBg)
                        .border(1.dp, palette.keyBorder, RoundedCornerShape(12.dp))
                        .clickable {
                            // Sends the same action as the close button below, so the two exits
                            // differ only in how they look.
                            onAction(ImeUiAction.ReturnFromAskAiToQwerty)
                        }
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // The accessibility description and the visible label below are separate tr
                    // calls, and their English variants differ.
                    Icon(
                        imageVector = TypeFreeIcons.keyboardGrid,
                        contentDescription = tr("返回键盘", "Back to Keyboard", "返回鍵盤"),
                        modifier = Modifier.size(11.dp),
                        tint = palette.keyTextPrimary,
                    )
                    Text(
                        text = tr("返回键盘", "Keyboard", "返回鍵盤"),
                        color = palette.keyTextPrimary,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                // A 24dp circle, matching the pill's height, so both buttons line up in the header
                // row.
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(palette.keyCapBg)
                        .border(1.dp, palette.keyBorder, CircleShape)
                        .clickable {
                            onAction(ImeUiAction.ReturnFromAskAiToQwerty)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = TypeFreeIcons.close,
                        contentDescription = tr("关闭", "Close", "關閉"),
                        modifier = Modifier.size(11.dp),
                        tint = palette.keyTextMuted,
                    )
                }
            }
        }

        // ==== 回答区：加载中 / 错误 / AI 回复 ====
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(12.dp))
                .background(palette.cardElevatedBg)
                .border(1.dp, palette.keyBorder, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The branch order sets priority: loading hides any old error or answer, and an error
            // hides any answer.
            when {
                loading -> {
                    Row(
                        modifier = Modifier.align(Alignment.Center),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = AskAiIndigo,
                            strokeWidth = 2.dp,
                        )
                        Text(
                            text = tr(
                                "\uD83D\uDD0D AI 正在检索解答…",
                                "\uD83D\uDD0D AI is thinking…",
                                "\uD83D\uDD0D AI 正在檢索解答…",
                            ),
                            color = palette.keyTextMuted,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
                // After the null check, error is smart-cast to String, so it can be passed
                // straight to Text.
                error != null -> {
                    // 错误态：显示错误信息 + "重试"按钮
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Error text uses a fixed colour, not a palette colour, so it looks the
                        // same in every theme.
                        Text(
                            text = error,
                            color = Color(0xFFEF4444),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        // Retry only sends RetryAskAiCard. Clearing the error and turning on
                        // loading is left to whoever handles the action.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(palette.keyCapBg)
                                .border(1.dp, palette.keyBorder, RoundedCornerShape(10.dp))
                                .clickable { onAction(ImeUiAction.RetryAskAiCard) }
                                .padding(horizontal = 12.dp, vertical = 4.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Text(
                                text = tr("重试", "Retry", "重試"),
                                color = palette.keyTextPrimary,
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
                else -> {
                    // ifBlank shows a placeholder for an empty or whitespace-only answer. The
                    // action bar is gated on answer.isNotBlank(), so copy and commit never appear
                    // for the placeholder.
                    val finalAnswer = answer.ifBlank {
                        tr(
                            "（无回答内容）",
                            "(No answer)",
                            "（無回答內容）",
                        )
                    }
                    // 回答全文展示，在卡片体内纵向滚动
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState()),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The text sits inside a scrolling box that fills the card body, so a long
                        // answer scrolls inside the card while the header and action bar stay in
                        // place.
                        Text(
                            text = finalAnswer,
                            color = palette.keyTextPrimary,
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.Normal,
                            lineHeight = 19.5.sp,
                        )
                    }
                }
            }
        }

        // ==== Action bar：知道了 / 复制 / 填入 ====
        if (!loading && answer.isNotBlank()) {
            // The bar appears only when not loading and the answer is not blank, and an error does
            // not hide it. The three buttons split the width left after two 6dp gaps in the ratio
            // 1.1 : 0.7 : 1.1, so copy gets about 24% and each of the other two about 38%.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(34.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // 知道了
                Box(
                    modifier = Modifier
                        .weight(1.1f)
                        .height(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(palette.keyCapBg)
                        .border(1.dp, palette.keyBorder, RoundedCornerShape(10.dp))
                        .clickable {
                            // Sends the same action whether or not the question came from a
                            // selection. Only the label below changes.
                            onAction(ImeUiAction.DismissAskAiAndClearEditor)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The "(Clear)" wording is shown only when askAiFromSelection is false.
                    val label = if (uiState.askAiFromSelection) {
                        tr("✓ 知道了", "✓ Got it", "✓ 知道了")
                    } else {
                        tr("✓ 知道了(清空)", "✓ Got it (Clear)", "✓ 知道了(清空)")
                    }
                    Text(
                        text = label,
                        color = palette.keyTextPrimary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                }
                // 复制
                Box(
                    modifier = Modifier
                        .weight(0.7f)
                        .height(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(palette.keyCapBg)
                        .border(1.dp, palette.keyBorder, RoundedCornerShape(10.dp))
                        .clickable { onAction(ImeUiAction.CopyAskAiAnswer) },
                    contentAlignment = Alignment.Center,
                ) {
                    // Copy sends CopyAskAiAnswer with no text attached, so the handler must take
                    // the answer from its own state.
                    Text(
                        text = tr("📋 复制", "📋 Copy", "📋 複製"),
                        color = palette.keyTextPrimary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                }
                // 主按钮："填入输入框"（非选区）/"替换选中"（选区）
                Box(
                    modifier = Modifier
                        .weight(1.1f)
                        .height(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(TypeFreeEmerald)
                        .clickable {
                            // The primary button sends CommitAskAiAnswerToEditor in both modes.
                            // Whether the answer is inserted or replaces the selection is decided
                            // by the handler, and askAiFromSelection only picks the label.
                            onAction(ImeUiAction.CommitAskAiAnswerToEditor)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Both labels end with ↵, which ties this button to committing text.
                    val replaceLabel = if (uiState.askAiFromSelection) {
                        tr("替换选中 ↵", "Replace ↵", "替換選取 ↵")
                    } else {
                        tr("填入输入框 ↵", "Insert ↵", "填入輸入框 ↵")
                    }
                    // White text on the fixed TypeFreeEmerald background, so unlike the other
                    // buttons this one does not follow the palette.
                    Text(
                        text = replaceLabel,
                        color = Color.White,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

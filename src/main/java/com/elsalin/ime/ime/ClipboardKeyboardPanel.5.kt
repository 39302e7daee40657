package com.elsalin.ime.ime

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.ime.data.ClipboardEntry
import com.elsalin.ime.ime.clipboard.ClipboardSmartExtractor
import com.elsalin.ime.ime.clipboard.SmartClipExtraction
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.typeFreeAmber
import com.elsalin.ime.ui.theme.typeFreeEmerald

@Composable
private fun ClipboardItemCard(
    entry: ClipboardEntry,
    now: Long,
    onClick: () -> Unit,
    onChipClick: (String) -> Unit,
    onSplitWord: () -> Unit,
    onTogglePin: () -> Unit,
    onDelete: () -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val interactionSource = remember { MutableInteractionSource() }
    // Only the pressed state is read from this source. The card's clickable passes indication =
    // null, so this scale is the only press feedback. The clickable must keep using this same
    // source, or the animation never fires.
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.975f else 1f,
        animationSpec = tween(90),
        label = "clipCardScale",
    )
    val fulltext = entry.text
    // Keyed on the text alone, so extraction reruns only when the clip's text changes, not on pin
    // toggles or time updates.
    val extractions = remember(fulltext) { ClipboardSmartExtractor.extractAll(entry.text) }
    // Extractions that differ from the whole clip are offered as separate chips.
    val smartPicksVisible: List<SmartClipExtraction> =
        remember(entry.text, extractions) { extractions.filter { it.extractedValue != entry.text.trim() } }

    // The first extraction is used only for the kind badge. That badge shows only when no chips
    // are visible, meaning every extraction equals the whole trimmed clip.
    val topExtract = extractions.firstOrNull()
    // Keyed on now as well, so the relative label refreshes whenever the caller passes a newer
    // time.
    val timestampFmt = remember(entry.timestamp, now) { ClipboardSmartExtractor.formatRelativeTime(entry.timestamp, now) }
    // Trims the clip, strips trailing spaces per line and drops blank lines. Leading indentation
    // inside the text is kept. For example, "  a  \n\n b \n" becomes "a\n b".
    val labelLines = remember(fulltext) { entry.text.trim().lines().map { it.trimEnd() }.filter { it.isNotEmpty() }.joinToString("\n") }

    val cardBg =
        when {
            entry.isPinned && palette.isDark -> Color(0xFF282621)
            entry.isPinned && !palette.isDark -> Color(0xFFFFFCF5)
            else -> palette.keyCapBg
        }
    // Pinned cards get an amber border, slightly more opaque on light backgrounds. Unpinned cards
    // use the palette's normal key border.
    val borderBase = if (entry.isPinned) typeFreeAmber.copy(alpha = if (palette.isDark) 0.55f else 0.65f) else palette.keyBorder

    val shape = RoundedCornerShape(12.dp)

    // Modifier order matters here. Scale comes first so the border and padding shrink with the
    // card. Clip comes before background so the fill follows the rounded corners. Padding comes
    // after clickable so the padded margin still takes taps.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .scale(scale)
                .clip(shape)
                .background(cardBg)
                .border(1.dp, borderBase, shape)
                .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
                .padding(horizontal = 9.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The weight lets this cluster take only the space left after the action buttons. A
            // long timestamp then ellipsizes instead of pushing the buttons off the card.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.weight(1f),
            ) {
                // The pinned badge takes precedence. A pinned clip never shows the kind badge,
                // even when it has one.
                if (entry.isPinned) {
                    Box(
                        modifier =
                            Modifier
                                .clip(RoundedCornerShape(5.dp))
                                .background(typeFreeAmber.copy(alpha = 0.18f))
                                .padding(horizontal = 4.dp, vertical = 1.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            text = "置顶",
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.Bold,
                            color = if (palette.isDark) Color(0xFFFCD34D) else Color(0xFFB45309),
                            maxLines = 1,
                        )
                    }
                } else if (topExtract != null && smartPicksVisible.isEmpty()) {
                    // This is reached only when the whole clip is itself a recognized value.
                    // Separate chips would repeat the full text, so the kind is shown as a badge
                    // instead.
                    Box(
                        modifier =
                            Modifier
                                .clip(RoundedCornerShape(5.dp))
                                .background(typeFreeEmerald.copy(alpha = 0.15f))
                                .padding(horizontal = 4.dp, vertical = 1.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            text = topExtract.kind.badgePrefix,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = if (palette.isDark) Color(0xFF6EE7B7) else Color(0xFF047857),
                            maxLines = 1,
                        )
                    }
                }
                Text(
                    text = timestampFmt,
                    fontSize = 10.5.sp,
                    color = palette.keyTextMuted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // This is a nested clickable, so a tap here consumes the event and runs
                // onSplitWord without triggering the card's onClick. The same holds for the pin
                // and delete buttons.
                Row(
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(palette.cardElevatedBg)
                            .clickable(onClick = onSplitWord)
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Icon(
                        imageVector = TypeFreeIcons.splitWord,
                        contentDescription = "拆词",
                        tint = palette.keyTextMuted,
                        modifier = Modifier.size(11.dp),
                    )
                    Text(
                        text = "拆词",
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = palette.keyTextMuted,
                        maxLines = 1,
                    )
                }
                Box(
                    modifier =
                        Modifier
                            .size(22.dp)
                            .clip(CircleShape)
                            .background(
                                if (entry.isPinned)
                                    typeFreeAmber.copy(alpha = 0.18f)
                                else Color.Transparent,
                            )
                            .clickable(onClick = onTogglePin),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = TypeFreeIcons.pin,
                        contentDescription = if (entry.isPinned) "取消置顶" else "置顶常用",
                        tint = if (entry.isPinned) typeFreeAmber else palette.keyTextMuted,
                        modifier = Modifier.size(12.5.dp),
                    )
                }
                Box(
                    modifier =
                        Modifier
                            .size(22.dp)
                            .clip(CircleShape)
                            .clickable(onClick = onDelete),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = TypeFreeIcons.close,
                        contentDescription = "删除此条",
                        tint = palette.keyTextMuted.copy(alpha = 0.8f),
                        modifier = Modifier.size(12.dp),
                    )
                }
            }
        }

        // minLines of 2 keeps short clips the same height as longer ones. When the chip row is
        // present, maxLines drops from 3 to 2 to offset the extra row.
        Text(
            text = labelLines,
            modifier = Modifier.fillMaxWidth(),
            fontSize = 12.5.sp,
            lineHeight = 16.5.sp,
            color = palette.keyTextPrimary,
            maxLines = if (smartPicksVisible.isNotEmpty()) 2 else 3,
            minLines = 2,
            overflow = TextOverflow.Ellipsis,
            fontWeight = FontWeight.Normal,
        )

        // The chip row scrolls horizontally, so any number of extractions fits without wrapping or
        // growing the card.
        if (smartPicksVisible.isNotEmpty()) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The chip displays chipLabel, but a tap passes extractedValue to onChipClick, so
                // the label text can differ from what is inserted.
                smartPicksVisible.forEach { extract ->
                    Row(
                        modifier =
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(typeFreeEmerald.copy(alpha = 0.14f))
                                .border(1.dp, typeFreeEmerald.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
                                .clickable(onClick = { onChipClick(extract.extractedValue) })
                                .padding(horizontal = 7.dp, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(
                            text = extract.chipLabel,
                            color = if (palette.isDark) Color(0xFF6EE7B7) else Color(0xFF047857),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }
        }
    }
}

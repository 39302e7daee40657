/*
 * Spring-animated Compose building blocks: a segmented selector with a sliding thumb, a
 * press-scale modifier, an alpha-masked horizontal edge fade, a vertical disclosure, a per-digit
 * rolling counter and two bordered cards. SpringSegmentedControl holds no selection of its own;
 * the caller owns the index and must feed the value reported through onSelect back in.
 * MochiSelectCard uses springPressScale and passes the same interaction source to its Surface, so
 * presses drive the scale. RollingDigitCounter compares each new text with the previous one
 * through extractNumericMagnitude to choose which way its digits roll. Any other state is local
 * remember or animation state.
 */
package com.elsalin.ime.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

/**
 * Turns a display string into a number for comparison only. It keeps digits and dots, parses them,
 * and multiplies by 10000 when a 'w' appears in either case. For example "1.2w" keeps "1.2" and
 * returns 12000.0, and "3,456" keeps "3456" and returns 3456.0. Text with no digits, or with
 * several dots such as "1.2.3", fails to parse and falls back to 0.0.
 */
private fun extractNumericMagnitude(text: String): Double {
    val digits = text.filter { it.isDigit() || it == '.' }
    val base = digits.toDoubleOrNull() ?: 0.0
    return if (text.contains('w', ignoreCase = true)) base * 10000.0 else base
}

@Composable
fun SpringSegmentedControl(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    // With no options there is nothing to lay out, and lastIndex would be -1, which would make
    // coerceIn throw.
    if (options.isEmpty()) return
    // Out-of-range input is clamped rather than rejected: with three options, 5 becomes 2 and -1
    // becomes 0.
    val safeSelected = selectedIndex.coerceIn(0, options.lastIndex)
    val isDark = LocalTypeFreeKeyboardPalette.current.isDark
    
    // Inner padding and height shrink in compact mode
    val innerPadding = if (compact) 2.5.dp else 3.dp
    val height = if (compact) 32.dp else 40.dp
    
    // Theme-aware track color
    val trackColor = if (isDark) {
        Color(0xFF14151B)
    } else {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.92f)
    }
    
    // Underlying moving selector pill block
    val thumbColor = if (isDark) {
        Color(0xFF2B2D37)
    } else {
        MaterialTheme.colorScheme.surface
    }
    
    val borderColor = MaterialTheme.colorScheme.outline.copy(alpha = if (isDark) 0.50f else 0.45f)

    Box(
        modifier = modifier
            .height(height)
            .clip(CircleShape)
            .background(trackColor)
            .border(0.5.dp, borderColor, CircleShape)
            .padding(innerPadding)
    ) {
        // maxWidth is measured inside innerPadding, so each segment's share already excludes the
        // track's padding.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize()
        ) {
            // For example, a 300dp track with 3dp padding leaves 294dp, so three options get 98dp
            // each. Selecting index 2 sends the thumb to 196dp.
            val segmentWidth = maxWidth / options.size
            // A slightly underdamped spring, so the thumb overshoots a little before it settles on
            // the new segment.
            val xOffset by animateDpAsState(
                targetValue = segmentWidth * safeSelected,
                animationSpec = spring(
                    dampingRatio = 0.78f,
                    stiffness = 420f
                ),
                label = "springSegmentThumbOffset"
            )

            // Sliding thumb behind the selected segment
            Box(
                modifier = Modifier
                    .offset(x = xOffset)
                    .width(segmentWidth)
                    .fillMaxHeight()
                    .shadow(
                        elevation = if (isDark) 0.dp else 1.5.dp,
                        shape = CircleShape,
                        ambientColor = Color.Black.copy(alpha = 0.14f),
                        spotColor = Color.Black.copy(alpha = 0.12f)
                    )
                    .clip(CircleShape)
                    .background(thumbColor)
                    .border(
                        width = 0.5.dp,
                        color = if (isDark) Color.White.copy(alpha = 0.08f) else borderColor.copy(alpha = 0.40f),
                        shape = CircleShape
                    )
            )

            // The Row is drawn after the thumb, so the labels sit on top of it. Each cell has
            // weight 1f, which makes it exactly segmentWidth wide and keeps the cells aligned with
            // the thumb offsets.
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                options.forEachIndexed { index, label ->
                    val isSelected = index == safeSelected
                    // Every label animates its own color, keyed by index in its label, so that the
                    // old and new selections cross-fade at the same time.
                    val textColor by animateColorAsState(
                        targetValue = if (isSelected) {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        animationSpec = spring(
                            dampingRatio = Spring.DampingRatioNoBouncy,
                            stiffness = Spring.StiffnessMedium
                        ),
                        label = "segmentLabelColor_$index"
                    )

                    val selectInteraction = remember { MutableInteractionSource() }
                    // Keyed on the current selection and callback so the lambda never holds a
                    // stale safeSelected. Tapping the segment that is already selected does not
                    // call onSelect.
                    val onSegmentClick = remember(index, safeSelected, onSelect) {
                        {
                            if (index != safeSelected) {
                                onSelect(index)
                            }
                        }
                    }

                    // indication is null, so there is no ripple; the moving thumb and the label
                    // color are the only feedback for a tap.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(CircleShape)
                            .clickable(
                                interactionSource = selectInteraction,
                                indication = null,
                                onClick = onSegmentClick
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = label,
                            color = textColor,
                            fontSize = if (compact) 11.5.sp else 13.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}

/**
 * The caller must pass the same InteractionSource that its clickable or Surface reports to;
 * otherwise isPressed never becomes true and the scale stays at 1.
 */
@Composable
fun Modifier.springPressScale(
    scaleDown: Float = 0.965f,
    interactionSource: InteractionSource
): Modifier {
    val isPressed by interactionSource.collectIsPressedAsState()
    val targetScale = if (isPressed) scaleDown else 1f
    
    // The damping ratio is below 1, so releasing a press springs back past full size before it
    // settles.
    val scale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = spring(
            dampingRatio = 0.65f,
            stiffness = Spring.StiffnessMedium
        ),
        label = "springPressScale"
    )
    
    // graphicsLayer scales only at draw time, around the layer's center, so the measured size and
    // the neighbours' layout are unchanged.
    return this.graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}

/**
 * Offscreen compositing puts the content in its own layer, so the DstIn mask below erases only
 * this content's pixels and not whatever lies behind it.
 */
fun Modifier.horizontalFadeEdge(
    startFadeWidth: Dp = 10.dp,
    endFadeWidth: Dp = 18.dp
): Modifier = this
    .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
    .drawWithContent {
        drawContent()
        val totalWidth = size.width
        // A zero width would make the fractions below divide by zero, so nothing is masked.
        if (totalWidth <= 0f) return@drawWithContent

        // Each fade is turned into a fraction of the width and capped at 0.45. For example, at
        // density 2 on a 100px-wide node, 10dp becomes 20px and a stop at 0.2, and 18dp becomes
        // 36px, so 0.36 and an end stop at 0.64.
        val start = (startFadeWidth.toPx() / totalWidth).coerceIn(0f, 0.45f)
        val end = (endFadeWidth.toPx() / totalWidth).coerceIn(0f, 0.45f)
        // Both widths are zero, so the content is left fully opaque.
        if (start <= 0f && end <= 0f) return@drawWithContent

        // The stops build an alpha ramp: transparent at an edge that fades, opaque black between
        // the fades.
        val stops = mutableListOf<Pair<Float, Color>>()
        if (start > 0f) {
            stops += 0f to Color.Transparent
            stops += start to Color.Black
        } else {
            stops += 0f to Color.Black
        }
        if (end > 0f) {
            // coerceAtLeast keeps the stop positions in non-decreasing order, as the gradient
            // needs.
            stops += (1f - end).coerceAtLeast(start) to Color.Black
            stops += 1f to Color.Transparent
        } else {
            stops += 1f to Color.Black
        }

        // Under DstIn, the content keeps only the alpha of the gradient, so the transparent ends
        // fade it out.
        drawRect(
            brush = Brush.horizontalGradient(*stops.toTypedArray()),
            blendMode = BlendMode.DstIn
        )
    }

@Composable
fun SmoothDisclosure(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The fades use a much stiffer spring than the expand, so opacity settles well before the
    // height finishes moving.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.fillMaxWidth(),
        enter = expandVertically(
            animationSpec = spring(
                dampingRatio = 0.82f,
                stiffness = 400f
            )
        ) + fadeIn(
            animationSpec = spring(
                dampingRatio = 0.9f,
                stiffness = 1500f
            )
        ),
        exit = shrinkVertically(
            animationSpec = spring(
                dampingRatio = 0.86f,
                stiffness = 1500f
            )
        ) + fadeOut(
            animationSpec = spring(
                dampingRatio = 0.9f,
                stiffness = 1500f
            )
        )
    ) {
        content()
    }
}

@Composable
fun RollingDigitCounter(
    text: String,
    style: TextStyle,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    modifier: Modifier = Modifier
) {
    // Keep track of previous text locally to evaluate numerical increase/decrease magnitude delta
    var lastText by remember { mutableStateOf(text) }
    
    // SideEffect runs only after a composition is applied, so while the composition with a new
    // text is running, lastText still holds the previous value.
    SideEffect {
        lastText = text
    }

    // Compares the new text with the previous one. "1.2w" after "9999" compares 12000.0 with
    // 9999.0 and counts as increasing; equal values also count as increasing.
    val isIncreasing = remember(text, lastText) {
        val currentVal = extractNumericMagnitude(text)
        val lastVal = extractNumericMagnitude(lastText)
        currentVal >= lastVal
    }

    // Base style with the optional weight override
    val baseStyle = remember(style, fontWeight) {
        style.copy(
            fontWeight = fontWeight ?: style.fontWeight,
            fontFeatureSettings = "tnum" // Fixed-width table digits to prevent coordinate layout shifts
        )
    }

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each character is keyed by its distance from the right end, so units stay with units
        // when the length changes. For example, from "99" to "100" the keys 0 and 1 animate from
        // '9' to '0', and the new key 2 enters with fresh state.
        text.forEachIndexed { index, char ->
            val reverseIndex = text.length - 1 - index
            key(reverseIndex) {
                if (char.isDigit()) {
                    // Only digits roll. Commas, dots and letters are drawn as plain Text, so they
                    // change without a transition.
                    AnimatedContent(
                        targetState = char,
                        transitionSpec = {
                            // Calculate vertical motion direction based on counter progression changes
                            val directionMultiplier = if (isIncreasing) 1 else -1

                            // Spring specs for the slide and the fade
                            val fastSpring = spring<IntOffset>(
                                dampingRatio = 0.78f,
                                stiffness = 400f
                            )
                            val alphaSpring = spring<Float>(
                                dampingRatio = 0.85f,
                                stiffness = 400f
                            )

                            (slideInVertically(animationSpec = fastSpring) { height -> height * directionMultiplier } + fadeIn(animationSpec = alphaSpring)).togetherWith(
                                slideOutVertically(animationSpec = fastSpring) { height -> -height * directionMultiplier } + fadeOut(animationSpec = alphaSpring)
                            ).using(
                                SizeTransform(clip = true)
                            )
                        },
                        label = "rollingDigit_$reverseIndex"
                    ) { targetChar ->
                        Text(
                            text = targetChar.toString(),
                            color = color,
                            style = baseStyle
                        )
                    }
                } else {
                    // softWrap off and a single line keep each separator on the row's baseline run
                    // and stop it from breaking onto a second line.
                    Text(
                        text = char.toString(),
                        color = color,
                        softWrap = false,
                        maxLines = 1,
                        style = baseStyle
                    )
                }
            }
        }
    }
}

/**
 * MochiSelectCard - Interactive selectable card.
 * Features an animated background and border, outline width scaling, and bouncy press compression.
 */
@Composable
fun MochiSelectCard(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    accentColor: Color = MaterialTheme.colorScheme.primary,
    cornerRadius: Dp = 20.dp,
    expanded: Boolean = true,
    headerContent: @Composable () -> Unit,
    content: (@Composable () -> Unit)? = null
) {
    // One source is shared by the Surface's click handling and springPressScale, so a press on the
    // card drives its scale.
    val interactionSource = remember { MutableInteractionSource() }
    
    // Theme-adaptive colors
    val containerColor by animateColorAsState(
        targetValue = if (selected) {
            accentColor.copy(alpha = 0.08f)
        } else {
            MaterialTheme.colorScheme.surface
        },
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = Spring.StiffnessMedium
        ),
        label = "mochiSelectBg"
    )
    
    val borderColor by animateColorAsState(
        targetValue = if (selected) {
            accentColor
        } else {
            MaterialTheme.colorScheme.outline.copy(alpha = 0.48f)
        },
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = Spring.StiffnessMedium
        ),
        label = "mochiSelectBorder"
    )
    
    // Width animates together with color, so selection thickens the outline instead of jumping
    // from 1dp to 1.6dp.
    val borderWidth by animateDpAsState(
        targetValue = if (selected) 1.6.dp else 1.dp,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = Spring.StiffnessMedium
        ),
        label = "mochiSelectBorderWidth"
    )
    
    // The shape is rebuilt only when cornerRadius changes.
    val shape = remember(cornerRadius) { ContinuousRoundedCornerShape(cornerRadius) }

    Surface(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .springPressScale(scaleDown = 0.98f, interactionSource = interactionSource),
        shape = shape,
        color = containerColor,
        contentColor = MaterialTheme.colorScheme.onSurface,
        border = BorderStroke(borderWidth, borderColor),
        interactionSource = interactionSource
    ) {
        // When collapsed, only the header is shown: no 16dp padding, no divider and no disclosure
        // of content.
        if (!expanded) {
            headerContent()
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                headerContent()
                
                // AnimatedVisibility for inner content disclosure layout
                AnimatedVisibility(
                    visible = selected && content != null,
                    enter = expandVertically(
                        animationSpec = spring(
                            dampingRatio = Spring.DampingRatioLowBouncy,
                            stiffness = Spring.StiffnessLow
                        )
                    ) + fadeIn(
                        animationSpec = spring(
                            dampingRatio = Spring.DampingRatioNoBouncy,
                            stiffness = Spring.StiffnessLow
                        )
                    ),
                    exit = shrinkVertically(
                        animationSpec = spring(
                            dampingRatio = Spring.DampingRatioLowBouncy,
                            stiffness = Spring.StiffnessLow
                        )
                    ) + fadeOut(
                        animationSpec = spring(
                            dampingRatio = Spring.DampingRatioNoBouncy,
                            stiffness = Spring.StiffnessLow
                        )
                    )
                ) {
                    Column {
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 4.dp),
                            thickness = 0.8.dp,
                            color = accentColor.copy(alpha = 0.12f)
                        )
                        // content is null-checked again because the exit animation keeps composing
                        // this block after visibility turns false.
                        content?.invoke()
                    }
                }
            }
        }
    }
}

/**
 * MochiGroupedCard - Generic grouped item card wrapping standard smooth container structures.
 */
@Composable
fun MochiGroupedCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 20.dp,
    borderColor: Color = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f),
    containerColor: Color = MaterialTheme.colorScheme.surface,
    content: @Composable ColumnScope.() -> Unit
) {
    // Uses the same shape and 16dp padding as MochiSelectCard, but with a fixed 1dp border and no
    // press or selection state.
    val shape = remember(cornerRadius) { ContinuousRoundedCornerShape(cornerRadius) }
    
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = shape,
        color = containerColor,
        border = BorderStroke(1.dp, borderColor)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
    }
}

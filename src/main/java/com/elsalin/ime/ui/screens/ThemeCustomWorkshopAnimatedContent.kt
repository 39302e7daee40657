/*
 * Renders the candidate-box part of a theme editor: a row of style chips, a row of preset border
 * colors with a free hex field, and, for the two chip styles only, fill-color presets plus corner
 * and border-width sliders. All values live in state holders passed in by the caller. Each control
 * reads its current value during composition and writes straight back to the same holder. Every
 * write is followed by onUserEditedDraft, so the caller learns of each change in one place. The
 * chosen CandidateBoxStyle also sets the title of the color section and decides whether the fill
 * and slider section is shown at all.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.core.theme.CandidateBoxStyle
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import kotlin.math.roundToInt

/**
 * Holds no state of its own: each constructor argument is a state object or callback owned by the
 * caller, so an instance can be recreated while the edited values stay with the caller.
 * candBorderArgb is shared by the preset chips and the hex field, and under BORDERLESS_TEXT the
 * screen labels it as the highlight text color rather than a border color. customHexInput keeps
 * the raw text apart from candBorderArgb, so half-typed input survives recomposition without
 * replacing the last valid color.
 */
internal class ThemeCustomWorkshopAnimatedContent(
    private val customHexInput: MutableState<String>,
    private val candBorderArgb: MutableLongState,
    private val onUserEditedDraft: () -> Unit,
    private val candStyle: MutableState<CandidateBoxStyle>,
    private val lang: AppLang,
    private val candFillArgb: MutableLongState,
    private val candCornerDp: MutableFloatState,
    private val candBorderDp: MutableFloatState,
) {

    /**
     * Declared as operator invoke so a caller can use the instance like a composable function.
     * FlowRow needs the ExperimentalLayoutApi opt-in. Reading value, longValue and floatValue from
     * the passed states inside this body subscribes the composition to them. Any write from a
     * chip, field or slider therefore recomposes this content with updated check marks and
     * captions.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope,
    ) {
        // The fill group and slider row are added only for the chip styles, so the height of this
        // column changes when the style switches.
        Column(
            modifier =
                Modifier
                    .padding(top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                tr("\u5019\u9009\u8bcd\u662f\u5426\u6709\u6846", "Candidate Frame Mode", "\u5019\u9078\u8a5e\u662f\u5426\u6709\u6846"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
            // Each style chip writes a fixed CandidateBoxStyle and then notifies. Clicking the
            // chip that is already active writes the same value again and still calls
            // onUserEditedDraft. FlowRow moves chips to a new line when the labels don't fit the
            // available width.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                content = {
                    val styleLabelAll = tr("\u5168\u90e8\u9ad8\u4eae\u91cd\u89c6", "Highlight All Candidates", "\u5168\u90e8\u9ad8\u4eae\u91cd\u8996")
                    AssistChip(
                        onClick = {
                            candStyle.value = CandidateBoxStyle.CHIP_ALL
                            onUserEditedDraft()
                        },
                        label = { Text(styleLabelAll) },
                        enabled = true,
                        leadingIcon = {
                            if (candStyle.value == CandidateBoxStyle.CHIP_ALL) {
                                // The condition reads candStyle.value inside the icon lambda, so
                                // only the chip matching the current style shows a check mark and
                                // the other two have no leading icon.
                                Icon(
                                    imageVector = Icons.Default.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(8.dp).heightIn(min = 20.dp),
                                )
                            }
                        },
                        border = null,
                        elevation = null,
                        interactionSource = null,
                    )
                    val styleLabelFirst = tr("\u9ad8\u4eae\u9996\u9009\u4f46\u53bb\u6846", "Highlight 1st (Frameless)", "\u9ad8\u4eae\u9996\u9078\u4f46\u53bb\u6846")
                    AssistChip(
                        onClick = {
                            candStyle.value = CandidateBoxStyle.FIRST_ONLY_CHIP
                            onUserEditedDraft()
                        },
                        label = { Text(styleLabelFirst) },
                        enabled = true,
                        leadingIcon = {
                            if (candStyle.value == CandidateBoxStyle.FIRST_ONLY_CHIP) {
                                // Same pattern as the first chip, keyed to FIRST_ONLY_CHIP, so
                                // exactly one of the three chips carries the check for any current
                                // style.
                                Icon(
                                    imageVector = Icons.Default.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(8.dp).heightIn(min = 20.dp),
                                )
                            }
                        },
                        border = null,
                        elevation = null,
                        interactionSource = null,
                    )
                    val styleLabelBorderless = tr("\u4e3b\u5b57\u4f53\u9ad8\u4eae / \u65e0\u6846", "1st Word Highlight / Borderless", "\u4e3b\u5b57\u9ad4\u9ad8\u4eae / \u7121\u6846")
                    AssistChip(
                        onClick = {
                            candStyle.value = CandidateBoxStyle.BORDERLESS_TEXT
                            onUserEditedDraft()
                        },
                        label = { Text(styleLabelBorderless) },
                        enabled = true,
                        leadingIcon = {
                            if (candStyle.value == CandidateBoxStyle.BORDERLESS_TEXT) {
                                Icon(
                                    imageVector = Icons.Default.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(8.dp).heightIn(min = 20.dp),
                                )
                            }
                        },
                        border = null,
                        elevation = null,
                        interactionSource = null,
                    )
                },
            )
            // Only the caption changes here, because the color picked below is stored in
            // candBorderArgb in every style. For example, with BORDERLESS_TEXT active a Mint Blue
            // pick is presented as the first candidate's highlight text color. Under CHIP_ALL or
            // FIRST_ONLY_CHIP the same value is presented as the border or underline color.
            val borderColorTitle =
                if (candStyle.value == CandidateBoxStyle.BORDERLESS_TEXT) {
                    tr("\u9996\u9009\u8bcd\u9ad8\u4eae\u5b57\u8272", "1st Candidate Highlight Color", "\u9996\u9078\u8a5e\u9ad8\u4eae\u5b57\u8272")
                } else {
                    tr("\u5019\u9009\u6846\u8fb9\u6846 / \u9996\u9009\u5e95\u7ebf\u989c\u8272", "Candidate Border / Underline Color", "\u5019\u9078\u6846\u908a\u6846 / \u9996\u9078\u5e95\u7dda\u984f\u8272")
                }
            Text(
                text = borderColorTitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
            // Ten presets, each a Pair of an ARGB Long and its label. A chip counts as selected
            // only when its value exactly equals candBorderArgb, so at most one chip is checked. A
            // hex entry that equals a preset, such as 0xFF42A5F5, checks that preset. A hex entry
            // that matches no preset leaves all ten unchecked.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                content = {
                    listOf(
                        Pair(0xFF9E9E9EL, tr("\u6d45\u7070", "Light Gray", "\u6de1\u7070")),
                        Pair(0xFF42A5F5L, tr("\u8584\u8377\u84dd", "Mint Blue", "\u8584\u8377\u85cd")),
                        Pair(0xFFFFD54FL, tr("\u6696\u6a59", "Warm Orange", "\u6696\u6a59")),
                        Pair(0xFFFF5252L, tr("\u73ca\u745a\u7ea2", "Coral Red", "\u73ca\u7469\u7d05")),
                        Pair(0xFF66BB6AL, tr("\u7fe1\u7fe0\u7eff", "Jade Green", "\u7fe1\u7fe0\u7da0")),
                        Pair(0xFFAB47BCL, tr("\u6df1\u7d2b", "Deep Purple", "\u6df1\u7d2b")),
                        Pair(0xFF26C6DAL, tr("\u6e56\u84dd", "Lake Blue", "\u6e56\u85cd")),
                        Pair(0xFFE040FBL, tr("\u4eae\u7d2b\u7ea2", "Bright Magenta", "\u4eae\u7d2b\u7d05")),
                        Pair(0xFFFF8A65L, tr("\u6842\u5706\u7ea2", "Longan Orange", "\u6842\u5713\u7d05")),
                        Pair(0xFF81C784L, tr("\u6dbc\u519b\u7eff", "Spring Green", "\u6f23\u8ecd\u7da0")),
                    ).forEach { (accentVal, chipName) ->
                        val isSelected = candBorderArgb.longValue == accentVal
                        // Color(Long) reads the value as ARGB. The same Color is used as the
                        // swatch of an unselected chip and as the container color of a selected
                        // one.
                        val chipColor = Color(accentVal)
                        // A selected chip is filled with its preset color and gets a white label,
                        // and its swatch is replaced by a check mark.
                        FilterChip(
                            selected = isSelected,
                            onClick = {
                                candBorderArgb.longValue = accentVal
                                onUserEditedDraft()
                            },
                            label = { Text(chipName, maxLines = 1) },
                            leadingIcon = {
                                if (isSelected) {
                                    Icon(
                                        imageVector = Icons.Default.Check,
                                        contentDescription = null,
                                        modifier = Modifier.size(13.dp),
                                    )
                                } else {
                                    // The container of an unselected chip does not show the preset
                                    // color, so this small rounded swatch previews it.
                                    Box(
                                        modifier =
                                            Modifier
                                                .size(14.dp)
                                                .clip(RoundedCornerShape(4.dp))
                                                .background(chipColor),
                                    )
                                }
                            },
                            colors =
                                FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = chipColor,
                                    selectedLabelColor = Color.White,
                                ),
                            enabled = true,
                            trailingIcon = null,
                            shape = RoundedCornerShape(20.dp),
                            border = null,
                            elevation = null,
                            interactionSource = null,
                        )
                    }
                },
            )
            // Delegated read of the raw text. The field shows exactly what was typed and is never
            // derived from candBorderArgb, so picking a preset chip does not rewrite it.
            val hexValue by customHexInput
            // Each keystroke stores the raw string first, so the field never refuses input. The
            // text is written to candBorderArgb and the draft marked edited only when
            // ThemeContrastAuditor.parseHexColorOrNull returns a value. A null result keeps the
            // previous border color and skips the callback.
            OutlinedTextField(
                value = hexValue,
                onValueChange = { raw ->
                    customHexInput.value = raw
                    val parsed = com.elsalin.core.theme.ThemeContrastAuditor.parseHexColorOrNull(raw)
                    if (parsed != null) {
                        // Writing the parsed value also moves the chip checks above: a value equal
                        // to a preset checks that chip, and any other value clears all ten.
                        candBorderArgb.longValue = parsed
                        onUserEditedDraft()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("HEX Color (e.g. #00E5FF or 00E5FFFF)") },
                singleLine = true,
            )
            // Fill color, corner radius and border width are offered only for the two chip styles.
            // Under BORDERLESS_TEXT these controls disappear, but candFillArgb, candCornerDp and
            // candBorderDp keep their values. Switching back to a chip style shows the earlier
            // settings again.
            if ((candStyle.value == CandidateBoxStyle.CHIP_ALL || candStyle.value == CandidateBoxStyle.FIRST_ONLY_CHIP)) {
                Text(
                    tr("\u9996\u9009\u5019\u9009\u6846\u586b\u5145\u5e95\u8272", "1st Candidate Fill Color", "\u9996\u9078\u5019\u9078\u6846\u586b\u5145\u5e95\u8272"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
                // Five fill presets. The first is 0x00000000L, which Color turns into a value
                // equal to Color.Transparent, and both the leading-icon branch and the
                // container-color fallback below rely on that equality.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    content = {
                        listOf(
                            Pair(0x00000000L, tr("\u900f\u660e", "Transparent", "\u900f\u660e")),
                            Pair(0x3324445FL, tr("\u6d45\u7070\u85cd", "Light Slate", "\u6de1\u7070\u85cd")),
                            Pair(0x3320B2AAL, tr("\u6d45\u8377\u7eff", "Sea Green", "\u6de1\u8377\u7da0")),
                            Pair(0x33FF6B6BL, tr("\u6d45\u73ca\u7ea2", "Light Coral", "\u6de1\u73ca\u7d05")),
                            Pair(0x33FFA500L, tr("\u6d45\u6a59\u8272", "Light Orange", "\u6de1\u6a59\u8272")),
                        ).forEach { (bgVal, fillName) ->
                            val isSel = candFillArgb.longValue == bgVal
                            // Comparing this swatch with Color.Transparent is how the Transparent
                            // preset is told apart from the others in the branches below.
                            val fillSwatch = Color(bgVal)
                            // Selection again uses exact equality, this time with candFillArgb.
                            // Selecting Transparent would leave the chip body see-through, so that
                            // preset falls back to surfaceVariant as its selected container, while
                            // every other preset fills the chip with its own color.
                            FilterChip(
                                selected = isSel,
                                onClick = {
                                    candFillArgb.longValue = bgVal
                                    onUserEditedDraft()
                                },
                                label = { Text(fillName, maxLines = 1) },
                                leadingIcon = {
                                    if (isSel) {
                                        Icon(
                                            imageVector = Icons.Default.Check,
                                            contentDescription = null,
                                            modifier = Modifier.size(14.dp),
                                        )
                                    } else if (fillSwatch == Color.Transparent) {
                                        // A transparent filled square would be invisible, so the
                                        // Transparent preset gets an empty square outlined in
                                        // onSurface instead.
                                        Box(
                                            modifier =
                                                Modifier
                                                    .size(14.dp)
                                                    .clip(RoundedCornerShape(4.dp))
                                                    .border(
                                                        1.dp,
                                                        MaterialTheme.colorScheme.onSurface,
                                                        RoundedCornerShape(4.dp),
                                                    ),
                                        )
                                    } else {
                                        // Every non-transparent preset shows its own color as a
                                        // filled rounded square, the same shape as the
                                        // border-color swatches.
                                        Box(
                                            modifier =
                                                Modifier
                                                    .size(14.dp)
                                                    .clip(RoundedCornerShape(4.dp))
                                                    .background(fillSwatch),
                                        )
                                    }
                                },
                                colors =
                                    FilterChipDefaults.filterChipColors(
                                        selectedContainerColor = fillSwatch.takeIf { it != Color.Transparent }
                                            ?: MaterialTheme.colorScheme.surfaceVariant,
                                    ),
                                enabled = true,
                                trailingIcon = null,
                                shape = RoundedCornerShape(20.dp),
                                border = null,
                                elevation = null,
                                interactionSource = null,
                            )
                        }
                    },
                )
                // Two sliders side by side. Each Column has weight 1f, so they split the row width
                // evenly after the 12dp gap.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                    ) {
                        // The caption rounds the stored float for display only. For example, a
                        // drag that stores 7.6 shows "Corner 8dp", while candCornerDp keeps 7.6
                        // for whoever consumes the draft.
                        Text(
                            text =
                                tr(
                                    "\u6846\u5706\u89d2 ${candCornerDp.floatValue.roundToInt()}dp",
                                    "Corner ${candCornerDp.floatValue.roundToInt()}dp",
                                    "\u6846\u5713\u89d2 ${candCornerDp.floatValue.roundToInt()}dp",
                                ),
                            fontSize = 11.5.sp,
                        )
                        // Slider reports values continuously while it is dragged. candCornerDp and
                        // onUserEditedDraft are therefore updated on every step, not once on
                        // release. The stored value stays within 0 to 18.
                        Slider(
                            value = candCornerDp.floatValue,
                            onValueChange = {
                                candCornerDp.floatValue = it
                                onUserEditedDraft()
                            },
                            valueRange = 0f..18f,
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                    ) {
                        // String.format with "%.1f" shows one decimal and uses the default locale.
                        // For example, 0.84 shows as 0.8, and in some locales the separator is
                        // printed as a comma.
                        Text(
                            text =
                                tr(
                                    "\u6846\u7ebf\u5bbd ${String.format("%.1f", candBorderDp.floatValue)}dp",
                                    "Border ${String.format("%.1f", candBorderDp.floatValue)}dp",
                                    "\u6846\u7dda\u5bec ${String.format("%.1f", candBorderDp.floatValue)}dp",
                                ),
                            fontSize = 11.5.sp,
                        )
                        // Border width is limited to 0 to 2.5. As with the corner slider, every
                        // drag step writes the new value before calling onUserEditedDraft.
                        Slider(
                            value = candBorderDp.floatValue,
                            onValueChange = {
                                candBorderDp.floatValue = it
                                onUserEditedDraft()
                            },
                            valueRange = 0f..2.5f,
                        )
                    }
                }
            }
        }
    }
}

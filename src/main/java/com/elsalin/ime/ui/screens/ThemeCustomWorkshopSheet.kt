/*
 * Builds three Compose surfaces for keyboard customisation: a theme workshop, a two-key layout
 * swap dialog and a share-code import sheet. The workshop keeps one state holder per editable
 * field, seeded from baseTheme and reseeded when its id changes. Every edit runs the fields
 * through buildCurrentDraft, which overlays candidate colours, tags, name and wallpaper settings
 * on the base spec. The result goes to the keyboard as a "draft_preview" spec, and the same
 * builder runs again with a persistent id when the user saves. The swap dialog keeps a working
 * layout, compiles it into index-addressed boxes, and swaps two boxes by index on consecutive
 * taps. The swatch lists at the end supply the border and fill choices, with an argb of 0L shown
 * as following the theme.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.ui.theme.ThemeWallpaperManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.core.theme.BuiltinLayoutCatalog
import com.elsalin.core.theme.CandidateBoxStyle
import com.elsalin.core.theme.CustomKeyboardLayoutSpec
import com.elsalin.core.theme.KeyboardThemeSpec
import com.elsalin.core.theme.OverhangMascotKind
import com.elsalin.core.theme.ThemeColorTokens
import com.elsalin.core.theme.ThemeContrastAuditor
import com.elsalin.ime.bazaar.BazaarFetchedCatalog
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import kotlinx.coroutines.launch

/** 主题定制工坊：背景图片、候选框、空格键挂件与保存 */
@Composable
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
fun ThemeCustomWorkshopSection(
    baseTheme: KeyboardThemeSpec,
    onLiveDraftChanged: (KeyboardThemeSpec?) -> Unit,
    onSaveAndApplyTheme: (KeyboardThemeSpec) -> Unit,
    onUserEditedDraft: () -> Unit = {},
) {
    // The context is handed to the wallpaper importer. The coroutine scope runs that import off
    // the picker callback.
    val context = LocalContext.current
    val lang = LocalAppLanguage.current
    val scope = rememberCoroutineScope()

    // Keyed on baseTheme.id, like the fields below, so a different base theme resets the name. A
    // base that is not already custom gets a language-picked suffix; for example, nameEn "Ink"
    // under EN becomes "Ink · Custom". A base whose id starts with "custom_", or whose name
    // already carries a suffix, keeps its name unchanged.
    var customName by remember(baseTheme.id) {
        mutableStateOf(
            if (!baseTheme.id.startsWith("custom_") && !baseTheme.name.contains("· 定制") && !baseTheme.nameEn.contains("· Custom")) {
                // nameEn is used only for English; every other language reads the name field.
                val baseName = if (lang == AppLang.EN) baseTheme.nameEn else baseTheme.name
                AppStrings.pick(lang, "$baseName · 定制", "$baseName · Custom", "$baseName · 定制")
            } else {
                // Already-customised themes keep baseTheme.name as it is, whatever the current
                // language.
                baseTheme.name
            },
        )
    }
    // Every field here is remembered against baseTheme.id only. A new theme object with the same
    // id but changed values does not reseed them, so edits in progress survive recomposition of
    // the parent.
    var wallpaperFile by remember(baseTheme.id) { mutableStateOf(baseTheme.wallpaperLocalPath) }
    var wallpaperDim by remember(baseTheme.id) { mutableFloatStateOf(baseTheme.wallpaperDimAlpha) }
    var keyCapAlpha by remember(baseTheme.id) { mutableFloatStateOf(baseTheme.keyCapAlpha) }
    var candStyle by remember(baseTheme.id) { mutableStateOf(baseTheme.candidateStyle) }
    var mascotKind by remember(baseTheme.id) { mutableStateOf(baseTheme.overhangMascot) }
    var candCornerDp by remember(baseTheme.id) { mutableFloatStateOf(baseTheme.candidateCornerDp) }
    var candBorderDp by remember(baseTheme.id) { mutableFloatStateOf(baseTheme.candidateBorderWidthDp) }
    // The border starts from the highlight border and falls back to the chip border when that is
    // 0L. For example, a highlight border of 0 with a chip border of 0xFF10B981 preselects the
    // Emerald swatch.
    var candBorderArgb by remember(baseTheme.id) {
        mutableLongStateOf(baseTheme.colors.candidateHighlightBorder.takeIf { it != 0L } ?: baseTheme.colors.candidateChipBorder)
    }
    var candFillArgb by remember(baseTheme.id) { mutableLongStateOf(baseTheme.colors.candidateHighlightBg) }
    // Hex text for the border, kept in step with candBorderArgb by the border picker; it is empty
    // while the border is 0L.
    var borderHexInput by remember(baseTheme.id) {
        mutableStateOf(if (candBorderArgb != 0L) ThemeContrastAuditor.formatHexColor(candBorderArgb) else "")
    }

    // Base palette that buildCurrentDraft overlays the candidate border, fill and highlight text
    // onto.
    var workingColors by remember(baseTheme.id) { mutableStateOf(baseTheme.colors) }

    // Not keyed on the theme. It only disables the image button while an import is running.
    var wallpaperLoading by remember { mutableStateOf(false) }

    // 实时预览：任一参数变化即把当前草稿交给键盘
    LaunchedEffect(
        customName, wallpaperFile, wallpaperDim, keyCapAlpha, candStyle, mascotKind,
        candCornerDp, candBorderDp, candBorderArgb, candFillArgb, workingColors,
    ) {
        // The effect restarts whenever any listed key changes, and each run pushes a freshly built
        // preview spec. lang and baseTheme are not keys, so a language change alone does not
        // rebuild the preview. The fixed "draft_preview" id keeps preview specs apart from saved
        // ones.
        onLiveDraftChanged(
            buildCurrentDraft(
                baseTheme, lang, workingColors, candBorderArgb, candFillArgb, candStyle,
                wallpaperFile, customName, candCornerDp, candBorderDp,
                keyCapAlpha, wallpaperDim, mascotKind,
                "draft_preview",
            ),
        )
    }

    // A null uri means the picker was cancelled, and nothing happens. Otherwise the import runs in
    // the composition scope. The wallpaper path changes, and onUserEditedDraft fires, only when
    // the importer returns a result with a file name. The loading flag is cleared after either
    // outcome.
    val wallpaperPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            wallpaperLoading = true
            scope.launch {
                ThemeWallpaperManager.importWallpaperFromUri(context, uri)?.fileName?.let { path ->
                    wallpaperFile = path
                    onUserEditedDraft()
                }
                wallpaperLoading = false
            }
        }
    }

    // Saveable, unlike the other fields, so the fill section's open state survives configuration
    // changes. It is not reset by a theme change.
    var showFillOptions by rememberSaveable { mutableStateOf(false) }

    // Short style name for the summary line. It uses the same strings as the style dropdown's
    // labels.
    val candStyleLabel = when (candStyle) {
        CandidateBoxStyle.BORDERLESS_TEXT -> tr("无框纯字", "Borderless", "無框純字")
        CandidateBoxStyle.UNDERLINE_ACCENT -> tr("首选底线", "Underline", "首選底線")
        CandidateBoxStyle.FIRST_ONLY_CHIP -> tr("仅首选有框", "1st Only", "僅首選有框")
        CandidateBoxStyle.CHIP_ALL -> tr("全部有框", "All Framed", "全部有框")
    }
    // Recomputed only when the border or language changes. A border matching a swatch shows that
    // swatch's name, for example 0xFFF59E0B gives "Amber" in English. A colour outside the list,
    // such as one inherited from the base theme, shows as hex, and 0L shows the follow-theme
    // label.
    val borderLabel = remember(candBorderArgb, lang) {
        if (candBorderArgb != 0L) {
            CANDIDATE_BORDER_SWATCHES.firstOrNull { it.argb == candBorderArgb }
                ?.let { AppStrings.pick(lang, it.zh, it.en, it.tw) }
                ?: ThemeContrastAuditor.formatHexColor(candBorderArgb)
        } else {
            AppStrings.pick(lang, "跟随主题", "Auto", "跟隨主題")
        }
    }

    // Four cards in order: wallpaper, candidate box, spacebar mascot, and name plus save.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // 背景图片
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(15.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.45f)),
        ) {
            Column(modifier = Modifier.padding(horizontal = 13.dp, vertical = 11.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(tr("1. 背景图片", "1. Wallpaper", "1. 背景圖片"), fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                // Restricts the system picker to images through the MIME filter. The button stays
                // disabled until the current import finishes.
                Button(
                    onClick = { wallpaperPicker.launch("image/*") },
                    enabled = !wallpaperLoading,
                    colors = ButtonDefaults.buttonColors(containerColor = TypeFreeEmerald),
                ) {
                    // The button label switches to a processing text while an import runs.
                    Text(if (wallpaperLoading) tr("处理中…", "Processing…", "處理中…") else tr("选择图片", "Pick Image", "選擇圖片"))
                }
                // The dim slider appears only once a wallpaper file is set. Both sliders use
                // Slider's default 0..1 range.
                if (wallpaperFile.isNotBlank()) {
                    Text(tr("背景暗化", "Dim", "背景暗化"), fontSize = 12.sp)
                    // Each slider step also reports a user edit, so the parent learns the draft
                    // has been touched.
                    Slider(value = wallpaperDim, onValueChange = { wallpaperDim = it; onUserEditedDraft() })
                }
                Text(tr("键帽透明度", "Key Opacity", "鍵帽透明度"), fontSize = 12.sp)
                // Key opacity stays visible with or without a wallpaper.
                Slider(value = keyCapAlpha, onValueChange = { keyCapAlpha = it; onUserEditedDraft() })
            }
        }

        // 候选框样式
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(15.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.45f)),
        ) {
            Column(modifier = Modifier.padding(horizontal = 13.dp, vertical = 11.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(tr("2. 候选框样式", "2. Candidate Box", "2. 候選框樣式"), fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                // Summary of the current style and border, such as "Underline · Amber".
                Text("$candStyleLabel · $borderLabel", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Offers every CandidateBoxStyle entry in enum order.
                BazaarLabeledDropdownPickerRow(
                    label = tr("候选景泰蓝", "Candidate style", "候選景泰藍"),
                    options = CandidateBoxStyle.entries.toList(),
                    selected = candStyle,
                    optionLabel = { st ->
                        when (st) {
                            CandidateBoxStyle.BORDERLESS_TEXT -> tr("无框纯字", "Borderless", "無框純字")
                            CandidateBoxStyle.UNDERLINE_ACCENT -> tr("首选底线", "Underline", "首選底線")
                            CandidateBoxStyle.FIRST_ONLY_CHIP -> tr("仅首选有框", "1st Only", "僅首選有框")
                            CandidateBoxStyle.CHIP_ALL -> tr("全部有框", "All Framed", "全部有框")
                        }
                    },
                    onSelected = { candStyle = it; onUserEditedDraft() },
                )
                // When the current border matches no swatch, the picker shows the first,
                // follow-theme entry as selected, while the summary above still shows the real
                // hex. Choosing a swatch updates both the colour and the hex text.
                BazaarLabeledDropdownPickerRow(
                    label = tr("描边", "Border", "描邊"),
                    options = CANDIDATE_BORDER_SWATCHES,
                    selected = CANDIDATE_BORDER_SWATCHES.find { it.argb == candBorderArgb }
                        ?: CANDIDATE_BORDER_SWATCHES[0],
                    optionLabel = { pick: SwatchOption ->
                        if (pick == CANDIDATE_BORDER_SWATCHES[0])
                            tr("跟随主题", "Auto", "跟隨主題")
                        else
                            AppStrings.pick(lang, pick.zh, pick.en, pick.tw)
                    },
                    optionSwatchArgb = { pick: SwatchOption ->
                        pick.argb.takeIf { it != 0L }
                    },
                    showSwatchBeforeLabel = true,
                    onSelected = { pick -> candBorderArgb = pick.argb; borderHexInput = if (pick.argb != 0L) ThemeContrastAuditor.formatHexColor(pick.argb) else ""; onUserEditedDraft() },
                )
                // Only toggles whether the fill picker is shown; the fill value itself is
                // untouched.
                TextButton(onClick = { showFillOptions = !showFillOptions }) {
                    Text(if (showFillOptions) tr("收起填充色", "Hide Fill", "收起填充色") else tr("填充色", "Fill Color", "填充色"))
                }
                if (showFillOptions) {
                    // Same fallback as the border picker: an unmatched fill shows the first swatch
                    // as selected. Swatches with argb 0L draw no colour dot.
                    BazaarLabeledDropdownPickerRow(
                        label = tr("填充", "Fill", "填充"),
                        options = CANDIDATE_FILL_SWATCHES,
                        selected = CANDIDATE_FILL_SWATCHES.find { it.argb == candFillArgb }
                            ?: CANDIDATE_FILL_SWATCHES[0],
                        optionLabel = { pick: SwatchOption -> AppStrings.pick(lang, pick.zh, pick.en, pick.tw) },
                        optionSwatchArgb = { pick: SwatchOption ->
                            pick.argb.takeIf { it != 0L }
                        },
                        showSwatchBeforeLabel = true,
                        onSelected = { pick -> candFillArgb = pick.argb; onUserEditedDraft() },
                    )
                }
            }
        }

        // 空格键挂件
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(15.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.45f)),
        ) {
            Column(modifier = Modifier.padding(horizontal = 13.dp, vertical = 11.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    tr("3. 空格键互动铭牌挂件", "3. Spacebar Interactive Mascot", "3. 空白鍵互動銘牌掛件"),
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold,
                )
                // One chip per OverhangMascotKind entry, labelled with the raw enum name. Exactly
                // one chip appears selected.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    OverhangMascotKind.entries.forEach { kind ->
                        FilterChip(
                            selected = mascotKind == kind,
                            onClick = { mascotKind = kind; onUserEditedDraft() },
                            label = { Text(kind.name, fontSize = 12.sp) },
                        )
                    }
                }
            }
        }

        // 保存区
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(15.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, TypeFreeEmerald.copy(alpha = 0.45f)),
        ) {
            Column(modifier = Modifier.padding(horizontal = 13.dp, vertical = 11.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Typing a name does not call onUserEditedDraft. customName is still an effect
                // key, though, so the preview refreshes.
                OutlinedTextField(
                    value = customName,
                    onValueChange = { customName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr("皮肤名称", "Theme Name", "皮膚名稱")) },
                    singleLine = true,
                )
                // A base whose id already starts with "custom_user_" keeps that id, so saving
                // overwrites it. Any other base, including ids that start only with "custom_",
                // gets a new id from the clock modulo 1,000,000. For example, 123456789 ms gives
                // "custom_user_456789".
                Button(
                    onClick = {
                        val persistId = if (baseTheme.id.startsWith("custom_user_")) baseTheme.id else "custom_user_${System.currentTimeMillis() % 1_000_000}"
                        onSaveAndApplyTheme(
                            buildCurrentDraft(
                                baseTheme, lang, workingColors, candBorderArgb, candFillArgb, candStyle,
                                wallpaperFile, customName, candCornerDp, candBorderDp,
                                keyCapAlpha, wallpaperDim, mascotKind, persistId,
                            ),
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = TypeFreeEmerald),
                ) { Text(tr("保存并应用", "Save & Apply", "儲存並套用")) }
            }
        }
    }
}

/** 两键互换改键器：先点 A 再点 B，两个键位即互换 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PhoneTwoKeySwapDialog(
    spec: CustomKeyboardLayoutSpec?,
    onDismiss: () -> Unit,
    onSaveSwappedLayout: (CustomKeyboardLayoutSpec) -> Unit,
) {
    // Picks the language for the default layout name and the hint strings.
    val lang = LocalAppLanguage.current
    // Remembered without keys, so a new spec passed in while the dialog is open is ignored. A null
    // spec starts from the standard 26-key template.
    var workingSpec by remember { mutableStateOf(spec ?: BuiltinLayoutCatalog.STANDARD_26_TEMPLATE) }
    // -1 means no first key is selected. Otherwise this holds an index into boxes.
    var firstSelectedIdx by remember { mutableIntStateOf(-1) }
    // For display only; it counts swaps since the dialog opened or was last reset.
    var swapCount by remember { mutableIntStateOf(0) }
    // The same default is used on save when the name field is left blank.
    val defaultName = AppStrings.pick(lang, "我的顺手改键", "My Swapped Keys", "我的順手改鍵")
    // Only a spec already saved by this dialog, one with a "user_swap_" id, keeps its own name. On
    // save, such an id is reused; any other id gets a new "user_swap_" id from the clock modulo
    // 1,000,000, and the name is written to both name and nameEn.
    var customLayoutName by remember {
        mutableStateOf(
            when {
                spec != null && spec.id.startsWith("user_swap_") -> spec.name
                else -> defaultName
            },
        )
    }
    // Box indices refer to this compiled list, which is rebuilt after every swap. Because of that,
    // the selection is cleared whenever workingSpec changes through a tap.
    val boxes = remember(workingSpec) { workingSpec.compileNormalizedBoxes() }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("两键互换改键", "Two-Key Swap", "兩鍵互換改鍵")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Step 1 prompt while nothing is selected. Once a key is picked, the prompt names
                // it.
                val hint = if (firstSelectedIdx < 0)
                    tr("第 1 步：点选你想移动的按键（例如「中/英」）", "Step 1: Tap the first key you want to move", "第 1 步：點選你想移動的按鍵（例如「中/英」）")
                else {
                    // getOrNull leaves the label empty if the index is outside the current list.
                    val label = boxes.getOrNull(firstSelectedIdx)?.let { BuiltinLayoutCatalog.shortBoxLabel(it) }.orEmpty()
                    tr("第 2 步：已选中「$label」，再点目标位置按键即可互换", "Step 2: Selected '$label' — tap destination key to swap", "第 2 步：已選中「$label」，再點目標位置按鍵即可互換")
                }
                Text(
                    text = hint,
                    fontSize = 12.sp,
                    color = if (firstSelectedIdx < 0) MaterialTheme.colorScheme.onSurfaceVariant else TypeFreeEmerald,
                    fontWeight = if (firstSelectedIdx < 0) FontWeight.Normal else FontWeight.Bold,
                )
                // 键位网格
                BoxWithConstraints(
                    modifier = Modifier.fillMaxWidth().height(if (workingSpec.effectiveRowCount() >= 5) 232.dp else 204.dp)
                        .clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)).padding(4.dp),
                ) {
                    // 按键位坐标绘制每个键，点两个不同的键即互换
                    val rowCount = workingSpec.effectiveRowCount()
                    // Comes from the spec's grid column count, while rows come from
                    // effectiveRowCount.
                    val colCount = workingSpec.gridCols
                    // Each grid column gets an equal share of the width. For example, 300dp over
                    // 10 columns gives 30dp, so a box at x = 2.5 sits 75dp from the left and one
                    // with w 1.5 is 45dp wide.
                    val keyW = maxWidth / colCount
                    // The limits are measured inside the 4dp padding. For example, 204dp gives
                    // 196dp, which over 4 rows is 49dp per row.
                    val rowH = maxHeight / rowCount
                    // Keys are placed absolutely by offset, not by Row or Column layout, so boxes
                    // may have fractional x and w.
                    boxes.forEachIndexed { idx, box ->
                        val cellW = keyW * box.w
                        val cellH = rowH
                        // Same product as keyW times box.x, computed on the raw dp value.
                        val cellX = Dp(keyW.value * box.x)
                        val cellY = rowH * box.y
                        // Only the first-tapped key is highlighted; the second tap swaps at once.
                        val isSelected = idx == firstSelectedIdx
                        // The same short label appears in the step 2 hint.
                        val lbl = BuiltinLayoutCatalog.shortBoxLabel(box)
                        Box(
                            modifier = Modifier
                                .offset(x = cellX, y = cellY)
                                .size(cellW, cellH)
                                .clip(RoundedCornerShape(6.dp))
                                .background(if (isSelected) TypeFreeEmerald else MaterialTheme.colorScheme.surface)
                                .border(1.dp, if (isSelected) TypeFreeEmerald else MaterialTheme.colorScheme.outline.copy(alpha = 0.5f), RoundedCornerShape(6.dp))
                                .clickable {
                                    // Tap state machine. The first tap selects a key, and tapping
                                    // the same key again deselects it. A different key swaps the
                                    // two boxes by index, keeping the working spec's id and name,
                                    // counts the swap and clears the selection.
                                    if (firstSelectedIdx < 0) {
                                        firstSelectedIdx = idx
                                    } else if (firstSelectedIdx == idx) {
                                        firstSelectedIdx = -1
                                    } else {
                                        workingSpec = BuiltinLayoutCatalog.swapTwoKeysByBoxIndex(workingSpec, firstSelectedIdx, idx, workingSpec.id, workingSpec.name)
                                        swapCount++
                                        firstSelectedIdx = -1
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            // Rows under 40dp tall use 7sp. Otherwise labels longer than 2
                            // characters use 9.5sp and shorter ones 12sp. For example, a 49dp row
                            // shows "中/英" at 9.5sp.
                            Text(
                                text = lbl,
                                fontSize = TextUnit(
                                    if (cellH.value < 40) 7f
                                    else if (lbl.length > 2) 9.5f
                                    else 12f,
                                    TextUnitType.Sp,
                                ),
                                fontWeight = FontWeight.SemiBold,
                                color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                }

                // Swap counter on the left, reset on the right.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Counts taps that swapped, not distinct keys changed.
                    Text(
                        text = tr("已互换 $swapCount 次", "Swapped $swapCount time(s)", "已互換 $swapCount 次"),
                        fontSize = 11.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Reset goes to the standard template, not to the spec passed in, so a save
                    // afterwards takes its id from the template. It also clears the selection and
                    // the counter.
                    TextButton(onClick = {
                        workingSpec = BuiltinLayoutCatalog.STANDARD_26_TEMPLATE; firstSelectedIdx = -1; swapCount = 0
                    }) { Text(tr("重置", "Reset", "重置")) }
                }
                // The name typed here is saved to both name and nameEn. A blank field is saved as
                // the default name.
                OutlinedTextField(
                    value = customLayoutName,
                    onValueChange = { customLayoutName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr("布局名称", "Layout Name", "佈局名稱")) },
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val persistId = if (workingSpec.id.startsWith("user_swap_")) workingSpec.id
                    else "user_swap_${System.currentTimeMillis() % 1_000_000}"
                    val finalName = customLayoutName.ifBlank { defaultName }
                    onSaveSwappedLayout(workingSpec.copy(id = persistId, name = finalName, nameEn = finalName))
                },
                colors = ButtonDefaults.buttonColors(containerColor = TypeFreeEmerald),
            ) { Text(tr("保存", "Save", "儲存")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("取消", "Cancel", "取消")) } },
    )
}

/** 导入口令 + 自定义来源配置弹窗 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImportAndCustomSourceDialog(
    savedSources: List<String>,
    onDismiss: () -> Unit,
    onSaveCustom: () -> Unit = {},
    onCancel: () -> Unit = {},
    onImportSharePayload: (String) -> Unit,
    onFetchedCustomCatalog: (String, BazaarFetchedCatalog) -> Unit,
) {
    // Picks the strings below.
    val ctx = LocalContext.current
    val lang = LocalAppLanguage.current
    // skipPartiallyExpanded opens the sheet straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var tapCode by remember { mutableStateOf("") }
    var customUrl by remember { mutableStateOf("") }
    var importing by remember { mutableStateOf(false) }
    var customLoading by remember { mutableStateOf(false) }
    var customErr by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Swiping the sheet away or tapping outside it calls onDismiss.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)) {
        // Import controls come first, then the saved sources and their actions.
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // 口令导入
            OutlinedTextField(
                value = tapCode,
                onValueChange = { tapCode = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr("分享口令", "Share Code", "分享口令")) },
            )
            // Trims the code before handing it on, then closes the sheet right away. The caller
            // handles the import and any failure. The button stays disabled for blank input.
            Button(
                onClick = { onImportSharePayload(tapCode.trim()); onDismiss() },
                enabled = tapCode.isNotBlank() && !importing,
            ) { Text(tr("导入", "Import", "匯入")) }
            // Heading for the saved custom sources.
            Text(tr("自定义来源", "Custom Sources", "自訂來源"))
            // Lists each saved source as plain text, with no actions of its own.
            savedSources.forEach { u -> Text(u) }
            // 保存自定义来源
            Button(onClick = onSaveCustom) { Text(tr("添加", "Add", "新增")) }
            // Calls onCancel only; closing the sheet is left to the caller.
            TextButton(onClick = onCancel) { Text(tr("取消", "Cancel", "取消")) }
        }
    }
}

// === 内部工具 ===
internal fun buildCurrentDraft(
    spec: KeyboardThemeSpec, lang: AppLang, workingColors: ThemeColorTokens,
    candBorderArgb: Long, candFillArgb: Long, candStyle: CandidateBoxStyle,
    wallpaperFile: String, customName: String,
    candCornerDp: Float, candBorderDp: Float, keyCapAlpha: Float, wallpaperDim: Float,
    mascotKind: OverhangMascotKind, id: String,
): KeyboardThemeSpec {
    // 无框/底线样式下首选文字取描边色；较实的填充底色上按对比度挑选可读的文字色
    val highlightText = if (candStyle == CandidateBoxStyle.BORDERLESS_TEXT || candStyle == CandidateBoxStyle.UNDERLINE_ACCENT) {
        // For example, Underline with an Amber border shows the first candidate in amber text. A
        // 0L border keeps the palette's highlight text.
        candBorderArgb.takeIf { it != 0L } ?: workingColors.candidateHighlightText
    } else if (candFillArgb != 0L && (candFillArgb ushr 24 and 0xFFL) >= 180L) {
        // The alpha byte test above lets only fairly opaque fills reach this branch. For example,
        // 0xFF281E3D has alpha 255 and is checked, while 0x3310B981 has alpha 51 and keeps the
        // palette text. A 0L highlight text is judged as the primary key text colour.
        val currentText = workingColors.candidateHighlightText.takeIf { it != 0L } ?: workingColors.keyTextPrimary
        when {
            // A contrast of 3.5 or more keeps the palette's highlight text.
            ThemeContrastAuditor.contrastRatio(currentText, candFillArgb) >= 3.5 -> workingColors.candidateHighlightText
            // Otherwise picks whichever of the two fixed text colours contrasts more with the
            // fill; a tie goes to 0xFF18181B.
            ThemeContrastAuditor.contrastRatio(0xFF18181BL, candFillArgb) >=
                ThemeContrastAuditor.contrastRatio(0xFFF4F4F6L, candFillArgb) -> 0xFF18181BL
            else -> 0xFFF4F4F6L
        }
    } else {
        // Translucent or follow-theme fills under a framed style leave the highlight text as it
        // was.
        workingColors.candidateHighlightText
    }
    // The chosen border goes into both the chip and the highlight border, so after any draft the
    // two are equal, including when both are 0L.
    val colors = workingColors.copy(
        candidateChipBorder = candBorderArgb,
        candidateHighlightBg = candFillArgb,
        candidateHighlightBorder = candBorderArgb,
        candidateHighlightText = highlightText,
    )
    // The first tag is always "我的定制". A wallpaper adds one more tag, and exactly one tag names the
    // candidate style. The tags are fixed Chinese strings whatever the UI language.
    val tags = buildList {
        add("我的定制")
        if (wallpaperFile.isNotBlank()) {
            add("图片皮肤")
        }
        when (candStyle) {
            CandidateBoxStyle.BORDERLESS_TEXT -> add("无框候选")
            CandidateBoxStyle.UNDERLINE_ACCENT -> add("底线候选")
            CandidateBoxStyle.FIRST_ONLY_CHIP -> add("仅首选有框")
            CandidateBoxStyle.CHIP_ALL -> add("定制候选框")
        }
    }
    // A blank name is replaced by a language-picked default, which fills both name and nameEn.
    val displayName = customName.ifBlank { AppStrings.pick(lang, "我的定制皮肤", "My Custom Theme", "我的定制皮膚") }
    // The author string is also picked by language at build time.
    val author = AppStrings.pick(lang, "本机定制", "Local Studio", "本機定制")
    // 有背景图片时不保留深色配色
    val darkColors = if (wallpaperFile.isBlank()) {
        // Copies the base dark palette with the same border and fill, but keeps its own highlight
        // text. It stays null if the base has no dark palette.
        spec.darkColors?.copy(
            candidateChipBorder = candBorderArgb,
            candidateHighlightBg = candFillArgb,
            candidateHighlightBorder = candBorderArgb,
        )
    } else {
        // Any wallpaper drops the dark palette entirely.
        null
    }
    // Every workshop-controlled field is overwritten here; all other base fields carry over. The
    // copy passes through clampedCopy before it is returned.
    return spec.copy(
        id = id,
        name = displayName,
        nameEn = displayName,
        author = author,
        tags = tags,
        colors = colors,
        darkColors = darkColors,
        candidateStyle = candStyle,
        candidateCornerDp = candCornerDp,
        candidateBorderWidthDp = candBorderDp,
        keyCapAlpha = keyCapAlpha,
        wallpaperLocalPath = wallpaperFile,
        wallpaperDimAlpha = wallpaperDim,
        overhangMascot = mascotKind,
    ).clampedCopy()
}

/**
 * Entry 0, with argb 0L, is the follow-theme choice that both pickers fall back to. Every other
 * border swatch has alpha 0xFF.
 */
internal val CANDIDATE_BORDER_SWATCHES = listOf(
    SwatchOption(zh = "跟随主题", en = "Auto", tw = "跟隨主題", argb = 0L),
    SwatchOption(zh = "翡翠绿", en = "Emerald", tw = "翡翠綠", argb = 0xFF10B981L),
    SwatchOption(zh = "机甲绿", en = "Mecha Lime", tw = "機甲綠", argb = 0xFF94E828L),
    SwatchOption(zh = "电光青", en = "Cyber Cyan", tw = "電光青", argb = 0xFF00F0FFL),
    SwatchOption(zh = "朱砂红", en = "Vermilion", tw = "朱砂紅", argb = 0xFFB83B2AL),
    SwatchOption(zh = "樱花粉", en = "Sakura Pink", tw = "櫻花粉", argb = 0xFFEC5A8CL),
    SwatchOption(zh = "琥珀金", en = "Amber", tw = "琥珀金", argb = 0xFFF59E0BL),
    SwatchOption(zh = "纯白描边", en = "Snow White", tw = "純白描邊", argb = 0xFFE4E4E7L),
)

/**
 * Entry 0 means follow theme. Mint Tint's 0x33 alpha is below the 180 threshold in
 * buildCurrentDraft, so it keeps the palette text. The four opaque fills go through the contrast
 * check.
 */
internal val CANDIDATE_FILL_SWATCHES = listOf(
    SwatchOption(zh = "跟随主题", en = "Auto", tw = "跟隨主題", argb = 0L),
    SwatchOption(zh = "柔雾绿底", en = "Mint Tint", tw = "柔霧綠底", argb = 0x3310B981L),
    SwatchOption(zh = "机甲紫底", en = "Mecha Purple", tw = "機甲紫底", argb = 0xFF281E3DL),
    SwatchOption(zh = "樱花雾底", en = "Sakura Mist", tw = "櫻花霧底", argb = 0xFFFFDCE8L),
    SwatchOption(zh = "暖宣纸底", en = "Warm Paper", tw = "暖宣紙底", argb = 0xFFEAE4D7L),
    SwatchOption(zh = "深炭灰底", en = "Charcoal", tw = "深炭灰底", argb = 0xFF27272AL),
)

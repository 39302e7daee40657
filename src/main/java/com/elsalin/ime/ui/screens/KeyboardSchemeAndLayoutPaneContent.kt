/*
 * Renders the settings section where the user picks an input scheme and adjusts the switches that
 * belong only to the active scheme family. KeyboardSchemeAndLayoutPaneContent keeps no fields
 * beyond its constructor arguments and draws everything in invoke. It shows a header with a
 * cheat-sheet button, a wrapping row of scheme chips and conditional notice banners, then one
 * block of switch rows chosen by isolationKind. Each switch reads its value from settings and
 * writes back through repository.updateSettings with a copy that changes one field, so the pane
 * shows a new value only once it is built with a new settings object. Several flags are shared
 * between the XIAOHE_YINXING and custom codetable blocks.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elsalin.core.ime.profile.SchemaProfile
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.engine.RimeDataManager
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/**
 * Every constructor argument is read-only. isEnglishQwertyActive, isolationKind,
 * hasCustomImported, installedCustomSchemas and the active profile values decide which banners and
 * switch blocks appear, while the lambdas hand the user's choices back to the caller. The class
 * holds no copy of its own, so the pane reflects a change only when it is built again with the new
 * values.
 */
internal class KeyboardSchemeAndLayoutPaneContent(
    private val isEnglishQwertyActive: Boolean,
    private val settings: AppSettings,
    private val isolationKind: SchemeIsolationKind,
    private val appLang: AppLang,
    private val repository: AppRepository,
    private val hasCustomImported: Boolean,
    private val installedCustomSchemas: List<RimeDataManager.InstalledCustomSchema>,
    private val activeProfile: SchemaProfile,
    private val customSchemaName: String?,
    private val showCheatSheetDialog: MutableState<Boolean>,
    private val onSelectEnglishQwerty: () -> Unit,
    private val onSwitchScheme: (InputScheme) -> Unit,
    private val activeCustomSchemaId: String?,
    private val onSelectCustomSchema: (String) -> Unit,
    private val customChipTitle: String?,
    private val onGoToDictTab: () -> Unit,
) {
    /**
     * invoke lets an instance be called like a composable function. The content is laid out in its
     * own padded Column with 12 dp between sections. FlowRow belongs to the experimental Compose
     * layout API, hence the opt-in.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // In the header row the text column takes all the width that is left through
            // weight(1f). The cheat-sheet button therefore keeps its natural size at the right
            // edge, and long titles wrap instead of pushing the button off screen.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // tr is given simplified Chinese, English and traditional Chinese text, in
                    // that order; every label in this pane follows the same order.
                    Text(
                        text = tr(
                            "输入方案与专属设置",
                            "Bilingual / Rime Input Scheme",
                            "輸入方案與專屬設定",
                        ),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = tr(
                            "仅显示当前激活方案的专属开关，互不干扰",
                            "Configure Chinese Rime / Shuangpin / Codetable schemes alongside English QWERTY",
                            "僅顯示目前啟用方案的專屬開關，互不干擾",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The click handler only sets the shared showCheatSheetDialog flag to true and
                // does nothing else. remember has no keys, so the lambda built in the first
                // composition, together with the MutableState it captured, is reused on later
                // recompositions.
                val onShowCheatSheet = remember { { showCheatSheetDialog.value = true } }
                TextButton(
                    onClick = onShowCheatSheet,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    // The button content object is built with the current isolationKind and
                    // invoked at once with the button's RowScope as its argument.
                    CheatSheetButtonContent(
                        isolationKind = isolationKind,
                    )(this)
                }
            }
            // Scheme chips wrap onto extra lines when they do not fit, with 8 dp between chips and
            // 6 dp between lines.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // SchemeChipRow is passed the English QWERTY state, the installed custom schemas,
                // the current settings and a selection callback for each kind of choice. It is
                // invoked with this FlowRow's scope, so its chips take part in the wrapping.
                SchemeChipRow(
                    isEnglishQwertyActive = isEnglishQwertyActive,
                    onSelectEnglishQwerty = onSelectEnglishQwerty,
                    installedCustomSchemas = installedCustomSchemas,
                    settings = settings,
                    appLang = appLang,
                    onSwitchScheme = onSwitchScheme,
                    activeCustomSchemaId = activeCustomSchemaId,
                    onSelectCustomSchema = onSelectCustomSchema,
                    customChipTitle = customChipTitle,
                )(this)
            }
            // The notice appears only while a non-English scheme is active and that scheme is
            // RIME_DOUBLE_PINYIN_FLYPY. Because it needs isEnglishQwertyActive to be false, it
            // never shows together with the English QWERTY banner below.
            if (!isEnglishQwertyActive && settings.inputScheme == InputScheme.RIME_DOUBLE_PINYIN_FLYPY) {
                // The coroutine scope is created inside the condition, so it exists only while the
                // notice is composed. When the scheme changes and this branch leaves composition,
                // the scope and any coroutines launched in it are cancelled.
                val scope = rememberCoroutineScope()
                // The notice uses a flat card, with zero tonal and shadow elevation, a translucent
                // surfaceVariant fill and a faint outline border.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                    tonalElevation = Dp(0.0f),
                    shadowElevation = Dp(0.0f),
                    border = BorderStroke(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
                    ),
                ) {
                    // FlypyNoticeContent receives settings, language, repository and the scope
                    // created above, and is invoked with no scope argument.
                    FlypyNoticeContent(
                        settings = settings,
                        appLang = appLang,
                        repository = repository,
                        scope = scope,
                    )()
                }
            }
            // This check is independent of isolationKind, so the isolationKind block below is
            // still rendered while this banner is shown.
            if (isEnglishQwertyActive) {
                // A flat translucent primaryContainer card with no border, so it reads as a status
                // banner rather than a warning.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.52f),
                    tonalElevation = Dp(0.0f),
                    shadowElevation = Dp(0.0f),
                    border = null,
                ) {
                    EnglishQwertyActiveBanner()
                }
            }
            // The divider separates the chip area and banners from the scheme-specific switches.
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.28f),
            )
            // At most one block of switches is chosen from isolationKind. The blocks read and
            // write overlapping settings fields, so changing a shared switch in one block also
            // changes what the other block shows.
            when (isolationKind) {
                // The XIAOHE_YINXING block shows an emerald-tinted banner first, then its switch
                // rows separated by thin dividers, in the order the user sees them.
                SchemeIsolationKind.XIAOHE_YINXING -> {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = TypeFreeEmerald.copy(alpha = 0.1f),
                        tonalElevation = Dp(0.0f),
                        shadowElevation = Dp(0.0f),
                        border = null,
                    ) {
                        XiaoheYinxingBanner()
                    }
                    // This row's subtitle is computed from spaceLongPressAction and appLang, so
                    // its text follows the space long-press setting. Each callback in this pane is
                    // remembered with repository as the key: recompositions reuse one lambda, and
                    // a new one is built only when a different repository instance arrives. The
                    // custom codetable block writes the same codetableFiveKeyBottomRow field.
                    PreferenceSwitchRow(
                        tr(
                            "四码 5 键底排（宽次选 ,）",
                            "5-Key Bottom Row (Wide ',' 2nd Choice)",
                            "四碼 5 鍵底排（寬次選 ,）",
                        ),
                        KeyboardStudioV391Helper.fiveKeyBottomRowSubtitle(
                            settings.spaceLongPressAction,
                            appLang
                        ),
                        settings.codetableFiveKeyBottomRow,
                        remember(repository) {
                            { checked: Boolean ->
                                repository.updateSettings { it.copy(codetableFiveKeyBottomRow = checked) }
                            }
                        },
                    )
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f),
                    )
                    // The custom codetable block also binds flypyCommaPeriodQuickSelect, so
                    // turning it on here turns it on there as well.
                    PreferenceSwitchRow(
                        tr(
                            "候选状态下「, / .」选第 2 / 第 3 候选",
                            "Select 2nd / 3rd Candidate with ',' and '.'",
                            "候選狀態下「, / .」選第 2 / 第 3 候選",
                        ),
                        tr(
                            "有重码时底排「,」上屏次选、「.」上屏三选；关闭则用逗号/句号顶字上屏",
                            "When candidates are shown, ',' commits 2nd and '.' commits 3rd; when off, commits 1st + punctuation",
                            "有重碼時底排「,」上屏次選、「.」上屏三選；關閉則用逗號/句號頂字上屏",
                        ),
                        settings.flypyCommaPeriodQuickSelect,
                        remember(repository) {
                            { checked: Boolean ->
                                repository.updateSettings {
                                    // updateSettings receives a transform. copy keeps every other
                                    // field of the settings it is handed and replaces only this
                                    // one, so toggles do not overwrite each other's fields.
                                    it.copy(flypyCommaPeriodQuickSelect = checked)
                                }
                            }
                        },
                    )
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f),
                    )
                    // xiaoheDirectCommandsEnabled is bound only in this block; the other blocks
                    // leave it as stored.
                    PreferenceSwitchRow(
                        tr(
                            "小鹤 o* 快捷指令",
                            "Flypy 'o*' Quick Commands",
                            "小鶴 o* 快捷指令",
                        ),
                        tr(
                            "支持 orq 日期星期、ouj 时间、ofi 反查、oqm 全码字、odz 单字、ovy/ojf/oai 等直通候选",
                            "Enable direct commands like orq (date), ouj (time), ofi (reverse lookup), oqm, odz, ovy, ojf & oai",
                            "支援 orq 日期星期、ouj 時間、ofi 反查、oqm 全碼字、odz 單字、ovy/ojf/oai 等直通候選",
                        ),
                        settings.xiaoheDirectCommandsEnabled,
                        remember(repository) {
                            { checked: Boolean ->
                                repository.updateSettings {
                                    it.copy(xiaoheDirectCommandsEnabled = checked)
                                }
                            }
                        },
                    )
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f),
                    )
                    // xiaoheReverseSplitEnabled is also bound only in this block.
                    PreferenceSwitchRow(
                        tr(
                            "空码二简逆切分",
                            "Empty-Code 2-Brief Fallback Split",
                            "空碼二簡逆切分",
                        ),
                        tr(
                            "4 码无精确匹配时自动按「2+(1~2)」切分为前段二简字词与后段候选，加速连打",
                            "When a 4-letter code has no exact match, automatically split as 2+(1~2) brief words for continuous typing",
                            "4 碼無精確比對時自動按「2+(1~2)」切分為前段二簡字詞與後段候選，加速連打",
                        ),
                        settings.xiaoheReverseSplitEnabled,
                        remember(repository) {
                            { checked: Boolean ->
                                repository.updateSettings {
                                    it.copy(xiaoheReverseSplitEnabled = checked)
                                }
                            }
                        },
                    )
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f),
                    )
                    // The stored limit is clamped to 1..8 before it is used in the subtitle and
                    // passed to the chip selector. A stored 0 shows as 1, 12 shows as 8, and 5
                    // stays 5. Nothing writes the clamped value back, so the stored field may
                    // still hold an out-of-range number.
                    val continuationLimit =
                        settings.xiaoheNaturalContinuationLimit.coerceIn(1, 8)
                    // The subtitle interpolates continuationLimit, so the number in the text
                    // follows the clamped value on every recomposition.
                    PreferenceSwitchRow(
                        tr(
                            "空码多条原序顺延",
                            "Empty-Code Prefix Continuation",
                            "空碼多條原序順延",
                        ),
                        tr(
                            "空码时展示最多 $continuationLimit 条更长编码顺延词（明文码表按原行序，预编译包按常用词频）",
                            "Show up to $continuationLimit longer prefix-matched words on empty codes in original table order",
                            "空碼時顯示最多 $continuationLimit 條更長編碼順延詞（明文碼表按原行序，預編譯包按常用詞頻）",
                        ),
                        settings.xiaoheNaturalContinuationEnabled,
                        remember(repository) {
                            { checked: Boolean ->
                                repository.updateSettings {
                                    it.copy(xiaoheNaturalContinuationEnabled = checked)
                                }
                            }
                        },
                    )
                    // The limit chips are shown only while continuation is enabled. Turning the
                    // switch off hides them but leaves xiaoheNaturalContinuationLimit untouched,
                    // so the earlier limit returns when the switch is turned on again.
                    if (settings.xiaoheNaturalContinuationEnabled) {
                        FlowRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // with makes the NaturalLimitChips object the receiver, so its
                            // Content() runs inside this FlowRow. It gets the clamped limit rather
                            // than the raw stored value.
                            with(NaturalLimitChips(
                                customNatLimit = continuationLimit,
                                repository = repository,
                            )) { Content() }
                        }
                    }
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f),
                    )
                    // phraseSuggestionL2Enabled is shared with the custom codetable block. Its
                    // subtitle there is worded differently, but the switch writes the same field.
                    PreferenceSwitchRow(
                        tr(
                            "L2 高频复现造词建议",
                            "L2 Recurring Phrase Suggestions",
                            "L2 高頻複現造詞建議",
                        ),
                        tr(
                            "仅在内存滑窗统计同一未收录 2~4 字词复现 ≥3 次时在候选条弹窗确认，绝不静默写盘",
                            "Prompt to add an unlisted 2–4 char phrase only after it recurs ≥3 times in RAM — never writes silently",
                            "僅在記憶體滑窗統計同一未收錄 2~4 字詞複現 ≥3 次時在候選條提示確認，絕不靜默寫入",
                        ),
                        settings.phraseSuggestionL2Enabled,
                        remember(repository) {
                            { checked: Boolean ->
                                repository.updateSettings {
                                    it.copy(phraseSuggestionL2Enabled = checked)
                                }
                            }
                        },
                    )
                }
                // In the custom codetable block, the first surface depends on whether any custom
                // data exists. The switch rows after it are rendered in either case.
                SchemeIsolationKind.CUSTOM_CODETABLE -> {
                    // The amber warning appears only when nothing was imported and the installed
                    // list is empty. If either one is present, the active schema's chip is shown
                    // instead.
                    if (!hasCustomImported && installedCustomSchemas.isEmpty()) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = TypeFreeAmber.copy(alpha = 0.12f),
                            tonalElevation = Dp(0.0f),
                            shadowElevation = Dp(0.0f),
                            border = BorderStroke(
                                width = 1.dp,
                                color = TypeFreeAmber.copy(alpha = 0.45f)
                            ),
                        ) {
                            // The warning receives onGoToDictTab so it can move the user to the
                            // dictionary tab.
                            CustomWarningContent(
                                onGoToDictTab = onGoToDictTab,
                            )()
                        }
                    } else {
                        // The label takes customSchemaName and falls back to
                        // activeProfile.displayName when it is null. The schema id and app
                        // language are passed to the formatter alongside that name.
                        val chipLabel = formatCustomSchemaChipLabel(
                            activeProfile.schemaId,
                            customSchemaName ?: activeProfile.displayName,
                            appLang,
                        )
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = TypeFreeEmerald.copy(alpha = 0.1f),
                            tonalElevation = Dp(0.0f),
                            shadowElevation = Dp(0.0f),
                            border = null,
                        ) {
                            // CustomChipContent gets both the formatted label and the whole active
                            // profile.
                            CustomChipContent(
                                chipLabel = chipLabel,
                                activeProfile = activeProfile,
                            )()
                        }
                    }
                    // This row uses the same field and subtitle helper as the XIAOHE_YINXING row,
                    // so the two rows always show the same state.
                    PreferenceSwitchRow(
                        tr(
                            "四码 5 键底排（宽次选 ,）",
                            "5-Key Bottom Row (Wide ',' 2nd Choice)",
                            "四碼 5 鍵底排（寬次選 ,）",
                        ),
                        KeyboardStudioV391Helper.fiveKeyBottomRowSubtitle(
                            settings.spaceLongPressAction,
                            appLang
                        ),
                        settings.codetableFiveKeyBottomRow,
                        remember(repository) {
                            { checked: Boolean ->
                                repository.updateSettings {
                                    it.copy(codetableFiveKeyBottomRow = checked)
                                }
                            }
                        },
                    )
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f),
                    )
                    PreferenceSwitchRow(
                        tr(
                            "候选状态下「, / .」选第 2 / 第 3 候选",
                            "Select 2nd / 3rd Candidate with ',' and '.'",
                            "候選狀態下「, / .」選第 2 / 第 3 候選",
                        ),
                        tr(
                            "有重码时底排「,」上屏次选、「.」上屏三选；关闭则用逗号/句号顶字上屏",
                            "When candidates are shown, ',' commits 2nd and '.' commits 3rd; when off, commits 1st + punctuation",
                            "有重碼時底排「,」上屏次選、「.」上屏三選；關閉則用逗號/句號頂字上屏",
                        ),
                        settings.flypyCommaPeriodQuickSelect,
                        remember(repository) {
                            { checked: Boolean ->
                                repository.updateSettings {
                                    it.copy(flypyCommaPeriodQuickSelect = checked)
                                }
                            }
                        },
                    )
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f),
                    )
                    // Only this block exposes the order lock directly. The pinyin block writes the
                    // same fixedCandidateOrder field through its inverted dynamic-frequency
                    // switch.
                    PreferenceSwitchRow(
                        tr(
                            "锁死码表原序",
                            "Lock Original Codetable Order",
                            "鎖死碼表原序",
                        ),
                        tr(
                            "保持码表文件原始候选排序，关闭动态调频以保护定长肌肉记忆",
                            "Preserve static candidate ordering and disable dynamic frequency tuning to protect muscle memory",
                            "保持碼表檔案原始候選排序，關閉動態調頻以保護定長肌肉記憶",
                        ),
                        // Codetables keep their original order unless explicitly disabled.
                        settings.fixedCandidateOrder ?: true,
                        remember(repository) {
                            { checked: Boolean ->
                                repository.updateSettings {
                                    // After any toggle the field holds an explicit boolean instead
                                    // of null, so the default no longer applies. Example: with
                                    // null, this switch shows on and the pinyin dynamic switch
                                    // also shows on. One tap here stores false, leaving the pinyin
                                    // switch on. A second tap stores true, after which the pinyin
                                    // switch shows off.
                                    it.copy(fixedCandidateOrder = checked)
                                }
                            }
                        },
                    )
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f),
                    )
                    // The limit is clamped to 1..8 from the same stored field, exactly as in the
                    // XIAOHE_YINXING block.
                    val continuationLimit =
                        settings.xiaoheNaturalContinuationLimit.coerceIn(1, 8)
                    // This switch writes the same xiaoheNaturalContinuationEnabled field as the
                    // XIAOHE_YINXING block; only the Chinese subtitle wording differs.
                    PreferenceSwitchRow(
                        tr(
                            "空码多条原序顺延",
                            "Empty-Code Prefix Continuation",
                            "空碼多條原序順延",
                        ),
                        tr(
                            "无精确匹配时展示最多 $continuationLimit 条更长编码顺延词（明文码表按原行序，预编译包按常用词频）",
                            "Show up to $continuationLimit longer prefix-matched words on empty codes in original table order",
                            "無精確比對時顯示最多 $continuationLimit 條更長編碼順延詞（明文碼表按原行序，預編譯包按常用詞頻）",
                        ),
                        settings.xiaoheNaturalContinuationEnabled,
                        remember(repository) {
                            { checked: Boolean ->
                                repository.updateSettings {
                                    it.copy(xiaoheNaturalContinuationEnabled = checked)
                                }
                            }
                        },
                    )
                    // As in the other block, the limit selector is hidden while continuation is
                    // off, and the stored limit is kept.
                    if (settings.xiaoheNaturalContinuationEnabled) {
                        FlowRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // This branch uses NaturalLimitOptions rather than NaturalLimitChips,
                            // with the same clamped limit and repository.
                            with(NaturalLimitOptions(
                                currentNatLimit = continuationLimit,
                                repository = repository,
                            )) { Content() }
                        }
                    }
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f),
                    )
                    // This switch writes the same phraseSuggestionL2Enabled field as the
                    // XIAOHE_YINXING block, with a shorter subtitle.
                    PreferenceSwitchRow(
                        tr(
                            "L2 高频复现造词建议",
                            "L2 Recurring Phrase Suggestions",
                            "L2 高頻複現造詞建議",
                        ),
                        tr(
                            "仅内存滑窗统计复现 ≥3 次后提示录入用户词库，绝不静默写盘",
                            "Suggest saving recurring phrases after ≥3 hits in RAM — never writes to disk without confirmation",
                            "僅記憶體滑窗統計複現 ≥3 次後提示寫入使用者詞庫，絕不靜默寫入",
                        ),
                        settings.phraseSuggestionL2Enabled,
                        remember(repository) {
                            { checked: Boolean ->
                                repository.updateSettings {
                                    it.copy(phraseSuggestionL2Enabled = checked)
                                }
                            }
                        },
                    )
                }
                // The pinyin and double-pinyin block shows a label for the current scheme, then
                // the dynamic-frequency and prediction switches. It has no continuation or
                // bottom-row options.
                SchemeIsolationKind.PINYIN_OR_DOUBLE_PINYIN -> {
                    // The label is looked up from settings.inputScheme and appLang, not from
                    // activeProfile, so it changes with the selected built-in scheme.
                    val schemeLabel =
                        AppStrings.inputSchemeLabel(settings.inputScheme, appLang)
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f),
                        tonalElevation = Dp(0.0f),
                        shadowElevation = Dp(0.0f),
                        border = null,
                    ) {
                        // PredictionChipLabel receives only the scheme label and is invoked with
                        // no scope argument.
                        PredictionChipLabel(
                            chipLabel = schemeLabel,
                        )()
                    }
                    // With fixedCandidateOrder null, this switch reads as on. The custom codetable
                    // lock reads null as locked, so the same null value shows opposite ordering
                    // behavior in the two blocks until one of them stores an explicit value.
                    PreferenceSwitchRow(
                        tr(
                            "智能词频动态调频",
                            "Dynamic Word Frequency Learning",
                            "智慧詞頻動態調頻",
                        ),
                        tr(
                            "根据日常选词习惯自动提升常用词句权重，整句连打更顺手",
                            "Boost frequently selected words and phrases automatically for smoother sentence input",
                            "根據日常選詞習慣自動提升常用詞句權重，整句連打更順手",
                        ),
                        // Dynamic frequency is the inverse of a fixed candidate order.
                        !(settings.fixedCandidateOrder ?: false),
                        remember(repository) {
                            { checked: Boolean ->
                                repository.updateSettings {
                                    // Storing the negation keeps the field's meaning as fixed
                                    // order. Turning dynamic frequency on writes false; turning it
                                    // off writes true.
                                    it.copy(fixedCandidateOrder = !checked)
                                }
                            }
                        },
                    )
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f),
                    )
                    // predictionEnabled is bound only in this block. Its stored value stays as it
                    // is while a codetable block is shown.
                    PreferenceSwitchRow(
                        tr(
                            "智能下一词联想预测",
                            "Smart Next-Word Prediction",
                            "智慧下一詞聯想預測",
                        ),
                        tr(
                            "上屏中文词句后在候选条展示高概率后续词汇与常用搭配",
                            "Suggest high-probability follow-up words and collocations after committing Chinese text",
                            "上屏中文詞句後在候選條顯示高機率後續詞彙與常用搭配",
                        ),
                        settings.predictionEnabled,
                        remember(repository) {
                            { checked: Boolean ->
                                repository.updateSettings {
                                    it.copy(predictionEnabled = checked)
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}

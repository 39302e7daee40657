/*
 * Builds a settings section for picking the default tone style and for managing per-app rules. The
 * LazyListScope extension adds one card to a lazy list: a title, a horizontal row of chips, and a
 * one-line status text. Chip clicks write through AppRepository, while which chip is highlighted
 * is read from the settings State, so the chips change only once that State carries the new
 * values. The class of the same name holds three MutableState handles given by its creator. Its
 * Content only writes those handles, and whoever reads them decides what the dialogs and the
 * search do.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.elsalin.ime.R

/**
 * Adds exactly one unkeyed item to the list. lockedStyle and enabledRuleCount feed only the status
 * line, and the chips ignore them.
 */
internal fun LazyListScope.StylesAppAwareItem(
    settings: State<AppSettings>,
    repository: AppRepository,
    styles: List<ToneStyle>,
    appLang: AppLang,
    lockedStyle: ToneStyle?,
    enabledRuleCount: Int,
) {
        item {
            Card(
                modifier = Modifier
                    .fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.65f),
                ),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.50f)),
            ) {
                // The 8.dp spacing separates the title, the chip row and the status line inside
                // the 16.dp padded card.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = tr(
                            "默认模式选择",
                            "Default Mode",
                            "預設模式選擇",
                        ),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall,
                    )

                    // A horizontally scrolling lazy row nested inside a vertical lazy list item,
                    // so a long style list scrolls sideways instead of growing the card.
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        item {
                            // This chip switches auto-match on; the repository then also sets
                            // selectedManualStyleId to "auto", so no manual lock stays in force.
                            LockStyleChip(
                                selected = settings.value.appAwareToneEnabled,
                                emoji = "🔄",
                                label = tr(
                                    "自动匹配宿主应用",
                                    "Auto-Match Active App",
                                    "自動匹配宿主應用",
                                ),
                                onClick = {
                                    repository.updateAppAwareToneEnabled(true)
                                },
                            )
                        }
                        // One chip per style; picking one turns off app matching and locks that style globally
                        items(styles.size, key = { "lock_${styles[it].id}" }) { index ->
                            val style = styles[index]
                            // Selection requires auto-match to be off, so a stored
                            // selectedManualStyleId never highlights a style chip while auto-match is
                            // on. At most one chip in the row is selected at a time.
                            val isLocked = !settings.value.appAwareToneEnabled
                            // The click first turns auto-match off and then stores the id through
                            // updateDefaultToneStyleId. The highlight compares against
                            // selectedManualStyleId, so it moves only when that settings field
                            // holds this style's id.
                            LockStyleChip(
                                selected = isLocked && settings.value.selectedManualStyleId == style.id,
                                emoji = style.emoji,
                                label = style.localizedStyleName(appLang),
                                onClick = {
                                    repository.updateAppAwareToneEnabled(false)
                                    repository.updateDefaultToneStyleId(style.id)
                                },
                            )
                        }
                    }

                    // One of three messages is chosen in order: a non-null lockedStyle wins even
                    // if auto-match is on, then the auto-match flag, then the fallback. For
                    // example, with lockedStyle null, auto-match on and enabledRuleCount 5, the
                    // English variant reads "Auto-matching active app (5 rules enabled; falls back
                    // to Smart Default)". maxLines 1 with Ellipsis cuts any variant that is too
                    // long for the width.
                    Text(
                        text = if (lockedStyle != null) {
                            // The localized name is computed once and reused in all three language
                            // variants passed to tr.
                            val lockedStyleName = lockedStyle.localizedStyleName(appLang)
                            tr(
                                "已全局锁定「${lockedStyle.emoji} ${lockedStyleName}」，所有应用固定使用该风格",
                                "Globally locked to \"${lockedStyle.emoji} ${lockedStyleName}\" across all apps",
                                "已全域鎖定「${lockedStyle.emoji} ${lockedStyleName}」，所有應用程式固定使用該風格",
                            )
                        } else if (settings.value.appAwareToneEnabled) {
                            tr(
                                "自动匹配宿主应用（已启用 ${enabledRuleCount} 条规则，未命中时使用通用风格）",
                                "Auto-matching active app (${enabledRuleCount} rules enabled; falls back to Smart Default)",
                                "自動匹配宿主應用（已啟用 ${enabledRuleCount} 條規則，未命中時使用通用風格）",
                            )
                        } else {
                            // This text always names Smart Default, whatever selectedManualStyleId
                            // holds.
                            tr(
                                "当前统一使用「✨ 通用灵动」风格，点选「自动匹配宿主应用」可恢复自动切换",
                                "Using \"✨ Smart Default\" everywhere. Select \"Auto-Match Active App\" to resume auto-switching.",
                                "目前統一使用「✨ 通用靈動」風格，點選「自動匹配宿主應用」可恢復自動切換",
                            )
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )

                }
            }
        }
}

/**
 * Owns no state of its own, so the values survive recomposition only as long as the MutableState
 * instances passed in are kept alive by their creator.
 */
internal class StylesAppAwareItem(
    private val ruleSearchQuery: MutableState<String>,
    private val showAddAppRuleDialog: MutableState<Boolean>,
    private val showRestoreRulesConfirm: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The query is read once so that the field's value and the choice of trailing icon agree
        // within one composition.
        val query = ruleSearchQuery.value
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the add button all the width left after the restore button
                // takes its natural size. The click only raises the dialog flag.
                Button(onClick = { showAddAppRuleDialog.value = true }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) { Text(stringResource(R.string.btn_add_new_app_rule)) }
                // Restore only raises the confirmation flag, and no rule is changed here.
                OutlinedButton(onClick = { showRestoreRulesConfirm.value = true }, shape = RoundedCornerShape(12.dp)) { Text(stringResource(R.string.btn_restore)) }
            }
            // Every keystroke writes straight into ruleSearchQuery, and the field shows that state
            // back, so the state is the single source of the text.
            OutlinedTextField(
                value = query,
                onValueChange = { ruleSearchQuery.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.hint_search_app_rules)) },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                trailingIcon = if (query.isNotEmpty()) {
                    { IconButton(onClick = { ruleSearchQuery.value = "" }) { Icon(Icons.Filled.Clear, stringResource(R.string.action_clear)) } }
                } else null,
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
        }
    }
}

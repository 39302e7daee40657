/*
 * Renders the header item of the dictionary screen: a title and subtitle picked by the active
 * primary tab, a count badge, an optional batch-mode toggle, and a framed tab row underneath.
 * DictionarySectionContent holds the values and state holders it is given, then draws them when
 * invoked inside a lazy list item. Reading primarySectionTab during composition ties the heading,
 * subtitle and button visibility to one tab index, so a tab change recomposes them together. The
 * isBatchMode holder is shared with the button label and the tab row, so flipping it here reaches
 * both.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.data.SnippetEntry
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.flypy.FlypyDictionary

/**
 * The list values and enabledCount stay fixed for an instance, while the State holders are read at
 * composition time, so only the holders follow later changes without building a new instance.
 */
internal class DictionarySectionContent(
    private val dictionary: List<DictionaryEntry>,
    private val isBatchMode: MutableState<Boolean>,
    private val primarySectionTab: MutableIntState,
    private val enabledCount: Int,
    private val snippets: List<SnippetEntry>,
    private val flypyDict: State<FlypyDictionary>,
    private val selectedIds: MutableState<Set<String>>,
) {
    /**
     * As an operator, the header can be drawn with content(this) from inside an item block.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Everything composed below runs with the lazy item scope as a receiver.
        with(itemScope) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives this text column all the width the toggle leaves, so long
                    // subtitles wrap instead of pushing the button off the row.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = when (primarySectionTab.intValue) {
                                    0 -> tr("\u8bed\u97f3\u70ed\u8bcd", "Voice Hotwords", "\u8a9e\u97f3\u71b1\u8a5e")
                                    1 -> tr("\u7f16\u7801\u77ed\u8bed ;xx", "Snippets", "\u7de8\u78bc\u7247\u8a9e ;xx")
                                    else -> tr("\u5c0f\u9e64/Rime \u8bcd\u5e93", "Rime & Codetables", "\u5c0f\u9db4/Rime \u8a5e\u5eab")
                                },
                                fontWeight = FontWeight.ExtraBold,
                                style = MaterialTheme.typography.headlineSmall,
                            )
                            Surface(
                                shape = RoundedCornerShape(50),
                                color = MaterialTheme.colorScheme.surfaceVariant,
                            ) {
                                // The badge gets the same tab holder as the heading, so one tab
                                // change updates both, along with the counts and the dictionary it
                                // may need.
                                DictionaryScreenSectionCountLabel(enabledCount, snippets, primarySectionTab, flypyDict)()
                            }
                        }
                        Text(
                            text = when (primarySectionTab.intValue) {
                                0 -> tr("\u4eba\u540d\u3001\u54c1\u724c\u3001\u6280\u672f\u672f\u8bed\u58f0\u5b66\u70ed\u8bcd\u504f\u7f6e\u4e0e\u81ea\u52a8\u6539\u9519\u5b66\u4e60", "Acoustic hotword boosting and auto-correction learning for names, brands, and tech terms", "\u4eba\u540d\u3001\u54c1\u724c\u3001\u6280\u8853\u8853\u8a9e\u8072\u5b78\u71b1\u8a5e\u504f\u7f6e\u8207\u81ea\u52d5\u6539\u932f\u5b78\u7fd2")
                                1 -> tr("\u8bf4\u51fa\u53e3\u4ee4\u6216\u6572\u5c0f\u9e64 ;xx \u5feb\u6377\u7801\uff0c0ms \u77ac\u65f6\u5c55\u5f00\u90ae\u7bb1\u3001\u5730\u5740\u4e0e\u5e38\u7528\u957f\u6587", "Speak a voice trigger or type a shortcut code to expand emails, addresses, and templates in 0ms", "\u8aaa\u51fa\u53e3\u4ee4\u6216\u8f38\u5165 ;xx \u5feb\u6377\u78bc\uff0c0ms \u77ac\u6642\u5c55\u958b\u4fe1\u7bb1\u3001\u5730\u5740\u8207\u5e38\u7528\u9577\u6587")
                                else -> tr("\u5c0f\u9e64\u97f3\u5f62\u56db\u7801 TSV \u7801\u8868\u3001\u96fe\u51c7\u62fc\u97f3\u5b8c\u6574\u8bcd\u5e93\u4e0e Rime \u81ea\u5b9a\u4e49\u65b9\u6848\u5305\u7ba1\u7406", "Manage Flypy 4-code TSV tables, full Rime Ice Pinyin dictionary, and custom Rime schema packages", "\u5c0f\u9db4\u97f3\u5f62\u56db\u78bc TSV \u78bc\u8868\u3001\u9727\u51c7\u62fc\u97f3\u5b8c\u6574\u8a5e\u5eab\u8207 Rime \u81ea\u8a02\u65b9\u6848\u5305\u7ba1\u7406")
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The toggle appears only on tab 0 and only when there is at least one
                    // dictionary entry, so an empty list offers nothing to select.
                    if (primarySectionTab.intValue == 0 && dictionary.isNotEmpty()) {
                        OutlinedButton(
                            onClick = {
                                isBatchMode.value = !isBatchMode.value
                                // Leaving batch mode drops the current selection
                                if (!isBatchMode.value) {
                                    // Turning batch mode on keeps whatever set is already stored,
                                    // and only the off branch resets it, to an empty set rather
                                    // than null.
                                    selectedIds.value = emptySet()
                                }
                            },
                            shape = RoundedCornerShape(10.dp),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                        ) {
                            // The button's content row scope is handed on, so the label composes
                            // inside the button.
                            BatchModeButtonLabel(isBatchMode)(this)
                        }
                    }
                }

                // The tab row sits in a rounded panel whose border uses the outline colour at 45%
                // opacity.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(13.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.45f)),
                ) {
                    // The tab row receives the same tab and batch holders used above, so any
                    // change it makes to them redraws this header.
                    DictionaryScreenTabRow(dictionary, primarySectionTab, snippets, isBatchMode)()
                }
            }
        }
    }

}

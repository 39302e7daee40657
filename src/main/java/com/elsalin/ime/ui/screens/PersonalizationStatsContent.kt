/*
 * Renders a personalization panel as one Compose column built only from the values passed to the
 * constructor: style DNA items, an insights snapshot, a link memory count, a dictionary size, the
 * app language and two click callbacks. Calling the instance through its invoke operator emits the
 * UI, so the call has to happen inside a composable context. Nothing here holds or changes state;
 * the two buttons only forward clicks to the supplied lambdas.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elsalin.ime.data.stats.InsightsSnapshot
import com.elsalin.ime.data.stats.JevStyleDnaItem
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr

/**
 * Personalization section: style DNA chips (or an empty placeholder), stat boxes
 * and the styles / dictionary shortcut buttons.
 */
class PersonalizationStatsContent(
    private val topDna: List<JevStyleDnaItem>,
    private val allSnapshot: InsightsSnapshot,
    private val personalLinkMemoryCount: Int,
    private val appLang: AppLang,
    private val onOpenStyles: () -> Unit,
    private val onOpenDictionary: () -> Unit,
    private val dictionarySize: Int
) {

    /**
     * As an operator invoke, a caller can write content() on an instance as if calling a
     * composable function; every child is laid out with 12 dp between them.
     */
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // An empty topDna list never reaches PersonalizationDnaChips; the placeholder takes its
        // place, so the section keeps its height either way.
        if (topDna.isNotEmpty()) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                PersonalizationDnaChips(topDna)
            }
        } else {
            // The placeholder card uses the surfaceVariant color at 48% opacity with 11 dp
            // corners.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(11.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.48f)
            ) {
                EmptyDnaPlaceholder()
            }
        }

        // Each box gets weight(1f), so the three split the row width equally after the two 8 dp
        // gaps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each tr call passes simplified Chinese, English and traditional Chinese text in that
            // order.
            HeroMiniStatBox(
                label = tr("自动纠错词条", "Learned Words", "自動糾錯詞條"),
                value = allSnapshot.autoLearnedDictCount.toString(),
                unit = tr("条", "terms", "條"),
                modifier = Modifier.weight(1f)
            )
            // Only this count goes through SetupStatsHelper.formatCharCount with appLang; the
            // other two boxes show the raw number via toString.
            HeroMiniStatBox(
                label = tr("私人连词记忆", "Phrase Memory", "私人連詞記憶"),
                value = SetupStatsHelper.formatCharCount(personalLinkMemoryCount, appLang),
                unit = tr("条", "links", "條"),
                modifier = Modifier.weight(1f)
            )
            HeroMiniStatBox(
                label = tr("Jev 关系档案", "Copilot Profiles", "Jev 關係檔案"),
                value = allSnapshot.jevSessionCount.toString(),
                unit = tr("个", "saved", "個"),
                modifier = Modifier.weight(1f)
            )
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.28f))

        // Both buttons use weight(1f), so they share the width equally and keep matching shape and
        // padding.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            FilledTonalButton(
                onClick = onOpenStyles,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(11.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
            ) {
                StylesButtonLabel()
            }
            OutlinedButton(
                onClick = onOpenDictionary,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(11.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
            ) {
                // The dictionary button receives dictionarySize, so its label can show the current
                // entry count.
                DictionaryButtonContent(dictionarySize)
            }
        }
        }
    }
}

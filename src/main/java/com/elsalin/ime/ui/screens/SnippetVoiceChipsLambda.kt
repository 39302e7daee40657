/*
 * Renders a snippet's voice trigger phrases as rounded chips, one per phrase, building each label
 * from a fixed prefix, an opening mark, the phrase and a closing mark chosen by appLang.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.AppLang

// One chip per voice trigger phrase of a snippet, quoted in the style of the UI language.
internal class SnippetVoiceChipsLambda(private val voiceList: List<String>, private val appLang: AppLang) {
    @Composable
    operator fun invoke(
        scope: FlowRowScope
    ) {
        // An empty voiceList renders nothing; duplicate phrases each get their own chip.
        for (phrase in voiceList) {
            // Chip background is surfaceVariant at 70% alpha with 8 dp rounded corners.
            Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f)) {
                val builder: StringBuilder
                val closingQuote: String
                // Only AppLang.EN takes straight double quotes; every other language, including
                // any added later, takes the bracket pair below.
                if (appLang == AppLang.EN) {
                    builder = StringBuilder().append("\ud83c\udf99\ufe0f \"").append(phrase)
                    closingQuote = "\""
                } else {
                    builder = StringBuilder().append("\ud83c\udf99\ufe0f \u300c").append(phrase)
                    closingQuote = "\u300d"
                }
                // Appending the closing mark last completes the label; for EN and phrase hi it
                // ends in "hi".
                Text(text = builder.append(closingQuote).toString(), modifier = Modifier.padding(8.dp, 3.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

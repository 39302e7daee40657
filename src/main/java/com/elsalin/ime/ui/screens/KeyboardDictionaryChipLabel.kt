/*
 * Builds the text of a one-line chip that names the active input dictionary: for the Xiaohe scheme
 * it shows the Flypy code count, and otherwise the custom schema's formatted label followed by its
 * schema id in brackets.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.core.ime.profile.SchemaProfile
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.flypy.FlypyDictionary
import com.elsalin.ime.ui.theme.TypeFreeEmerald

@Composable
internal fun KeyboardDictionaryChipLabel(
    isolationKind: SchemeIsolationKind,
    activeProfile: SchemaProfile,
    appLang: AppLang,
    flypyDict: State<FlypyDictionary>,
) {
    // Reading flypyDict.value here subscribes this composable to that State, so the chip text
    // updates when a new Flypy dictionary with a different code count is set.
    val text =
        if (isolationKind == SchemeIsolationKind.XIAOHE_YINXING) {
            // The three literals are the simplified Chinese, English and traditional Chinese forms
            // of the same label, and each one embeds the current code count.
            tr(
                "小鹤音形 (${flypyDict.value.codeCount} 编码)",
                "Flypy (${flypyDict.value.codeCount} codes)",
                "小鶴音形 (${flypyDict.value.codeCount} 編碼)",
            )
        } else {
            "${formatCustomSchemaChipLabel(activeProfile.schemaId, activeProfile.displayName, appLang)} (${activeProfile.schemaId})"
        }
    // maxLines = 1 keeps a long schema name plus id on a single line inside the chip instead of
    // letting it grow taller.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        color = TypeFreeEmerald,
        maxLines = 1,
    )
}

/*
 * Renders the dictionary settings card as a lazy-list item. invoke derives display strings for the
 * active schema profile, then wraps DictionaryCardContent in a bordered, rounded Card. It forwards
 * both the derived values and the constructor inputs unchanged. The settings and deployment states
 * are read during composition, so changes to them recompose the card. The class keeps no state of
 * its own: it bundles the screen's values, including the document picker launcher and the
 * repository, so the item body can be supplied as one object.
 */
package com.elsalin.ime.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.core.ime.profile.SchemaArchetype
import com.elsalin.core.ime.profile.SchemaProfile
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.engine.RimeDeploymentState
import com.elsalin.ime.ime.flypy.FlypyDictionary

internal class DictionaryCardItem(
    private val activeProfile: SchemaProfile,
    private val appLang: AppLang,
    private val rimeDeployState: State<RimeDeploymentState>,
    private val settings: State<AppSettings>,
    private val isEnhancedXiaoheActive: Boolean,
    private val isCodetableMode: Boolean,
    private val isCustomActive: Boolean,
    private val rimeZipPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val flypyDict: State<FlypyDictionary>,
    private val repository: AppRepository
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Only the Deploying state counts as deploying; every other RimeDeploymentState yields
        // false.
        val isDeploying = rimeDeployState.value is RimeDeploymentState.Deploying

        // This when is used as a value without an else branch, so it must cover every
        // SchemaArchetype. Adding an archetype stops compilation until a tag is added here.
        val archetypeTag = when (activeProfile.archetype) {
            SchemaArchetype.FIXED_YINXING -> tr("四码定长音形", "4-Code Yinxing", "四碼定長音形")
            SchemaArchetype.PUSH_TOPUP_CODE -> tr("顶功变长方案", "Push-Commit Code", "頂功變長方案")
            SchemaArchetype.FIXED_SHAPECODE -> tr("纯形定长码表", "Fixed Shape Code", "純形定長碼表")
            SchemaArchetype.SENTENCE_PINYIN -> tr("整句拼音", "Sentence Pinyin", "整句拼音")
        }
        // The profile name is localized from its schemaId and displayName for the current
        // language, while the scheme label comes from the input scheme in settings.
        val dispProfileName = localizeProfileDisplayName(activeProfile.schemaId, activeProfile.displayName, appLang)
        val dispSchemeLabel = AppStrings.inputSchemeLabel(settings.value.inputScheme, appLang)

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.52f))
        ) {
            // isDeploying and the three strings are computed here on each composition rather than
            // stored; everything else passes straight through from the constructor.
            DictionaryCardContent(
                isEnhancedXiaoheActive = isEnhancedXiaoheActive,
                isCodetableMode = isCodetableMode,
                dispProfileName = dispProfileName,
                archetypeTag = archetypeTag,
                activeProfile = activeProfile,
                dispSchemeLabel = dispSchemeLabel,
                isCustomActive = isCustomActive,
                isDeploying = isDeploying,
                rimeZipPickerLauncher = rimeZipPickerLauncher,
                settings = settings,
                flypyDict = flypyDict,
                rimeDeployState = rimeDeployState,
                repository = repository
            )
        }
    }
}

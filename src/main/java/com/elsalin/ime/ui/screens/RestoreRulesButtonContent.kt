/*
 * Renders a restore button for app rules and, on click, rewrites the stored rule list and shows a
 * localized toast. The composable keeps one remembered click handler that hands the repository,
 * context, language and confirm flag to restoreDefaultRules. That function performs the settings
 * update, clears the flag and then shows the message picked for the language.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.i18n.tr
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.runtime.MutableState
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.DefaultPresets
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import java.util.Locale

internal class RestoreRulesButtonContent(
    private val repository: AppRepository,
    private val context: android.content.Context,
    private val appLang: AppLang,
    private val showRestoreRulesConfirm: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // These locals are captured by the remembered lambda; the captured language is the same
        // value as the appLang key.
        val lang = appLang
        val confirmState = showRestoreRulesConfirm
        // The click handler is rebuilt only when the repository, context or language changes.
        val onClick = remember(repository, context, appLang) {
            { restoreDefaultRules(repository, context, lang, confirmState) }
        }
        Button(onClick = onClick) {
            Text(tr("恢复预设", "Restore", "還原預設"))
        }
    }
}

// Rules for preset packages (compared case-insensitively) are replaced by the presets, appended after the other rules.
internal fun restoreDefaultRules(
    repository: AppRepository,
    context: Context,
    lang: AppLang,
    confirmState: MutableState<Boolean>
) {
    repository.updateSettings { current ->
        val defaults = DefaultPresets.defaultAppRules()
        // Lowercasing with Locale.ROOT keeps the package comparison independent of the device
        // locale.
        val defaultPackages = defaults.map { it.packageName.lowercase(Locale.ROOT) }.toSet()
        val customRules = current.appRules.filter {
            !defaultPackages.contains(it.packageName.lowercase(Locale.ROOT))
        }
        // Example: stored rules for "my.app" and "x.chat" with a preset for "X.Chat" give [my.app
        // rule, all preset rules].
        current.copy(appRules = customRules + defaults)
    }
    // The confirm flag is reset only after updateSettings has been called.
    confirmState.value = false
    Toast.makeText(
        context,
        AppStrings.pick(
            lang,
            "\u5df2\u6062\u590d\u9ed8\u8ba4\u5e94\u7528\u89c4\u5219",
            "Restored default app rules",
            "\u5df2\u6062\u5fa9\u9810\u8a2d\u61c9\u7528\u898f\u5247"
        ),
        Toast.LENGTH_SHORT
    ).show()
}

package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.DefaultPresets
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import java.util.Locale

/**
 * Content of the restore-rules button, with the same handler caching as the restore-styles button.
 */
internal class RestoreRulesButtonContent(
    private val repository: AppRepository,
    private val context: android.content.Context,
    private val appLang: AppLang,
    private val showRestoreRulesConfirm: MutableState<Boolean>
) : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) {
        if ((p1 and 0x3) == 0x2 && p0.skipping) {
            p0.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(
            101465170,
            p1,
            -1,
            "com.elsalin.ime.ui.screens.StylesAppAwareScreen.<anonymous> (StylesAppAwareScreen.kt:772)"
        )
        p0.startReplaceGroup(-1224400529)
        // The language is compared by ordinal, so switching language rebuilds the handler and the
        // toast uses the new language.
        val invalid = p0.changedInstance(repository) or p0.changedInstance(context) or p0.changed(appLang.ordinal)
        val repository = repository
        val context = context
        val lang = appLang
        val confirmState = showRestoreRulesConfirm
        var remembered = p0.rememberedValue()
        if (invalid || remembered === Composer.Empty) {
            remembered = { restoreDefaultRules(repository, context, lang, confirmState) }
            p0.updateRememberedValue(remembered)
        }
        val onClick = remembered as () -> Unit
        p0.endReplaceGroup()
        Button(
            onClick,
            null,
            false,
            null,
            null,
            null,
            null,
            null,
            null,
            `ComposableSingletons$StylesAppAwareScreenKt`.INSTANCE.`getLambda$_467834814$app_cnDirectRelease`(),
            p0,
            805306368,
            510
        )
        if (isTraceInProgress()) traceEventEnd()
    }
}

// Rules for preset packages (compared case-insensitively) are replaced by the presets, appended after the other rules.
private fun restoreDefaultRules(
    repository: AppRepository,
    context: Context,
    lang: AppLang,
    confirmState: MutableState<Boolean>
) {
    repository.updateSettings { current ->
        val defaults = DefaultPresets.defaultAppRules()
        // Locale.ROOT makes lowercasing independent of the device locale, so "Com.App" and
        // "com.app" count as one package.
        val defaultPackages = defaults.map { it.packageName.lowercase(Locale.ROOT) }.toSet()
        val customRules = current.appRules.filter {
            // Every existing rule for a preset package is dropped, even if the user edited it, so
            // those packages keep only the preset's rules.
            !defaultPackages.contains(it.packageName.lowercase(Locale.ROOT))
        }
        // Unlike styles, the presets go last here, after the kept custom rules.
        current.copy(appRules = customRules + defaults)
    }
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

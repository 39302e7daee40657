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

/**
 * Content of the restore-styles button. The click handler is cached across recompositions and
 * rebuilt only when the repository, context or language changes.
 */
internal class RestoreStylesButtonContent(
    private val repository: AppRepository,
    private val context: android.content.Context,
    private val appLang: AppLang,
    private val showRestoreStylesConfirm: MutableState<Boolean>
) : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) {
        // Low bits equal to 2 mean no input changed, so the whole body is skipped when the
        // composer allows it.
        if ((p1 and 0x3) == 0x2 && p0.skipping) {
            p0.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(
            233788915,
            p1,
            -1,
            "com.elsalin.ime.ui.screens.StylesAppAwareScreen.<anonymous> (StylesAppAwareScreen.kt:730)"
        )
        p0.startReplaceGroup(-1224400529)
        val invalid = p0.changedInstance(repository) or p0.changedInstance(context) or p0.changed(appLang.ordinal)
        val repository = repository
        val context = context
        val lang = appLang
        val confirmState = showRestoreStylesConfirm
        var remembered = p0.rememberedValue()
        // Composer.Empty means nothing is remembered yet, as on the first composition.
        if (invalid || remembered === Composer.Empty) {
            remembered = { restoreDefaultStyles(repository, context, lang, confirmState) }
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
            `ComposableSingletons$StylesAppAwareScreenKt`.INSTANCE.`getLambda$_335511069$app_cnDirectRelease`(),
            p0,
            805306368,
            510
        )
        if (isTraceInProgress()) traceEventEnd()
    }
}

// Built-in styles are replaced by the presets; user-created styles whose ids don't clash are kept after them.
private fun restoreDefaultStyles(
    repository: AppRepository,
    context: Context,
    lang: AppLang,
    confirmState: MutableState<Boolean>
) {
    repository.updateSettings { current ->
        val defaults = DefaultPresets.defaultStyles()
        val defaultIds = defaults.map { it.id }.toSet()
        // A custom style whose id matches a preset id is dropped, so no preset id ends up
        // appearing twice.
        val customStyles = current.styles.filter { !it.isBuiltIn && !defaultIds.contains(it.id) }
        // Presets come first, followed by the kept custom styles in their existing order.
        current.copy(styles = defaults + customStyles)
    }
    // Clears the confirmation flag once the update has been handed to the repository.
    confirmState.value = false
    Toast.makeText(
        context,
        AppStrings.pick(
            lang,
            "\u5df2\u6062\u590d\u9ed8\u8ba4\u5185\u7f6e\u98ce\u683c\u6307\u4ee4",
            "Restored built-in styles to defaults",
            "\u5df2\u6062\u5fa9\u9810\u8a2d\u5167\u5efa\u98a8\u683c\u6307\u4ee4"
        ),
        Toast.LENGTH_SHORT
    ).show()
}

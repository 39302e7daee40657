/*
 * Draws the diagnostic copy-feedback area as a full-width panel with rounded corners and a
 * translucent surface-variant colour. It renders no content of its own and passes every parameter
 * unchanged to DiagnosticCopyFeedbackContent. It is an extension on AnimatedVisibilityScope, so it
 * can only be called inside an AnimatedVisibility content block.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.AppLang

@Composable
internal fun AnimatedVisibilityScope.DiagnosticCopyFeedbackSurface(
    appLang: AppLang,
    context: Context,
    settings: State<AppSettings>,
    diagnosticCopiedFeedback: MutableState<Boolean>
) {
    // The surface variant colour at 0.48 alpha lets the background behind the panel show through,
    // so it reads as a tinted card rather than a solid block.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.48f)
    ) {
        // The copied-feedback flag stays a MutableState here, so the content can both read and
        // clear it.
        DiagnosticCopyFeedbackContent(
            appLang = appLang,
            context = context,
            settings = settings,
            diagnosticCopiedFeedback = diagnosticCopiedFeedback
        )
    }
}

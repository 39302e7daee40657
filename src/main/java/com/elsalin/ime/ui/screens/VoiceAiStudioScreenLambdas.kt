/*
 * Holds the screen's fixed check icons, button captions and privacy note as lambda values that the
 * screen passes into composable slot parameters.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared composable lambda instances, created once and reused by the screen.
internal object VoiceAiStudioScreenLambdas {
    internal val checkIconAt474: @Composable () -> Unit = { CheckIconAt474() }

    /**
     * The RowScope receiver type lets this lambda, and the other two caption lambdas, fill slots
     * whose content runs inside a Row, and lets it call the RowScope extension label.
     */
    internal val notNowLabel: @Composable RowScope.() -> Unit = { NotNowLabel() }

    internal val checkIconAt497: @Composable () -> Unit = { CheckIconAt497() }

    internal val changeLinkLabel: @Composable RowScope.() -> Unit = { ChangeLinkLabel() }

    internal val checkIconAt783: @Composable () -> Unit = { CheckIconAt783() }

    internal val agreeAndEnableLabel: @Composable RowScope.() -> Unit = { AgreeAndEnableLabel() }

    /**
     * Has no receiver, like the check-icon lambdas, so it fits plain composable slots.
     */
    internal val privacyNoteText: @Composable () -> Unit = { PrivacyNoteText() }

}

package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared composable lambda instances, created once and reused by the screen.
internal object VoiceAiStudioScreenLambdas {
    /**
     * These names need backticks because they contain $ and -.
     */
    internal val `lambda$60230198`: @Composable () -> Unit = { CheckIconAt474() }

    /**
     * The RowScope-receiver lambdas fit row content slots, and the plain ones fit slots without a
     * receiver, such as the check icons.
     */
    internal val `lambda$-281658219`: @Composable RowScope.() -> Unit = { NotNowLabel() }

    internal val `lambda$-570240273`: @Composable () -> Unit = { CheckIconAt497() }

    internal val `lambda$-717330607`: @Composable RowScope.() -> Unit = { ChangeLinkLabel() }

    internal val `lambda$-712818481`: @Composable () -> Unit = { CheckIconAt783() }

    internal val `lambda$-1797699260`: @Composable RowScope.() -> Unit = { AgreeAndEnableLabel() }

    internal val `lambda$805096143`: @Composable () -> Unit = { PrivacyNoteText() }

}

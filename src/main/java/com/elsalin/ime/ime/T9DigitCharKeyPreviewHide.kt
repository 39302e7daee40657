/*
 * After a 70 ms pause, hides the preview, passing the token's value read at that moment.
 */
package com.elsalin.ime.ime

import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

private suspend fun t9DigitCharKeyPreviewHide(
    previewToken: Ref.LongRef,
    latestHidePreview: State<(Long) -> Unit>,
) {
    delay(70L)
    latestHidePreview.value.invoke(previewToken.element)
}

/*
 * Wraps one LocalModelDescriptor as an immutable value with data-class equality.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.core.offline.LocalModelDescriptor

internal data class FirstModelReadyPrompt(
    val model: LocalModelDescriptor,
)

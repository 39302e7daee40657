package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elsalin.ime.ui.theme.TypeFreeRose

/**
 * Shows the message exactly as given. An empty string still takes up the 10dp padding.
 */
@Composable
fun VerifyErrorText(verifyError: String) {
    Text(
        verifyError, modifier = Modifier.padding(10.dp), color = TypeFreeRose,
        style = MaterialTheme.typography.labelSmall,
    )
}

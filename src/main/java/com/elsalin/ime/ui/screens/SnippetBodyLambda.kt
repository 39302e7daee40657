/*
 * Wraps a snippet in an object whose composable invoke renders its content as small text, padded
 * 10 dp, in the onSurface color.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.SnippetEntry

// Preview of a snippet's content, limited to four lines.
internal class SnippetBodyLambda(private val snippet: SnippetEntry) {
    @Composable
    operator fun invoke() {
        // maxLines = 4 only cuts the display; the snippet's content is passed whole.
        Text(text = snippet.content, modifier = Modifier.padding(10.dp), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodySmall, maxLines = 4)
    }
}

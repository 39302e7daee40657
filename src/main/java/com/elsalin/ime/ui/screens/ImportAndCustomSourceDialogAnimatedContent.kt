/*
 * Renders a dialog body with two separate inputs: a pasted share payload that is handed to a
 * callback for import, and a custom Git source URL that is fetched through ThemeGitBazaarClient.
 * The caller owns every piece of editable state (both text fields, the fetching flag and the
 * status message) as MutableState, so this composable only reads and writes it and recomposes when
 * it changes. The fetch runs in the caller's coroutine scope. Success reports the trimmed URL and
 * catalog and then dismisses, while failure fills the status message shown at the bottom.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.ime.bazaar.BazaarFetchResult
import com.elsalin.ime.bazaar.BazaarFetchedCatalog
import com.elsalin.ime.bazaar.ThemeGitBazaarClient
import com.elsalin.ime.i18n.tr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ImportAndCustomSourceDialogAnimatedContent(
    shareText: androidx.compose.runtime.MutableState<String>,
    onImportSharePayload: (String) -> Unit,
    customGitInput: androidx.compose.runtime.MutableState<String>,
    savedSources: List<String>,
    isFetching: androidx.compose.runtime.MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    onFetchedCustomCatalog: (String, BazaarFetchedCatalog) -> Unit,
    onDismiss: () -> Unit,
    statusMsg: androidx.compose.runtime.MutableState<String?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HorizontalDivider()

        Text(
            tr("手动粘贴离线码、唤醒链接或 JSON", "Paste TF2:/TFL2: Code, URI, or JSON", "手動貼上離線碼、喚醒連結或 JSON"),
            fontWeight = FontWeight.SemiBold,
            fontSize = 12.5.sp
        )

        OutlinedTextField(
            value = shareText.value,
            onValueChange = { shareText.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("TF2:...") },
            maxLines = 3
        )

        // The button stays disabled while the paste field is empty or only whitespace. When
        // enabled, the raw text is passed on untrimmed.
        FilledTonalButton(
            onClick = { onImportSharePayload(shareText.value) },
            modifier = Modifier.fillMaxWidth(),
            enabled = shareText.value.isNotBlank()
        ) {
            Text(tr("解析并导入笔记本", "Parse & Import Notebook", "解析並匯入筆記本"))
        }

        HorizontalDivider()

        Text(
            tr("开发者附加第三方 Git 仓库（可选）", "Custom Third-Party Git Repo (Optional)", "開發者附加第三方 Git 倉庫（可選）"),
            fontWeight = FontWeight.SemiBold,
            fontSize = 12.5.sp
        )

        OutlinedTextField(
            value = customGitInput.value,
            onValueChange = { customGitInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("https://") },
            singleLine = true
        )

        // Quick picks from the first three saved sources
        if (savedSources.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A list shorter than three yields only the sources it has, so one to three chips
                // appear.
                savedSources.take(3).forEach { source ->
                    TextButton(
                        onClick = { customGitInput.value = source },
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text(source.replace("https://", "").take(15) + "...", fontSize = 11.sp)
                    }
                }
            }
        }

        Button(
            onClick = {
                if (!isFetching.value && customGitInput.value.isNotBlank()) {
                    // The flag is set synchronously before launching, so the button disables and
                    // shows the spinner straight away.
                    isFetching.value = true
                    // Clearing the previous error means a stale failure message is not shown
                    // during a new attempt.
                    statusMsg.value = null

                    scope.launch {
                        // The URL is read once when the coroutine starts, so it is the same value
                        // used for the fetch and passed to the callback.
                        val appContext = customGitInput.value
                        val payload = ThemeGitBazaarClient.fetchFromGitSource(appContext)
                        if (payload is BazaarFetchResult.Success) {
                            onFetchedCustomCatalog(appContext.trim(), payload.catalog)
                            // The dialog closes only on success, so a failed fetch stays open with
                            // its status message visible.
                            onDismiss()
                        } else {
                            // Any result that is not Success ends up here, whatever its variant.
                            statusMsg.value = "Fetch failed"
                        }
                        // The flag is reset on both paths, including after onDismiss, so the
                        // button becomes usable again.
                        isFetching.value = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isFetching.value && customGitInput.value.isNotBlank()
        ) {
            if (isFetching.value) {
                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.height(16.dp).padding(end = 4.dp), color = MaterialTheme.colorScheme.onPrimary)
                Text(tr("拉取中...", "Fetching...", "拉取中..."))
            } else {
                Text(tr("拉取", "Fetch", "拉取"))
            }
        }

        // A null message hides this error line, and each new fetch resets it to null.
        statusMsg.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 11.5.sp)
        }
    }
}

/*
 * Renders the import section of a dialog as a scrollable Compose column with a heading, two scan
 * tiles, a clipboard button and a collapsible manual-input area. The caller owns the MutableState
 * fields, so a change made here, such as expanding showAdvancedManual or filling shareText, is
 * seen by ImportAndCustomSourceDialogAnimatedContent and by anyone else holding those states. The
 * scan tiles close the dialog and then request a camera or gallery scan. The clipboard button
 * sends recognizable text straight to onImportSharePayload. Otherwise it copies the text into
 * shareText and opens the manual area so the user can correct it.
 */
package com.elsalin.ime.ui.screens

import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.bazaar.BazaarFetchedCatalog
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.theme.ThemeJsonCodec
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import kotlinx.coroutines.CoroutineScope

/** 双扫码按钮 + 粘贴智能识别 + 折叠手动输入。 */
internal class ImportAndCustomSourceDialog3(
    private val context: Context,
    private val lang: AppLang,
    private val onImportSharePayload: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onLaunchCameraScan: () -> Unit,
    private val onLaunchGalleryScan: () -> Unit,
    private val showAdvancedManual: MutableState<Boolean>,
    private val shareText: MutableState<String>,
    private val savedSources: List<String>,
    private val scope: CoroutineScope,
    private val onFetchedCustomCatalog: (String, BazaarFetchedCatalog) -> Unit,
    private val customGitInput: MutableState<String>,
    private val isFetching: MutableState<Boolean>,
    private val statusMsg: MutableState<String?>
) {
    /**
     * Content of the camera tile. The icon and label are plain white to contrast with the
     * TypeFreeEmerald fill that the camera Surface in invoke uses.
     */
    @Composable
    private fun firstOptionContent() {
        Column(modifier = Modifier.padding(12.dp)) {
            Icon(
                Icons.Default.PhotoCamera,
                contentDescription = null,
                tint = androidx.compose.ui.graphics.Color.White
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = tr(
                    "摄像头扫码",
                    "Camera",
                    "攝影機掃碼"
                ),
                color = androidx.compose.ui.graphics.Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp
            )
        }
    }

    /**
     * Content of the gallery tile. The icon uses the theme primary colour and the label uses
     * onSecondaryContainer, matching the secondaryContainer fill and outline border of its
     * Surface.
     */
    @Composable
    private fun secondOptionContent() {
        Column(modifier = Modifier.padding(12.dp)) {
            Icon(
                Icons.Default.QrCodeScanner,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = tr(
                    "相册选图",
                    "Gallery",
                    "相簿選圖"
                ),
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )
        }
    }

    /**
     * Three-language label for the clipboard button, kept separate so the button call in invoke
     * stays short.
     */
    @Composable
    private fun buttonLabel() {
        Text(
            text = tr(
                "读取剪贴板并识别",
                "Paste from clipboard",
                "讀取剪貼簿並識別"
            ),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Draws the whole section. The column scrolls vertically so the expandable manual area can
     * grow past the dialog's height, and spacedBy puts 12dp between every child, including the
     * animated area.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 18.dp, end = 18.dp, top = 2.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // also only passes the chosen translation into Text. The returned string is not used.
            tr(
                "扫码或导入（皮肤 / 配列通用）",
                "Scan or Import (Theme & Layout)",
                "掃碼或匯入（皮膚 / 配列通用）"
            ).also {
                Text(
                    text = it,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            tr(
                "零服务器无损识别 TF2:/TFL2: 离线码、预览图二维码、唤醒链接与 JSON。",
                "Losslessly decodes TF2:/TFL2: QR codes, preview cards, share URIs, and JSON.",
                "零伺服器無損識別 TF2:/TFL2: 離線碼、預覽圖二維碼、喚醒連結與 JSON。"
            ).also {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
            // Places the two scan tiles side by side. Each has weight(1f), so they split the row
            // width equally whatever their labels' lengths.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The dialog is asked to close before the camera scan is requested. The gallery
                // tile below uses the same order.
                Surface(
                    onClick = {
                        onDismiss()
                        onLaunchCameraScan()
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                    color = TypeFreeEmerald,
                    content = { firstOptionContent() }
                )
                Surface(
                    onClick = {
                        onDismiss()
                        onLaunchGalleryScan()
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    border = BorderStroke(
                        1.dp,
                        MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
                    ),
                    content = { secondOptionContent() }
                )
            }
            // The clipboard is read when the user taps, not during composition, so the current
            // clipboard content is used each time.
            FilledTonalButton(
                onClick = {
                    importFromClipboard(
                        scope = this@Column,
                        context = context,
                        lang = lang,
                        onImport = onImportSharePayload,
                        showAdvancedManual = showAdvancedManual,
                        shareText = shareText
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 11.dp),
                content = { buttonLabel() }
            )
            // The entire row, text and arrow, toggles the manual area, giving a larger touch
            // target than the arrow alone.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showAdvancedManual.value = !showAdvancedManual.value }
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                tr(
                    "手动输入口令或附加第三方 Git 仓库",
                    "Manual text input or custom Git repository",
                    "手動輸入口令或附加第三方 Git 倉庫"
                ).also {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.5.sp
                    )
                }
                Spacer(Modifier.width(4.dp))
                // Up arrow while the manual area is open, down arrow while it is closed, following
                // the same state that drives AnimatedVisibility below.
                Icon(
                    imageVector = if (showAdvancedManual.value) {
                        Icons.Default.KeyboardArrowUp
                    } else {
                        Icons.Default.KeyboardArrowDown
                    },
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The manual area is composed only while showAdvancedManual is true.
            // importFromClipboard sets it to true on an empty or unrecognized clipboard, so the
            // user lands on the input box.
            AnimatedVisibility(visible = showAdvancedManual.value) {
                ImportAndCustomSourceDialogAnimatedContent(
                    shareText = shareText,
                    onImportSharePayload = onImportSharePayload,
                    customGitInput = customGitInput,
                    savedSources = savedSources,
                    isFetching = isFetching,
                    scope = scope,
                    onFetchedCustomCatalog = onFetchedCustomCatalog,
                    onDismiss = onDismiss,
                    statusMsg = statusMsg
                )
            }
        }
    }

    /**
     * Reads the first clipboard item as trimmed text and takes one of three paths. If the text is
     * blank, it opens the manual area and shows an empty-clipboard toast. If it is decodable, it
     * is passed to onImport. Otherwise it is copied into shareText, and the manual area and a
     * toast are shown. The scope parameter is not read.
     */
    private fun importFromClipboard(
        scope: ColumnScope,
        context: Context,
        lang: AppLang,
        onImport: (String) -> Unit,
        showAdvancedManual: MutableState<Boolean>,
        shareText: MutableState<String>
    ) {
        // Any exception, such as no clipboard service or getItemAt(0) on a clip with no items, is
        // turned into "", so every failure follows the blank path instead of crashing the click.
        // Only the first item is read, and coerceToText turns non-text items into text.
        val clip = runCatching {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            cm?.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()?.trim().orEmpty()
        }.getOrDefault("")
        // Blank covers an empty clipboard, whitespace-only text and every caught failure above.
        if (clip.isBlank()) {
            showAdvancedManual.value = true
            Toast.makeText(
                context,
                AppStrings.pick(
                    lang,
                    "剪贴板为空，可在下方输入框粘贴口令或 JSON",
                    "Clipboard is empty — paste code or JSON below",
                    "剪貼簿為空，可在下方輸入框貼上口令或 JSON"
                ),
                Toast.LENGTH_SHORT
            ).show()
            // Returning here leaves shareText untouched, so anything the user already typed in the
            // manual box is kept.
            return
        }
        // 可识别的内容直接导入，否则填入下方手动输入框
        if (ThemeJsonCodec.decodeAnyFromClipboardOrScan(clip) != null) {
            // The decode result is used only as a check. onImport receives the trimmed raw text,
            // not the decoded object.
            onImport(clip)
        } else {
            // Caps what goes into the input box at 4096 characters. For example, a
            // 10,000-character clip keeps its first 4096 characters and drops the rest.
            shareText.value = clip.take(4096)
            // Opens the manual area so the text just placed in shareText is visible next to the
            // toast.
            showAdvancedManual.value = true
            Toast.makeText(
                context,
                AppStrings.pick(
                    lang,
                    "剪贴板未识别到有效皮肤/配列，请检查下方内容",
                    "No valid theme/layout found in clipboard",
                    "剪貼簿未識別到有效皮膚/配列"
                ),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}

/*
 * Renders a one-line banner for a share code found on the clipboard, and imports the decoded theme
 * or layout when the user accepts it. Both buttons store the hash of the raw clipboard string in
 * dismissedClipboardHash and then clear detectedClipboardRaw. The accept button then passes
 * pendingClipDecoded to ingestDecodedThemeOrLayout with applyNow false, so the item is installed
 * and previewed but never made active from here. That function merges the item into the installed
 * list in settings and points the sandbox state at it.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.view.View
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.core.theme.KeyboardThemeSpec
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.KeyFeedbackController
import com.elsalin.ime.pro.ProEntitlementSnapshot
import com.elsalin.ime.theme.ThemeJsonCodec
import com.elsalin.ime.theme.ThemeRuntimeResolver
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/**
 * 大集市剪贴板「识别到分享码」横幅行 UI。
 */
internal class ClipboardBannerContent(
    private val clipName: String,
    private val dismissedClipboardHash: MutableIntState,
    private val proSnapshot: ProEntitlementSnapshot,
    private val settings: State<AppSettings>,
    private val repository: AppRepository,
    private val sandboxThemeId: MutableState<String>,
    private val isSandboxExpanded: MutableState<Boolean>,
    private val sandboxFeedback: KeyFeedbackController,
    private val hostView: View,
    private val context: Context,
    private val lang: AppLang,
    private val sandboxLayoutId: MutableState<String>,
    private val pendingClipDecoded: ThemeJsonCodec.DecodedThemeOrLayout?,
    private val detectedClipboardRaw: MutableState<String?>,
    private val workshopDraftTheme: MutableState<KeyboardThemeSpec>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The label is capped at one line and ellipsized, and weight(1f) gives it only the
            // width the buttons leave, so a long clipName cannot push them off the row.
            Text(
                tr("📋 剪贴板发现「$clipName」", "📋 Clipboard: \"$clipName\"", "📋 剪貼簿發現「$clipName」"),
                modifier = Modifier.weight(1f),
                fontSize = 11.5.sp,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    modifier = Modifier.clickable {
                        // The hash is read before the next line clears the raw string; in the
                        // reverse order, let would see null and no dismissal would be recorded.
                        detectedClipboardRaw.value?.let { dismissedClipboardHash.intValue = it.hashCode() }
                        detectedClipboardRaw.value = null
                        // The value passed in is already decoded, so it is used as is; applyNow
                        // false means the item is only installed and previewed, and a null value
                        // does nothing beyond the dismissal above.
                        ingestDecodedThemeOrLayout(
                            proSnapshot,
                            sandboxFeedback,
                            hostView,
                            repository,
                            context,
                            lang,
                            settings,
                            workshopDraftTheme,
                            sandboxThemeId,
                            isSandboxExpanded,
                            sandboxLayoutId,
                            pendingClipDecoded,
                            false,
                        )
                    },
                    shape = RoundedCornerShape(8.dp),
                    color = TypeFreeEmerald,
                ) {
                    Text(
                        tr("试用 / 下载", "Try / Save", "試用 / 下載"),
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
                // The close icon runs the same dismissal steps as the accept button but imports
                // nothing.
                Icon(
                    Icons.Default.Close, contentDescription = tr("忽略", "Dismiss", "忽略"),
                    modifier = Modifier.size(16.dp).clickable {
                        detectedClipboardRaw.value?.let { dismissedClipboardHash.intValue = it.hashCode() }
                        detectedClipboardRaw.value = null
                    },
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Installs a theme or layout decoded from the clipboard and loads it into the sandbox preview.
 * With [applyNow] it also becomes the active one when the entitlement allows it directly (full
 * Pro, a free-tier item or a free id); otherwise it only stays installed for the preview.
 */
internal fun ingestDecodedThemeOrLayout(
    proSnapshot: ProEntitlementSnapshot,
    feedback: KeyFeedbackController,
    hostView: View,
    repository: AppRepository,
    context: Context,
    lang: AppLang,
    settings: State<AppSettings>,
    workshopDraftTheme: MutableState<KeyboardThemeSpec>,
    sandboxThemeId: MutableState<String>,
    isSandboxExpanded: MutableState<Boolean>,
    sandboxLayoutId: MutableState<String>,
    decoded: ThemeJsonCodec.DecodedThemeOrLayout?,
    applyNow: Boolean,
) {
    // Both branches take the same steps: check entitlement, rewrite the installed JSON list in one
    // updateSettings call, point the sandbox at the new id, expand the sandbox and show a toast in
    // lang.
    when (decoded) {
        is ThemeJsonCodec.DecodedThemeOrLayout.DecodedTheme -> {
            val spec = decoded.spec
            // The entitlement only decides whether applyNow may set the active theme; the theme is
            // installed and previewed either way.
            val allowed = proSnapshot.hasFullProAccess || spec.isFreeTier || ProEntitlementManager.isFreeThemeId(spec.id)
            repository.updateSettings { s ->
                val installed = ThemeRuntimeResolver.parseInstalledThemes(s.installedCustomThemesJson)
                // The new spec goes first, and any installed entry whose id matches ignoring case
                // is dropped, so reimporting replaces rather than duplicates; installed [A, b, C]
                // with spec id B gives [B, A, C].
                val merged = listOf(spec) + installed.filter { !it.id.equals(spec.id, ignoreCase = true) }
                val base = s.copy(installedCustomThemesJson = ThemeRuntimeResolver.encodeInstalledThemes(merged))
                // Both applyNow and allowed must hold; otherwise the previously active theme id
                // stays unchanged.
                if (applyNow && allowed) base.copy(activeKeyboardThemeId = spec.id) else base
            }
            // Only the theme branch loads the spec into workshopDraftTheme; the layout branch
            // leaves the draft theme untouched.
            workshopDraftTheme.value = spec
            sandboxThemeId.value = spec.id
            isSandboxExpanded.value = true
            android.widget.Toast.makeText(
                context,
                AppStrings.pick(lang, "已导入主题「${spec.name}」", "Imported theme \"${spec.name}\"", "已匯入主題「${spec.name}」"),
                android.widget.Toast.LENGTH_SHORT,
            ).show()
        }
        is ThemeJsonCodec.DecodedThemeOrLayout.DecodedLayout -> {
            val spec = decoded.spec
            val allowed = proSnapshot.hasFullProAccess || spec.isFreeTier || ProEntitlementManager.isFreeLayoutId(spec.id)
            repository.updateSettings { s ->
                val installed = ThemeRuntimeResolver.parseInstalledLayouts(s.installedCustomLayoutsJson)
                // This is the same merge as for themes: the imported layout goes first and
                // replaces any installed layout whose id matches ignoring case.
                val merged = listOf(spec) + installed.filter { !it.id.equals(spec.id, ignoreCase = true) }
                val base = s.copy(installedCustomLayoutsJson = ThemeRuntimeResolver.encodeInstalledLayouts(merged))
                if (applyNow && allowed) base.copy(activeCustomLayoutId = spec.id) else base
            }
            sandboxLayoutId.value = spec.id
            isSandboxExpanded.value = true
            android.widget.Toast.makeText(
                context,
                AppStrings.pick(lang, "已导入布局「${spec.name}」", "Imported layout \"${spec.name}\"", "已匯入佈局「${spec.name}」"),
                android.widget.Toast.LENGTH_SHORT,
            ).show()
        }
        // A null decode writes no settings, changes no sandbox state and shows no toast.
        null -> Unit
    }
}

/*
 * Builds the body of the update dialog from an UpdateCheckInfo. It shows an optional amber
 * warning, then a highlighted tag and release-name line, then a height-capped scrolling box with
 * the release notes. The blocks stack in a full-width column spaced 10dp apart. Every block reads
 * only fields of info, so the content follows whatever info is passed in.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.i18n.tr
import com.elsalin.ime.network.UpdateCheckInfo
import com.elsalin.ime.ui.theme.TypeFreeAmber

@Composable
internal fun SharedAppUpdateDialogContent(info: UpdateCheckInfo) {
    // Alignment.Start keeps every block left-aligned, and fillMaxWidth makes the column and each
    // Surface inside it span the dialog width.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The warning block appears only when requiresPrivateDictWarning is true; otherwise the
        // tag line becomes the first child.
        if (info.requiresPrivateDictWarning) {
            // The same amber tone is used at 0.14 alpha for the fill and 0.65 alpha for the 1dp
            // border, so the border reads darker than the background.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = TypeFreeAmber.copy(alpha = 0.14f),
                border = BorderStroke(1.dp, TypeFreeAmber.copy(alpha = 0.65f)),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    text = tr(
                        "检测到从 0.4.25 或更早版本升级。升级到 release（非 debug / 非商店）包为用户词库模式后，GBoard 个人词典【在 IME 注册页使用自定义键盘时将不工作】。\n\n" +
                            "如果你的登录 / 验证 / 注册流程依赖 GBoard 个人词典，请勿升级。\n\n" +
                            "你打算让本月的升级在 GBoard 个人词典工作的前提下继续吗？",
                        "Upgrading from 0.4.25 or earlier. After upgrading to the release (non-debug / non-store) variant, which uses user-dictionary mode, the GBoard personal dictionary will NOT work while TypeFree's keyboard is active.\n\n" +
                            "If your sign-in / verification / registration flow depends on the GBoard personal dictionary, DO NOT upgrade.\n\n" +
                            "Do you plan to continue upgrading this month with the GBoard personal dictionary continuing to work?",
                        "偵測到從 0.4.25 或更早版本升級。升級到 release（非 debug / 非商店）套件為使用者字典模式後，Gboard 個人字典【在 IME 註冊頁使用自訂鍵盤時將不動作】。\n\n" +
                            "如果你的登入 / 驗證 / 註冊流程依賴 Gboard 個人字典，請勿升級。\n\n" +
                            "你打算讓本月的升級在 Gboard 個人字典動作的前提下繼續嗎？",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(12.dp),
                )
            }
        }
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.65f),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // All three language variants are the same tag and release-name pair joined by a
            // middle dot, so this line does not change with language.
            Text(
                tr(
                    "${info.latestTag} · ${info.releaseName}",
                    "${info.latestTag} · ${info.releaseName}",
                    "${info.latestTag} · ${info.releaseName}",
                ),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            )
        }
        // heightIn caps the box at 240dp but lets short notes shrink it, while longer notes scroll
        // inside it instead of making the dialog taller.
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.42f),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 240.dp),
        ) {
            // rememberScrollState keeps the scroll offset across recompositions of this dialog.
            val releaseNotesVerticalScroll = rememberScrollState()
            // padding comes before verticalScroll, so the 10dp inset stays fixed around the
            // scrolling text rather than scrolling with it.
            Text(
                info.releaseNotes,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .padding(10.dp)
                    .verticalScroll(releaseNotesVerticalScroll),
            )
        }
    }
}

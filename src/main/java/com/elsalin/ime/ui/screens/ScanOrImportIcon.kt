/*
 * Icon for a scan-or-import action, drawing TypeFreeIcons.trayImport tinted with the theme's
 * onSurface color and labelled for accessibility through tr.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.TypeFreeIcons

val ScanOrImportIcon: @Composable () -> Unit = {
    val icon = TypeFreeIcons.trayImport
    val description = tr("扫码或导入", "Scan or Import", "掃碼或匯入")
    Icon(modifier = Modifier.padding(6.dp).size(15.dp),
       imageVector = icon,
       contentDescription = description,
       tint = MaterialTheme.colorScheme.onSurface)
}

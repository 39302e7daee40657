package com.elsalin.ime.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ime.clipboard.SmartClipExtraction
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

// Passes the extracted value of a smart clip to the given callback.
private fun onExtractionSelected(onValue: (String) -> Unit, extraction: SmartClipExtraction) {
    onValue(extraction.extractedValue)
}

@Composable
private fun ClipboardEmptyOrDisabledCard(title: String, message: String, actionLabel: String, onAction: () -> Unit) {
    val kbd = LocalTypeFreeKeyboardPalette.current
    // clip goes before background so the fill is rounded, and border reuses the same 14.dp shape
    // to follow that edge. padding comes last so it only insets the content.
    val columnModifier =
        Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp)).background(kbd.keyCapBg)
            .border(1.dp, kbd.keyBorder, RoundedCornerShape(14.dp))
            .padding(horizontal = 20.dp, vertical = 14.dp)
    Column(
        modifier = columnModifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Null contentDescription leaves the icon unannounced by accessibility services.
        Icon(
            imageVector = TypeFreeIcons.clipboard,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = kbd.keyTextMuted
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = title,
            color = kbd.keyTextPrimary,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(3.dp))
        // The message is capped at two lines and ends with an ellipsis.
        Text(
            text = message,
            color = kbd.keyTextMuted,
            fontSize = 11.5.sp,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Spacer(Modifier.height(10.dp))
        // Corner radius 15.dp is half the 30.dp height, so the action is a pill with fully round
        // ends. clickable comes after clip so the press ripple stays inside the pill, and padding
        // comes after clickable so the whole pill, not just the label, takes taps.
        Box(
            modifier = Modifier.height(30.dp).clip(RoundedCornerShape(15.dp))
                .background(kbd.primaryMicSolid).clickable(onClick = onAction)
                .padding(horizontal = 14.dp, vertical = 0.dp), contentAlignment = Alignment.Center
        ) {
            Text(
                text = actionLabel,
                color = kbd.onPrimaryMic,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
    }
}

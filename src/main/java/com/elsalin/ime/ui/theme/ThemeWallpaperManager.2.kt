package com.elsalin.ime.ui.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext

@Composable
fun KeyboardWallpaperLayer(
    palette: TypeFreeKeyboardPalette,
    modifier: Modifier = Modifier
) {
    if (palette.wallpaperLocalPath.isBlank()) return

    val context = LocalContext.current
    // Keyed on the path so a new wallpaper gets fresh state; a cache hit is read here so the first
    // frame can draw it without waiting for the effect.
    val wallpaper = remember(palette.wallpaperLocalPath) {
        mutableStateOf(ThemeWallpaperManager.getCachedBitmap(palette.wallpaperLocalPath))
    }

    // Loads only on a cache miss and restarts whenever the path changes.
    LaunchedEffect(palette.wallpaperLocalPath) {
        if (wallpaper.value == null) {
            wallpaper.value = ThemeWallpaperManager.loadWallpaperBitmap(
                context = context,
                wallpaperLocalPath = palette.wallpaperLocalPath
            )
        }
    }

    // Nothing is drawn while the bitmap is still null.
    val bitmap = wallpaper.value ?: return
    val dimColor = if (palette.isDark()) {
        // The tint is capped at 0.85 alpha, so a setting of 1.0 still leaves the wallpaper partly
        // visible.
        Color.Black.copy(alpha = palette.wallpaperDimAlpha.coerceIn(0f, 0.85f))
    } else {
        Color.White.copy(alpha = palette.wallpaperDimAlpha.coerceIn(0f, 0.85f))
    }

    Box(modifier = modifier) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )
        // Alphas at or below 0.01, including negatives, skip the overlay.
        if (palette.wallpaperDimAlpha > 0.01f) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(dimColor)
            )
        }
    }
}

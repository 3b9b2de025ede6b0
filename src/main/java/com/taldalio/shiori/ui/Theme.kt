/*
 * Provides a dark Material 3 theme built from ShioriColors and a brand header drawn as a vertical
 * gradient behind two centred serif lines. ShioriTheme only wraps content in MaterialTheme. The
 * header reads ShioriColors directly rather than the theme, so it looks the same inside or outside
 * ShioriTheme.
 */
package com.taldalio.shiori.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Roles not named here keep darkColorScheme defaults. Background and surface are both black, so
 * surfaces do not stand out from the background by colour alone.
 */
private val shioriDarkScheme = darkColorScheme(
    primary = ShioriColors.Accent,
    onPrimary = Color.Black,
    secondary = ShioriColors.Dusk,
    background = Color.Black,
    onBackground = Color.White,
    surface = Color.Black,
    onSurface = Color.White
)

@Composable
fun ShioriTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = shioriDarkScheme, content = content)
}

/**
 * しおり | Shiori のブランドを示す共通の帯。
 * 紺 → 暮色 → 燈の縦グラデーションに「しおり」とキャッチコピーを明朝体で重ねる。
 */
@Composable
fun ShioriBrandHeader(modifier: Modifier = Modifier) {
    // The caller's modifier is applied first. Background comes before padding, so the gradient
    // also fills the 24dp of space above and below the text.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(ShioriColors.Navy, ShioriColors.Dusk, ShioriColors.Ember)
                )
            )
            .padding(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The accent is set explicitly, so the title matches primary without depending on the
        // theme.
        Text(
            "しおり",
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Serif,
            color = ShioriColors.Accent
        )
        Text(
            "過去と未来を、いまに結ぶ。",
            fontSize = 13.sp,
            fontFamily = FontFamily.Serif,
            color = Color.White.copy(alpha = 0.85f)
        )
    }
}

package com.taldalio.shiori.ui

import androidx.compose.ui.graphics.Color

/**
 * しおり | Shiori の配色。
 * Navy → Dusk → Ember はブランド帯のグラデーションに使う3色。
 */
object ShioriColors {
    // ブランド帯の3トーン（不透明）。
    val Navy = Color(0xFF15224D)
    /**
     * Dusk also serves as the dark scheme's secondary color.
     */
    val Dusk = Color(0xFF4A3A6B)
    val Ember = Color(0xFFCC6B40)

    // アクセント色（primary と見出しの文字色）。
    val Accent = Color(0xFFF0B75F)
}

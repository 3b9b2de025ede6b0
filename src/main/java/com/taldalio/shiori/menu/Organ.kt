/*
 * Defines the entries of a menu as an enum: each constant passes its label and subtitle through
 * the constructor, and its icon comes from a getter keyed on the constant. Nothing else is stored
 * per entry.
 */
package com.taldalio.shiori.menu

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AddBox
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.RemoveRedEye
import androidx.compose.ui.graphics.vector.ImageVector

/** 7つの器官メニュー。各項目はラベル・補足文・アイコンを持つ。 */
internal enum class Organ(val label: String, val subtitle: String) {
    /**
     * Declaration order sets each ordinal, and entries and values() list the constants in this
     * order.
     */
    MYSELF("わたし", "健康データをしおりへ(歩数・睡眠・体重)"),
    PROJECTS("プロジェクト", "プロジェクトはチャットの差配で開けます"),
    HANDS("手", "音声入力キーボード(Macで利用可・Android βは未対応)"),
    FEET("足", "共有・連携(Macで設定)"),
    EARS("耳", "会議録音(Macで利用可・Android βは未対応)"),
    EYES("目", "本のスキャン(カメラ)"),
    ADDONS("アドオン", "アドオン(Macで追加・管理)");

    /**
     * The icon is computed on each read, and because the when has no else branch, adding a
     * constant without an icon here fails to compile.
     */
    val icon: ImageVector
        get() = when (this) {
            MYSELF -> Icons.Filled.AccountCircle
            PROJECTS -> Icons.Filled.Folder
            HANDS -> Icons.Filled.PanTool
            FEET -> Icons.AutoMirrored.Filled.DirectionsWalk
            EARS -> Icons.Filled.Hearing
            EYES -> Icons.Filled.RemoveRedEye
            ADDONS -> Icons.Filled.AddBox
        }
}

/*
 * Shows a full-screen menu that switches between a scrollable list of Organ entries and the screen
 * for the chosen entry. MenuTab holds the only navigation state, a nullable selected Organ.
 * MenuList reports taps through onSelect, and OrganScreen clears the selection through onBack or
 * the system back button. OrganScreen maps each Organ either to a working screen (HealthScreen,
 * ScannerScreen) or to an OrganGuide page of fixed explanatory lines.
 */
package com.taldalio.shiori.menu

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Laptop
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldalio.shiori.eyes.ScannerScreen
import com.taldalio.shiori.health.HealthScreen
import com.taldalio.shiori.ui.ShioriBrandHeader
import com.taldalio.shiori.ui.ShioriColors

/** 器官のメニュー。自分=健康、目=スキャナ。
 *  手/足/耳/アドオン/プロジェクト は Mac・iPhone の「しおり」側が主担当のため、
 *  対応状況の案内を表示する */

@Composable
fun MenuTab(
    modifier: Modifier = Modifier,
) {
    // Null means the list is shown. rememberSaveable keeps the choice across configuration changes
    // such as rotation; an enum value can be stored because enums are Serializable and fit in the
    // saved-state Bundle.
    var selected by rememberSaveable { mutableStateOf<Organ?>(null) }

    // The black background sits behind both the list and every organ screen, and the white text
    // used throughout depends on it for contrast.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // Copied into a local val because a delegated var cannot be smart-cast to non-null; the
        // local lets OrganScreen receive a plain Organ.
        val organ = selected
        if (organ == null) {
            MenuList(onSelect = { selected = it })
        } else {
            // 器官の画面が開いている間は戻る = 一覧へ戻す
            BackHandler { selected = null }
            // The back arrow and the system back gesture both reset selection to null, so either
            // one returns to the list.
            OrganScreen(organ = organ, onBack = { selected = null })
        }
    }
}

/**
 * The title and brand header sit inside the scrolling Column, so they scroll away with the rows
 * rather than staying pinned.
 */
@Composable
private fun MenuList(onSelect: (Organ) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        Text(
            "メニュー",
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        ShioriBrandHeader()
        // Rows follow the declaration order of Organ.entries, so reordering the enum constants
        // reorders the menu.
        Organ.entries.forEach { o ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(o) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // A null contentDescription marks the icon as decorative; the label text beside it
                // carries the meaning for screen readers.
                Icon(
                    o.icon,
                    null,
                    modifier = Modifier.size(26.dp),
                    tint = ShioriColors.Accent,
                )
                // weight(1f) gives the text column all the width left after the two icons, which
                // pushes the chevron to the right edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(o.label, color = Color.White, fontSize = 16.sp)
                    Text(
                        o.subtitle,
                        color = Color.White.copy(alpha = 0.5f),
                        fontSize = 12.sp,
                    )
                }
                // The chevron is also decorative (null description) and only hints that the whole
                // row is clickable.
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    null,
                    tint = Color.White.copy(alpha = 0.3f),
                )
            }
            HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
        }
    }
}

/**
 * A header row with the back button and the organ label sits above the content chosen by organ.
 * HealthScreen and ScannerScreen get no modifier or parameters from here.
 */
@Composable
private fun OrganScreen(
    organ: Organ,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "戻る", tint = Color.White)
            }
            Text(
                organ.label,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // Each Organ constant has its own branch, so a new constant needs a branch added here as
        // well to get any content below the header.
        when (organ) {
            Organ.MYSELF -> HealthScreen()
            Organ.EYES -> ScannerScreen()
            Organ.PROJECTS -> OrganGuide(
                listOf(
                    "プロジェクトの一覧・整理はMacのしおり(プロジェクトパネル)で行います。",
                    "スマホからは「チャット」タブでしおりに話しかけると、その場でプロジェクトのセッションを開けます(差配)。",
                ),
            )
            Organ.HANDS -> OrganGuide(
                listOf(
                    "手(音声入力キーボード)はiPhone/Macのしおりで使えます。",
                    "Android対応は順次広がります(β)。",
                ),
            )
            Organ.FEET -> OrganGuide(
                listOf(
                    "足(共有・サービス連携)はMacのしおりで設定します。",
                    "家族やチームとの共有・Googleカレンダー連携などが該当します。",
                ),
            )
            Organ.EARS -> OrganGuide(
                listOf(
                    "耳(会議録音のMac直送)はiPhone/Macのしおりで使えます。",
                    "Android対応は順次広がります(β)。",
                ),
            )
            Organ.ADDONS -> OrganGuide(
                listOf(
                    "アドオンの追加・管理はMacのしおり(レールの＋)で行います。",
                    "追加したアドオンの成果はチャットからそのまま使えます。",
                ),
            )
        }
    }
}

/**
 * Renders each line with a laptop icon, then a fixed dimmed footer. An empty list would show only
 * the brand header and the footer.
 */
@Composable
private fun OrganGuide(lines: List<String>) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        ShioriBrandHeader()
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Alignment.Top keeps the icon level with the first line of text when a long sentence
            // wraps over several lines.
            lines.forEach { line ->
                Row(verticalAlignment = Alignment.Top) {
                    Icon(
                        Icons.Filled.Laptop,
                        null,
                        modifier = Modifier.size(20.dp),
                        tint = ShioriColors.Accent,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(line, color = Color.White, fontSize = 14.sp)
                }
            }
            // This footer is appended after every guide, whatever lines were passed in.
            Text(
                "この機能のAndroid対応は順次広がります(β)。",
                color = Color.White.copy(alpha = 0.4f),
                fontSize = 12.sp,
            )
        }
    }
}

/*
 * Hosts the app's single Compose screen: a black full-height column whose upper box shows ChatTab
 * or MenuTab, with a NavigationBar at the bottom that switches between them. The chosen tab is an
 * integer index held by rememberSaveable, so it survives activity recreation such as rotation.
 * Index 0 is chat and 1 is menu, following the order of the label list the bar is built from.
 */
package com.taldalio.shiori

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.taldalio.shiori.chat.ChatTab
import com.taldalio.shiori.menu.MenuTab
import com.taldalio.shiori.ui.ShioriColors
import com.taldalio.shiori.ui.ShioriTheme

/** しおりの入口: 「チャット」と「メニュー」の2タブ。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ShioriTheme {
                // Starts at 0, so a fresh launch opens on chat; each bar item writes its own list
                // index here when tapped.
                var tab by rememberSaveable { mutableIntStateOf(0) }
                Column(Modifier.fillMaxSize().background(Color.Black)) {
                    // weight(1f) gives this box all the height the navigation bar leaves, which
                    // keeps the bar pinned to the bottom whatever the tab draws.
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        // Only one tab is composed at a time, so switching away discards the other
                        // tab's remembered, non-saveable state; any index other than 0 shows the
                        // menu.
                        if (tab == 0) ChatTab() else MenuTab()
                    }
                    NavigationBar(containerColor = Color.Black) {
                        // The position in this list decides which index means which tab, so
                        // reordering it changes what 0 and 1 open.
                        listOf("チャット" to Icons.AutoMirrored.Filled.Chat, "メニュー" to Icons.Filled.Menu)
                            .forEachIndexed { i, (label, icon) ->
                                NavigationBarItem(
                                    selected = tab == i,
                                    onClick = { tab = i },
                                    icon = { Icon(icon, null) },
                                    label = { Text(label) },
                                    colors = NavigationBarItemDefaults.colors(
                                        selectedIconColor = Color.Black, indicatorColor = ShioriColors.Accent,
                                        selectedTextColor = ShioriColors.Accent,
                                    ),
                                )
                            }
                    }
                }
            }
        }
    }
}

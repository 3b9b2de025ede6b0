/*
 * Launches MainActivity under Robolectric with no gateway settings saved. It checks that chat
 * opens on its setup form, with the save-and-test button, and that tapping the メニュー tab shows the
 * menu's わたし entry.
 */
package com.taldalio.shiori

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnChatSetupAndSwitchesToMenu() {
        rule.onNodeWithText("保存して接続テスト").performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("メニュー").performClick()
        rule.onNodeWithText("わたし").assertIsDisplayed()
    }
}

package com.taldalio.shiori.menu

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.taldalio.shiori.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenuTabTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun sevenOrgansInOrderOpenUnderABackHeaderAndBothBacksReturn() {
        rule.onNodeWithText("メニュー").performClick()
        val labels = listOf("わたし", "プロジェクト", "手", "足", "耳", "目", "アドオン")
        val tops = labels.map { rule.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        assertEquals(tops.sorted().distinct(), tops)

        val guides = listOf(
            "プロジェクト" to "プロジェクトの一覧・整理は", "手" to "手(音声入力キーボード)", "足" to "足(共有・サービス連携)",
            "耳" to "耳(会議録音のMac直送)", "アドオン" to "アドオンの追加・管理は",
        )
        guides.forEachIndexed { i, (label, line) ->
            rule.onNodeWithText(label).performScrollTo().performClick()
            rule.onNodeWithText(line, substring = true).assertIsDisplayed()
            if (i % 2 == 0) rule.onNodeWithContentDescription("戻る").performClick()
            else rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithText(line, substring = true).assertDoesNotExist()
            rule.onNodeWithText("わたし").assertExists()
        }
    }
}

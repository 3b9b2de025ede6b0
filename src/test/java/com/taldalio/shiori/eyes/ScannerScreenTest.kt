/*
 * Runs the scanner screen inside MainActivity: the test reaches it through the menu, answers each
 * camera request itself, and sends to ScanReceiverStandIn on WifiSender.DEFAULT_PORT. The single
 * test covers an empty send, a failed send with no receiver, and a successful send whose files and
 * book.md match the shots. It also checks that the host is kept and that clearing empties the
 * store.
 */
package com.taldalio.shiori.eyes

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.taldalio.shiori.MainActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ScanReceiverStandIn

@RunWith(RobolectricTestRunner::class)
class ScannerScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()
    private var receiver: ScanReceiverStandIn? = null

    @After fun down() { receiver?.stop() }

    private fun openEyes() {
        rule.onNodeWithText("メニュー").performClick()
        rule.onNodeWithText("目").performScrollTo().performClick()
        // onNode needs exactly one match, so the screen must keep a single editable field, the
        // host.
        rule.onNode(hasSetTextAction()).performTextReplacement("127.0.0.1")
    }

    /** Presses 撮影 and answers as the camera app would: a JPEG written through the given Uri, then RESULT_OK. */
    private fun shoot(page: Byte): ByteArray {
        rule.onNodeWithText("撮影").performClick()
        // The camera launch is read back as the next activity started for result, and its
        // EXTRA_OUTPUT Uri points at the new frame file.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        val uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The page byte in the middle makes each frame's bytes differ, so the receiver check can
        // tell the pages apart.
        val jpeg = byteArrayOf(-1, -40, page, -1, -39)
        rule.activity.contentResolver.openOutputStream(uri)!!.use { it.write(jpeg) }
        shadowOf(rule.activity).receiveResult(request.intent, RESULT_OK, Intent())
        rule.waitForIdle()
        Thread.sleep(5) // the next frame gets a later millisecond name
        return jpeg
    }

    private fun send() {
        rule.onNodeWithText("Macへ送る").performScrollTo().performClick()
        // The send is done once no 送信中 text remains, checked for up to 15 s.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("送信中", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    // One test: FileProvider keeps the first test's files root for the whole process, while Robolectric gives each
    // test its own.
    @Test fun twoPhotosGoToTheReceiverWithABookAndTheHostIsKept() {
        openEyes()
        send()
        rule.onNodeWithText("送る画像がありません").assertExists()

        val pages = listOf(shoot(1), shoot(2))
        rule.onNodeWithText("撮影済み: 2枚").assertExists()
        send()
        // Nothing listens on the port yet, so the send fails and the button must come back
        // enabled.
        rule.onNodeWithText("送信に失敗しました", substring = true).assertExists()
        rule.onNodeWithText("Macへ送る").assertIsEnabled()

        val names = CaptureStore.files(rule.activity).map { it.name }
        val folder = tmp.newFolder("mac").toPath()
        receiver = ScanReceiverStandIn(folder).apply { start(WifiSender.DEFAULT_PORT) }
        send()
        rule.onNodeWithText("送信完了", substring = true).assertExists()
        names.zip(pages).forEach { (name, bytes) -> assertArrayEquals(bytes, folder.resolve(name).toFile().readBytes()) }
        // book.md must hold a heading, a blank line and one image line per frame, in capture
        // order.
        assertEquals(listOf("# book", "") + names.map { "![$it]($it)" }, folder.resolve("book.md").toFile().readLines())
        assertEquals("127.0.0.1", WifiSender(rule.activity).manualHost)

        rule.onNodeWithText("撮影した画像を消す").performScrollTo().performClick()
        rule.onNodeWithText("撮影済み: 0枚").assertExists()
        assertEquals(emptyList<Any>(), CaptureStore.files(rule.activity))
    }
}

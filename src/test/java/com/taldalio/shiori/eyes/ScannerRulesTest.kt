/*
 * Checks CaptureStore's listing and clearing, and WifiSender's host storage, without any screen.
 */
package com.taldalio.shiori.eyes

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScannerRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    // WifiSender's state writes schedule Compose work on the main looper; it runs here, before the looper is reset.
    @After fun down() { shadowOf(Looper.getMainLooper()).idle() }

    @Test fun framesAreJpegsInNameOrderAndClearingLeavesTheRest() {
        val dir = CaptureStore.dir(ctx)
        // Only .jpg names count, in either case, and they are sorted by name; .jpeg and .txt files
        // are neither listed nor removed by clear.
        listOf("scan_2.jpg", "scan_1.JPG", "notes.txt", "scan_3.jpeg").forEach { File(dir, it).writeText(it) }
        assertEquals(listOf("scan_1.JPG", "scan_2.jpg"), CaptureStore.files(ctx).map { it.name })
        CaptureStore.clear(ctx)
        assertEquals(listOf("notes.txt", "scan_3.jpeg"), dir.list()!!.sorted())
    }

    @Test fun blankHostKeepsThePreviousOne() {
        // Separate senders share storage, so the second save's blank value must not replace the
        // trimmed host from the first.
        WifiSender(ctx).saveHost("  10.0.0.5 ")
        WifiSender(ctx).saveHost("   ")
        assertEquals("10.0.0.5", WifiSender(ctx).manualHost)
    }
}

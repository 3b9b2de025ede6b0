/*
 * Drives the chat tab end to end against GatewayStandIn, a local gateway on a loopback port whose
 * sessions start from stubs/sessions.jsonl. Each test saves settings as needed and then launches
 * MainActivity through ActivityScenario with an empty Compose rule. It waits on text, or on the
 * WebView's last loaded URL, while both the real network threads and the Compose clock move
 * forward. Sessions are also read straight from the gateway through a separate GatewayClient, so
 * those checks do not depend on the UI.
 */
package com.taldalio.shiori.chat

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldalio.shiori.MainActivity
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.GatewayStandIn

@RunWith(RobolectricTestRunner::class)
class ChatTabTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val gateway = GatewayStandIn("tok", Path.of("stubs/sessions.jsonl"))
    private var gateway2: GatewayStandIn? = null
    private var port = 0
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * start(0) binds a free port and returns it; the port is kept so that saved settings and
     * restarted gateways reuse it.
     */
    @Before fun up() { port = gateway.start(0) }
    /**
     * scenario is lateinit, so every test must call launch before this runs, or closing it throws.
     */
    @After fun down() { scenario.close(); gateway.stop(); gateway2?.stop() }

    private fun launch(configured: Boolean = true) {
        // With configured false nothing is saved, so the tab opens on its setup form.
        if (configured) GatewaySettings.save(ctx, "127.0.0.1", port, "tok")
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Replaces the gateway on the same port, as when the Mac app restarts. */
    private fun restartGateway(sessionsFile: Path = Path.of("stubs/sessions.jsonl")) {
        // Both gateways are stopped to free the port before the new one binds it, so the settings
        // saved at launch still reach it.
        gateway.stop(); gateway2?.stop()
        gateway2 = GatewayStandIn("tok", sessionsFile).also { it.start(port) }
    }

    /** Waits in real time while moving the Compose clock on, so the app's delays pass. */
    private fun waitUntil(condition: () -> Boolean) {
        // Each pass moves the Compose clock 500 ms for about 20 ms of real sleep. One real second
        // can therefore advance the app's clock by up to about 25 s, within the 15 s real
        // deadline.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            rule.mainClock.advanceTimeBy(500)
            Thread.sleep(20)
        }
    }

    private fun waitFor(text: String) =
        waitUntil { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun webView(): WebView? {
        // Searches the view tree depth-first and returns the first WebView it reaches.
        fun find(v: View): WebView? = v as? WebView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var web: WebView? = null
        scenario.onActivity { web = find(it.window.decorView) }
        return web
    }

    private fun waitForPage(sessionPort: Int): WebView {
        val url = "http://127.0.0.1:$port/s/$sessionPort/"
        // A session page counts as loaded once the WebView's last loaded URL is the gateway's
        // /s/<sessionPort>/ path on the gateway port.
        waitUntil { webView()?.let { shadowOf(it).lastLoadedUrl } == url }
        return webView()!!
    }

    private fun gatewaySessions() = GatewayClient(ctx).apply { runBlocking { refresh() } }.sessions

    private fun field(label: String): SemanticsNodeInteraction =
        rule.onNode(hasSetTextAction() and hasText(label, substring = true))

    /**
     * Walks the setup form. Save stays disabled with the host alone, and a closed port gives the
     * unreachable message. The right port with a wrong token gives the token message, and a padded
     * token succeeds and is stored trimmed.
     */
    @Test fun setupSavesAndTestsTheConnection() {
        launch(configured = false)
        val save = rule.onNodeWithText("保存して接続テスト")
        save.assertIsNotEnabled()
        field("ホスト(例").performTextReplacement("127.0.0.1")
        save.assertIsNotEnabled()
        field("トークン(Mac").performTextReplacement("wrong")
        field("ポート(既定").performTextReplacement(ServerSocket(0).use { it.localPort }.toString())
        save.performScrollTo().performClick()
        waitFor("Macに届きません")

        field("ポート(既定").performTextReplacement(port.toString())
        save.performScrollTo().performClick()
        waitFor("トークンが一致しません")

        field("トークン(Mac").performTextReplacement(" tok ")
        save.performScrollTo().assertIsEnabled().performClick()
        waitFor("執筆")
        assertEquals("http://127.0.0.1:$port", GatewaySettings.baseURL(ctx))
        assertEquals("tok", GatewaySettings.token(ctx))
    }

    /**
     * The registered NSD discovery and resolve listeners are called by hand. In the second half,
     * search 1 would end 6 s after its tap and search 2 is tapped 3 s later. At 7 s the label must
     * still say searching, and only at 9 s, 6 s after the second tap, does it report that nothing
     * was found.
     */
    @Test fun discoveryFillsHostAndPortOrSaysNothingWasFound() {
        launch(configured = false)
        rule.onNodeWithText("同じWi-FiでMacを探す").performScrollTo().performClick()
        var nsd: NsdManager? = null
        scenario.onActivity { nsd = it.getSystemService(NsdManager::class.java) }
        val found = NsdServiceInfo().apply { serviceName = "mac"; serviceType = "_shiori-gw._tcp." }
        shadowOf(nsd).getDiscoveryListeners("_shiori-gw._tcp.")!!.single().onServiceFound(found)
        found.host = InetAddress.getByName("127.0.0.1")
        found.port = port
        shadowOf(nsd).getResolveListeners(found)!!.single().onServiceResolved(found)
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("見つかりました: 127.0.0.1")
        field("ホスト(例").assert(hasText("127.0.0.1"))
        field("ポート(既定").assert(hasText(port.toString()))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        rule.onNodeWithText("同じWi-FiでMacを探す").performScrollTo().performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)) // past the first search's 6 s
        rule.onNodeWithText("同じWi-Fi上のMacを探しています…").assertExists()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("見つかりませんでした")
    }

    /**
     * Covers the unreachable message and retry, and the 再接続 button refetching after a session is
     * opened outside the UI. It also checks that the periodic refetch picks up a new session
     * without a tap, and that the settings sheet opens and closes back to the list.
     */
    @Test fun pickerListsReconnectsAndReopensSettings() {
        gateway.stop()
        launch()
        waitFor("Macに接続できません")
        restartGateway()
        rule.onNodeWithText("再試行").performClick()
        waitFor("執筆")
        rule.onNode(hasText("🔖") and hasText("しおり")).assertExists()
        rule.onNode(hasText("🔧") and hasText("執筆")).assertExists()

        runBlocking { GatewayClient(ctx).open("scratch", topic = "買い物メモ") }
        rule.onNodeWithContentDescription("再接続").performClick()
        waitFor("買い物メモ")
        rule.onNode(hasText("💭") and hasText("買い物メモ")).assertExists()
        runBlocking { GatewayClient(ctx).open("project", topic = "庭づくり") }
        waitFor("庭づくり") // the 12-second refetch, with no tap

        rule.onNodeWithContentDescription("設定").performClick()
        rule.onNodeWithText("Mac接続設定").assertExists()
        rule.onNodeWithContentDescription("閉じる").performClick()
        waitFor("執筆")
    }

    /**
     * The session page must carry the token and port as cookies, and fetching it with those
     * cookies must return a page containing the script bridge call.
     */
    @Test fun runningSessionOpensWithTheGatewayCookies() {
        launch()
        waitForPage(7001)
        val url = "http://127.0.0.1:$port/s/7001/"
        val cookies = CookieManager.getInstance().getCookie(url)
        assertTrue(cookies, "shiori_mobile_token=tok" in cookies && "shiori_mobile_port=7001" in cookies)
        val page = URL(url).openConnection().apply { setRequestProperty("Cookie", cookies) }
            .getInputStream().reader().readText()
        assertTrue(page.contains("messageHandlers.shiori.postMessage"))
    }

    /**
     * Tapping a stopped session's chip starts it: its page loads on 7002, and the gateway then
     * reports the session up.
     */
    @Test fun stoppedSessionStartsFromItsChip() {
        launch()
        waitFor("執筆")
        rule.onNode(hasText("執筆")).performClick()
        waitForPage(7002)
        assertTrue(gatewaySessions().single { it.key == "work_notes" }.up)
    }

    @Test fun startErrorShowsBannerAndRetryThenStartButtonStarts() {
        launch()
        waitFor("執筆")
        // Only the first line of the file is kept, so the restarted gateway lacks work_notes and
        // the start fails, with that key shown in the banner.
        val receptionOnly = File.createTempFile("sessions", ".jsonl")
        receptionOnly.writeText(File("stubs/sessions.jsonl").readLines().first())
        restartGateway(receptionOnly.toPath())
        rule.onNode(hasText("執筆")).performClick()
        waitFor("セッションが見つかりません: work_notes")

        restartGateway()
        rule.onNodeWithText("再試行").performClick()
        waitFor("このセッションはMacで停止中です")
        rule.onNodeWithText("起動する").performClick()
        waitForPage(7002)
    }

    @Test fun directivesFromTheGatewayPageOpenSessionsAndOthersAreIgnored() {
        launch()
        var web = waitForPage(7001)
        // Reports pageUrl as the page just started, then posts through the bridge the app
        // registered as shioriAndroid, as the page's script would.
        fun post(pageUrl: String, message: String) {
            shadowOf(web).webViewClient.onPageStarted(web, pageUrl, null)
            (shadowOf(web).getJavascriptInterface("shioriAndroid") as ShioriBridge).postMessage(message)
        }
        // A fork posted from the reception page must open fork_1 on 7003, with reception as its
        // parent.
        post("http://127.0.0.1:$port/s/7001/", """{"action":"fork_session","sid":"reception","title":"受付の分岐"}""")
        web = waitForPage(7003)
        rule.onNode(hasText("⑂") and hasText("受付の分岐")).assertExists()
        assertEquals("reception", gatewaySessions().single { it.key == "fork_1" }.parentKey)

        // An open posted from the fork's page records that fork as parent, along with the topic as
        // label and the dir.
        post("http://127.0.0.1:$port/s/7003/", """{"action":"open_session","kind":"project","topic":"庭づくり","dir":"~/garden"}""")
        web = waitForPage(7004)
        val opened = gatewaySessions().single { it.key == "project_2" }
        assertEquals(listOf("庭づくり", "~/garden", "fork_1"), listOf(opened.label, opened.dir, opened.parentKey))

        // Posted while the page is a non-gateway URL. After 3 s of Compose time and 500 ms of real
        // time, the total must still be 4, meaning this post opened nothing.
        post("http://example.com/", """{"action":"open_session","kind":"scratch"}""")
        rule.mainClock.advanceTimeBy(3000)
        Thread.sleep(500)
        assertEquals(4, gatewaySessions().size)
    }
}

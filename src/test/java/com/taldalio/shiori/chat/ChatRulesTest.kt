/*
 * Tests chat rules that need no screen: session icons and labels, how ShioriBridge turns posted
 * JSON into ChatDirective values, how GatewaySettings trims and defaults its fields, and how
 * GatewayClient reads gateway replies. The reply tests point the settings at a JDK HttpServer on a
 * loopback port that answers every path with one fixed status and body. A fresh GatewayClient is
 * built for each reply.
 */
package com.taldalio.shiori.chat

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private var server: HttpServer? = null

    // GatewayClient's state writes schedule Compose work on the main looper; it runs here, before the looper is reset.
    @After fun down() { server?.stop(0); shadowOf(Looper.getMainLooper()).idle() }

    /** A gateway that answers every request with [code] and [body], for replies the stand-in never gives. */
    private fun gatewayReplying(code: Int, body: String?) {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default; the
        // bound port is read back below when saving settings.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val bytes = body?.toByteArray() ?: ByteArray(0)
                // In the JDK server a length of -1 means no body, while 0 would mean a chunked
                // body of any length, so an empty reply is sent without a body.
                ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
                ex.close()
            }
            start()
        }
        GatewaySettings.save(ctx, "127.0.0.1", server!!.address.port, "tok")
    }

    /**
     * Only key and kind vary; every other field is fixed, so the rules below depend on those two
     * alone.
     */
    private fun session(key: String, kind: String) = GatewaySession(key, "名前", kind, 1, null, null, null, null, true)

    /**
     * Special keys decide the icon before kind: daily, weekly and monthly keys and a fork_ prefix
     * each win over the kind. Known kinds are mapped next, and an unknown kind falls back to the
     * speech bubble.
     */
    @Test fun iconsPreferKeysOverKindsAndReceptionIsAlwaysShiori() {
        assertEquals(
            listOf("📆", "📅", "🗓", "⑂", "💭", "🔖", "🔧", "📁", "💬"),
            listOf("daily" to "work", "weekly" to "", "monthly" to "", "fork_3" to "project", "a" to "scratch",
                "b" to "reception", "c" to "work", "d" to "project", "e" to "other").map { session(it.first, it.second).icon },
        )
        assertEquals("しおり", session("r", "reception").displayLabel)
        assertEquals("名前", session("w", "work").displayLabel)
    }

    /**
     * An empty kind becomes scratch and an empty topic or title becomes null. A fork without sid,
     * an unknown action and truncated JSON are all dropped without throwing.
     */
    @Test fun bridgeFillsDefaultsAndDropsWhatItCannotRead() {
        val got = mutableListOf<ChatDirective>()
        val bridge = ShioriBridge { got += it }
        bridge.postMessage("""{"action":"open_session","kind":"","topic":"","label":"L"}""")
        bridge.postMessage("""{"action":"fork_session","sid":"s1","title":""}""")
        bridge.postMessage("""{"action":"fork_session"}""")
        bridge.postMessage("""{"action":"other","sid":"s1"}""")
        bridge.postMessage("""{"action":"fork_session",""")
        assertEquals(
            listOf(ChatDirective.OpenSession("scratch", null, null, null, "L", null), ChatDirective.Fork("s1", null)),
            got,
        )
    }

    @Test fun settingsTrimAndFallBackToTheDefaultPort() {
        assertNull(GatewaySettings.baseURL(ctx))
        GatewaySettings.save(ctx, "  mac.local ", 0, " t ")
        assertEquals("http://mac.local:8799", GatewaySettings.baseURL(ctx))
        assertEquals("t", GatewaySettings.token(ctx))
        GatewaySettings.save(ctx, "mac.local", 9000, "")
        assertEquals("http://mac.local:9000", GatewaySettings.baseURL(ctx))
        assertTrue(!GatewaySettings.isConfigured(ctx))
    }

    /**
     * 401 maps to the token message and other HTTP errors to a generic message that includes the
     * code. A 200 whose session lacks a key gives the same message as an unreachable host.
     */
    @Test fun refreshMapsEachFailureToItsMessage() {
        val unreachable = "Macに接続できません。Macのしおりが起動しているか・Tailscale/Wi-Fiがつながっているか確認してください"
        for ((reply, message) in listOf(
            (401 to "") to "トークンが一致しません。Macの設定画面で確認してください",
            (503 to "") to "接続エラー(HTTP 503)",
            (200 to """{"sessions":[{"label":"no key"}]}""") to unreachable,
        )) {
            gatewayReplying(reply.first, reply.second)
            val client = GatewayClient(ctx).apply { runBlocking { refresh() } }
            assertEquals(GatewayClient.ConnState.Failed(message), client.state)
            server?.stop(0)
        }
        // ServerSocket(0) is opened and closed just to learn a port that nothing listens on.
        GatewaySettings.save(ctx, "127.0.0.1", ServerSocket(0).use { it.localPort }, "tok")
        assertEquals(GatewayClient.ConnState.Failed(unreachable), GatewayClient(ctx).apply { runBlocking { refresh() } }.state)
    }

    @Test fun openReadsTheReplyOrItsAbsence() {
        gatewayReplying(200, """{"ok":true,"key":"k1","port":7010}""")
        assertEquals(GatewayOpenReply(true, "k1", 7010, null), runBlocking { GatewayClient(ctx).open("scratch") })
        server?.stop(0)
        gatewayReplying(400, """{"ok":false,"error":"だめ"}""")
        assertEquals(GatewayOpenReply(false, null, null, "だめ"), runBlocking { GatewayClient(ctx).open("scratch") })
        server?.stop(0)
        gatewayReplying(500, null)
        assertEquals(GatewayOpenReply(false, null, null, null), runBlocking { GatewayClient(ctx).open("scratch") })
    }
}

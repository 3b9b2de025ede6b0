/*
 * Parses each JSON string posted by the WebView script and turns a recognized action into a
 * ChatDirective for the callback. Input that fails to parse, carries an unknown action, or is a
 * fork without a sid produces no directive.
 */
package com.taldalio.shiori.chat

import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * WebView の JS から postMessage() で届く JSON メッセージを受け、
 * action（"fork_session" / "open_session"）に応じた ChatDirective を渡す。
 * 解釈できないメッセージは無視する。
 */
internal class ShioriBridge(private val onDirective: (ChatDirective) -> Unit) {
    @JavascriptInterface
    fun postMessage(message: String) {
        // runCatching absorbs the parse exception, so malformed JSON returns quietly instead of
        // throwing out of the JavaScript call.
        val obj = runCatching { JSONObject(message) }.getOrNull() ?: return
        when (obj.optString("action")) {
            "fork_session" -> {
                val sid = obj.optString("sid", "")
                if (sid.isNotEmpty()) {
                    // A missing or empty title becomes null, so {"sid":"a1"} yields Fork("a1",
                    // null).
                    val title = obj.optString("title").ifEmpty { null }
                    onDirective(ChatDirective.Fork(sid, title))
                }
            }
            "open_session" -> {
                // kind は空なら "scratch"、それ以外の項目は空なら null として渡す
                val kind = obj.optString("kind").ifEmpty { "scratch" }
                val topic = obj.optString("topic").ifEmpty { null }
                val dir = obj.optString("dir").ifEmpty { null }
                val prefix = obj.optString("prefix").ifEmpty { null }
                val label = obj.optString("label").ifEmpty { null }
                val parent = obj.optString("parent").ifEmpty { null }
                onDirective(ChatDirective.OpenSession(kind, topic, dir, prefix, label, parent))
            }
        }
    }
}

/*
 * Talks to the gateway over HTTP with a bearer token. refresh loads /sessions into
 * Compose-observable state and sessions. open posts a launch request and parses its JSON reply.
 * waitUntilUp polls refresh until the session reports up, and test pings before refreshing. Every
 * request is built by openConnection from the configured base URL. Network work runs on
 * Dispatchers.IO, while state and sessions are assigned back in the caller's context.
 */
package com.taldalio.shiori.chat

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Macのゲートウェイ(セッション一覧・起動)に繋ぐクライアント */
class GatewayClient(private val ctx: Context) {

    /** 接続状態 */
    sealed class ConnState {
        data object Unconfigured : ConnState()   // ホスト/トークン未設定
        data object Connecting : ConnState()     // 取得中
        data object Ok : ConnState()             // 接続OK
        data class Failed(val message: String) : ConnState()
    }

    /**
     * The starting value is chosen once, at construction. After that only refresh changes it, and
     * test reads it right after calling refresh.
     */
    var state by mutableStateOf<ConnState>(
        if (GatewaySettings.isConfigured(ctx)) ConnState.Connecting else ConnState.Unconfigured
    ); private set

    /**
     * Holds the last successful list. A failed refresh leaves it unchanged, so a Failed state can
     * be shown next to stale sessions.
     */
    var sessions by mutableStateOf<List<GatewaySession>>(emptyList()); private set

    /**
     * Throws IllegalStateException when no base URL is set. refresh and test catch it, but open
     * lets it reach its caller. The same timeout applies to both connecting and reading.
     */
    private fun openConnection(path: String, method: String = "GET", timeoutMs: Int = 8000): HttpURLConnection {
        val base = GatewaySettings.baseURL(ctx) ?: throw IllegalStateException("未設定")
        return (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            setRequestProperty("Authorization", "Bearer ${GatewaySettings.token(ctx)}")
        }
    }

    /** /sessions を呼んで一覧と接続状態を更新する */
    suspend fun refresh() {
        if (!GatewaySettings.isConfigured(ctx)) { state = ConnState.Unconfigured; return }
        // Connecting is shown only before any list has loaded. Later refreshes keep the previous
        // state until the result arrives.
        if (sessions.isEmpty()) state = ConnState.Connecting
        val result = withContext(Dispatchers.IO) {
            try {
                val conn = openConnection("/sessions")
                // Reading responseCode is what actually sends the request.
                when (conn.responseCode) {
                    200 -> {
                        val body = conn.inputStream.reader(Charsets.UTF_8).readText()
                        val obj = JSONObject(body)
                        val arr = obj.getJSONArray("sessions")
                        // A body that is not valid JSON, or an entry missing "key", throws here.
                        // The catch below then reports it with the same message as a network
                        // failure.
                        val list = (0 until arr.length()).map { i ->
                            val s = arr.getJSONObject(i)
                            // When absent, port defaults to 0 and up defaults to false.
                            GatewaySession(
                                key = s.getString("key"),
                                label = s.optString("label", ""),
                                kind = s.optString("kind", ""),
                                port = s.optInt("port", 0),
                                prefix = s.optStringOrNull("prefix"),
                                dir = s.optStringOrNull("dir"),
                                parentKey = s.optStringOrNull("parentKey"),
                                lastActive = s.optStringOrNull("lastActive"),
                                up = s.optBoolean("up", false)
                            )
                        }
                        // Failures pair their state with a null list, so the assignment after
                        // withContext keeps the existing sessions.
                        ConnState.Ok to list
                    }
                    401 -> ConnState.Failed("トークンが一致しません。Macの設定画面で確認してください") to null
                    else -> ConnState.Failed("接続エラー(HTTP ${conn.responseCode})") to null
                }
            } catch (e: Exception) {
                // 接続できない=Macのしおりが起動していない/Macがオフライン/Tailscale未接続が典型
                ConnState.Failed("Macに接続できません。Macのしおりが起動しているか・Tailscale/Wi-Fiがつながっているか確認してください") to null
            }
        }
        // Runs after withContext returns, so the Compose state is written on the caller's
        // dispatcher rather than on IO.
        state = result.first
        result.second?.let { sessions = it }
    }

    /** /open を呼んで起動要求(≤25秒ブロック)。成否とキー・ポートをもらう */
    suspend fun open(
        kind: String,
        topic: String? = null,
        dir: String? = null,
        prefix: String? = null,
        label: String? = null,
        parent: String? = null,
        sid: String? = null,
        key: String? = null,
        originKey: String? = null
    ): GatewayOpenReply = withContext(Dispatchers.IO) {
        // Only non-null arguments are put, so unused fields are left out of the body instead of
        // being sent as null.
        val json = JSONObject().apply {
            put("kind", kind)
            topic?.let { put("topic", it) }
            dir?.let { put("dir", it) }
            prefix?.let { put("prefix", it) }
            label?.let { put("label", it) }
            parent?.let { put("parent", it) }
            sid?.let { put("sid", it) }
            key?.let { put("key", it) }
            originKey?.let { put("originKey", it) }
        }
        // Unlike refresh, this path catches nothing: connection or I/O errors propagate out of
        // open.
        val conn = openConnection("/open", method = "POST", timeoutMs = 25000).apply {
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // errorStream can be null. In that case the body becomes "{}", and the reply is ok=false
        // with all other fields null.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val body = stream?.reader(Charsets.UTF_8)?.readText() ?: "{}"
        val obj = JSONObject(body)
        GatewayOpenReply(
            ok = obj.optBoolean("ok", false),
            key = obj.optStringOrNull("key"),
            port = if (obj.has("port")) obj.optInt("port") else null,
            error = obj.optStringOrNull("error")
        )
    }

    /** 起動完了まで(/sessionsをポーリングして up=true を待つ)。タイムアウトでfalse。 */
    suspend fun waitUntilUp(key: String, timeoutMs: Long = 45000): Boolean {
        // The deadline is checked only between polls. Each poll is a full refresh plus a 1500 ms
        // delay, so the last attempt can run past timeoutMs.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            refresh()
            // A failing refresh leaves sessions as they were, so the loop keeps polling until the
            // deadline.
            if (sessions.firstOrNull { it.key == key }?.up == true) return true
            delay(1500)
        }
        return false
    }

    /** 接続確認(ping→/sessions)。→(OK?, メッセージ) */
    suspend fun test(): Pair<Boolean, String> {
        if (!GatewaySettings.isConfigured(ctx)) return false to "ホストとトークンを入力してください"
        val pingOk = withContext(Dispatchers.IO) {
            try {
                // Any exception, including an unconfigured base URL, counts as unreachable.
                openConnection("/ping").responseCode == 200
            } catch (e: Exception) { false }
        }
        if (!pingOk) return false to "Macに届きません。ホスト名/IPとネットワークを確認してください(ポート" + GatewaySettings.port(ctx) + ")"
        refresh()
        // refresh has just overwritten state, so the outcome of /sessions is read from it here.
        return when (val s = state) {
            is ConnState.Ok -> true to "接続OK(セッション${sessions.size}件)"
            is ConnState.Failed -> false to s.message
            else -> false to "接続できませんでした"
        }
    }
}

/**
 * An explicit JSON null is treated like a missing key and gives null.
 */
fun JSONObject.optStringOrNull(name: String): String? =
    if (has(name) && !isNull(name)) getString(name) else null

/*
 * Uploads a list of image files over HTTP to a host on port 8765 with one POST per file, then
 * posts a completion notice to /done. The host is held in Compose state and saved to shared
 * preferences, and busy and status are Compose state for the UI to observe. sendAll must run in a
 * coroutine; it does the network work on the IO dispatcher and switches to Main for progress
 * updates.
 */
package com.taldalio.shiori.eyes

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * LAN 上の Mac で待ち受ける serve へ画像を WiFi で転送する。
 * 各ファイルを `/upload` に POST し、最後に `/done` を通知する。
 */
class WifiSender(private val ctx: Context) {

    companion object {
        const val DEFAULT_PORT = 8765
        private const val PREFS = "scanner"
    }

    /** 前回入力した Mac の LAN IP(一度入れたら端末に保存される) */
    var manualHost by mutableStateOf(
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("macHost", "192.168.0.111") ?: "192.168.0.111"
    )
    var busy by mutableStateOf(false)
        private set
    var status by mutableStateOf("")

    fun saveHost(h: String) {
        // Blank or whitespace-only input keeps the previous host, but that host is still written
        // back to preferences.
        val t = h.trim(); if (t.isNotEmpty()) manualHost = t
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("macHost", manualHost).apply()
    }

    suspend fun sendAll(files: List<File>) {
        if (files.isEmpty()) { status = "送る画像がありません"; return }
        busy = true
        // Saves the host about to be used, even if it was assigned directly rather than through
        // saveHost.
        saveHost(manualHost)
        val base = "http://$manualHost:$DEFAULT_PORT"
        status = "送信中… 0/${files.size}"
        try {
            withContext(Dispatchers.IO) {
                // Files go out one at a time, so a non-200 reply on any file stops the loop; later
                // files are not sent and /done is not posted.
                files.forEachIndexed { i, f ->
                    val c = (URL("$base/upload").openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"; connectTimeout = 8000; readTimeout = 30000
                        doOutput = true
                        setRequestProperty("X-Filename", f.name)
                    }
                    c.outputStream.use { out ->
                        FileInputStream(f).use { it.copyTo(out) }
                    }
                    val code = c.responseCode; c.disconnect()
                    if (code != 200) throw RuntimeException("HTTP $code")
                    // With 3 files, the status reads 送信中… 2/3 after the second upload succeeds.
                    withContext(Dispatchers.Main) { status = "送信中… ${i + 1}/${files.size}" }
                }
                // 完了通知の失敗は送信結果に影響させない
                runCatching {
                    val d = (URL("$base/done").openConnection() as HttpURLConnection)
                        .apply { requestMethod = "POST"; connectTimeout = 5000 }
                    d.responseCode; d.disconnect()
                }
            }
            status = "送信完了! Mac 側で処理中です(book.md / book.pdf)"
        } catch (e: Exception) {
            // A connect timeout (8 s), a read timeout (30 s) or a non-200 reply all end up here.
            status = "送信に失敗しました。Mac の serve とネットワークを確認してください"
        }
        busy = false
    }
}

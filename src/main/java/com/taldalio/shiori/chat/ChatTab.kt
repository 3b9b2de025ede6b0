/*
 * Renders the chat tab: a setup guide when the gateway is not configured or settings are open, and
 * otherwise a header, a scrolling row of session chips and a body picked from the current state.
 * Selection, launch progress, the error banner and the settings flag live in remembered state
 * here. The remembered client is polled every 12 seconds, and its sessions and state are read on
 * each composition. startSession and handleDirective run in the composable's coroutine scope and
 * report back only through setter lambdas, so each result becomes a recomposition.
 */
package com.taldalio.shiori.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SignalWifiStatusbarConnectedNoInternet4
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldalio.shiori.ui.ShioriColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 「しおり」チャットタブ。
 *
 * - 未設定時・設定表示中は [ConnectionGuideScreen] を出す。
 * - セッションピッカーでセッションを選び、起動中なら [ChatWebView] を表示、
 *   停止中なら起動を促す。
 * - チャット中のディレクティブから新しいセッションを開き、そのセッションへ切り替える。
 */
@Composable
fun ChatTab(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Remembered so the same client, with its session list and connection state, survives
    // recomposition.
    val client = remember { GatewayClient(ctx) }
    val scope = rememberCoroutineScope()

    // Read only at first composition; afterwards it changes only through onSaved of the guide
    // screen.
    var configured by remember { mutableStateOf(GatewaySettings.isConfigured(ctx)) }
    var selectedKey by remember { mutableStateOf<String?>(null) }
    var showSettings by remember { mutableStateOf(false) }
    // Holds one key at a time. Each launch sets it and clears it to null when its coroutine ends.
    var launchingKey by remember { mutableStateOf<String?>(null) } // 起動中のセッションkey
    var banner by remember { mutableStateOf<String?>(null) }       // 起動/接続エラー通知

    // 設定済みなら一覧を取得し、以後 12 秒毎に再取得する。
    LaunchedEffect(configured) {
        // The effect is keyed on configured, so setting it true in onSaved starts this loop, and a
        // key change cancels the running loop.
        if (!configured) return@LaunchedEffect
        client.refresh()
        while (true) {
            // Runs until the effect is cancelled; cancellation takes effect at this delay.
            delay(12_000)
            client.refresh()
        }
    }

    // 解決された選択セッション：明示選択がない(一覧から消えた)なら一覧の先頭。
    val currentKey = selectedKey?.takeIf { k -> client.sessions.any { it.key == k } } ?: client.sessions.firstOrNull()?.key
    val currentSession = client.sessions.firstOrNull { it.key == currentKey }

    Column(modifier.fillMaxSize().background(Color.Black)) {
        // Settings replace the whole tab content, header included.
        if (!configured || showSettings) {
            // onSaved re-reads the configuration, closes settings and refreshes. If the check
            // passes now, the polling effect also restarts.
            ConnectionGuideScreen(
                client = client,
                showClose = showSettings,
                onClose = { showSettings = false },
                onSaved = {
                    configured = GatewaySettings.isConfigured(ctx)
                    showSettings = false
                    scope.launch { client.refresh() }
                },
            )
        } else {
            // 見出し行：ブランド + 接続ドット + 更新/設定。
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("しおり", color = ShioriColors.Accent, fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif)
                ConnectionDot(state = client.state)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = { scope.launch { client.refresh() } }) {
                    Icon(Icons.Filled.Refresh, "再接続")
                }
                IconButton(onClick = { showSettings = true }) {
                    Icon(Icons.Filled.Settings, "設定")
                }
            }

            // セッションピッカー（横スクロール）。
            val chipRowState = rememberScrollState()
            Row(
                Modifier.fillMaxWidth().horizontalScroll(chipRowState).padding(horizontal = 12.dp).padding(bottom = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (s in client.sessions) {
                    // A tap always selects the chip. A stopped session is also started, unless
                    // that same key is already launching.
                    SessionChip(s = s, isSelected = s.key == currentKey, onClick = {
                        selectedKey = s.key
                        if (!s.up && launchingKey != s.key) startSession(scope, { launchingKey = it }, client, { banner = it }, s)
                    })
                }
            }

            HorizontalDivider(color = Color.White.copy(alpha = 0.15f))

            // 本体
            when {
                // Branch order matters: a banner hides everything, even a running WebView, until
                // dismissed. Dismissing it clears the banner and refreshes.
                banner != null -> NoticeView(banner!!) { banner = null; scope.launch { client.refresh() } }
                // A failure is shown on its own only with an empty list. Sessions kept from an
                // earlier fetch stay usable while the connection is failing.
                client.state is GatewayClient.ConnState.Failed && client.sessions.isEmpty() ->
                    NoticeView((client.state as GatewayClient.ConnState.Failed).message) { scope.launch { client.refresh() } }

                // A non-null session means the list is non-empty, so the spinner and empty notice
                // below appear only when there are no sessions.
                currentSession != null -> if (currentSession.up) {
                    // The displayed session is passed as the origin for any new session a
                    // directive opens.
                    ChatWebView(
                        session = currentSession,
                        modifier = Modifier.fillMaxSize(),
                        onDirective = { d -> handleDirective(scope, client, { banner = it }, { selectedKey = it }, { launchingKey = it }, d, currentSession) },
                    )
                } else {
                    // Shows the launching text only when this session's key is the one being
                    // launched.
                    LaunchingView(launching = launchingKey == currentSession.key) {
                        startSession(scope, { launchingKey = it }, client, { banner = it }, currentSession)
                    }
                }

                // Reached only when there are no sessions, no banner and no failure.
                client.state is GatewayClient.ConnState.Connecting -> {
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(color = ShioriColors.Accent)
                        Spacer(Modifier.size(12.dp))
                        Text("Macに接続しています…", color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
                    }
                }

                else -> NoticeView("セッションがありません。Macのしおりでチャットを開いてください") {
                    scope.launch { client.refresh() }
                }
            }
        }
    }
}

// MARK: - 状態ドット
@Composable
private fun ConnectionDot(state: GatewayClient.ConnState) {
    // Green for Ok, red for Failed and gray for Unconfigured. While connecting, a small spinner
    // replaces the dot.
    when (state) {
        is GatewayClient.ConnState.Ok ->
            Box(Modifier.size(8.dp).background(Color(0xFF4CAF50), CircleShape))
        is GatewayClient.ConnState.Connecting ->
            CircularProgressIndicator(Modifier.size(12.dp), color = ShioriColors.Accent, strokeWidth = 2.dp)
        is GatewayClient.ConnState.Failed ->
            Box(Modifier.size(8.dp).background(Color(0xFFE53935), CircleShape))
        GatewayClient.ConnState.Unconfigured ->
            Box(Modifier.size(8.dp).background(Color.Gray, CircleShape))
    }
}

// MARK: - セッションピッカーのチップ
@Composable
private fun SessionChip(s: GatewaySession, isSelected: Boolean, onClick: () -> Unit) {
    // RoundedCornerShape(50) is 50 percent rounding, which gives a pill. Padding comes after
    // clickable, so the whole pill is the touch target.
    Row(
        Modifier.background(
            if (isSelected) ShioriColors.Accent.copy(alpha = 0.28f) else Color.White.copy(alpha = 0.08f),
            RoundedCornerShape(50),
        ).border(
            1.dp, if (isSelected) ShioriColors.Accent.copy(alpha = 0.7f) else Color.Transparent, RoundedCornerShape(50)
        ).clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text(text = s.icon, fontSize = 13.sp)
        Text(
            text = s.displayLabel,
            color = Color.White, fontSize = 13.sp,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // A small gray dot marks a stopped session.
        if (!s.up) {
            Box(Modifier.size(5.dp).background(Color.Gray.copy(alpha = 0.8f), CircleShape))
        }
    }
}

// MARK: - 起動/通知
@Composable
private fun LaunchingView(launching: Boolean, onStart: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = ShioriColors.Accent)
        Spacer(Modifier.size(14.dp))
        Text(
            if (launching) "セッションを起動しています…(初回は30秒ほどかかります)" else "このセッションはMacで停止中です",
            color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp, textAlign = TextAlign.Center,
        )
        // The start button is hidden while launching, so the same session cannot be started twice
        // from here.
        if (!launching) {
            Spacer(Modifier.size(14.dp))
            Button(onClick = onStart, colors = ButtonDefaults.buttonColors(containerColor = ShioriColors.Accent)) {
                Icon(Icons.Default.PlayArrow, null, Modifier.size(16.dp))
                Spacer(Modifier.size(6.dp))
                Text("起動する")
            }
        }
    }
}

@Composable
private fun NoticeView(msg: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.SignalWifiStatusbarConnectedNoInternet4, null,
            Modifier.size(40.dp), tint = Color.White.copy(alpha = 0.5f))
        Spacer(Modifier.size(14.dp))
        Text(msg, color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.size(14.dp))
        OutlinedButton(onClick = onRetry) {
            Icon(Icons.Default.Refresh, null, Modifier.size(16.dp))
            Spacer(Modifier.size(6.dp))
            Text("再試行")
        }
    }
}

// MARK: - 起動ロジック
private fun startSession(
    scope: CoroutineScope,
    setLaunchingKey: (String?) -> Unit,
    client: GatewayClient,
    setBanner: (String?) -> Unit,
    s: GatewaySession,
) {
    // Set before the coroutine starts, so the next composition already shows the launching text.
    setLaunchingKey(s.key)
    scope.launch {
        try {
            // When the request succeeds, the coroutine waits until the gateway reports the session
            // up. When it fails, the reply's error or a default message goes to the banner.
            val out = client.open("start", key = s.key)
            if (out.ok) client.waitUntilUp(s.key)
            else setBanner(out.error ?: "セッションを起動できませんでした")
        } catch (_: Exception) {
            // Any thrown exception becomes one generic reachability message.
            setBanner("Macに届きませんでした。接続を確認してください")
        }
        // Runs after success and after a caught failure alike.
        setLaunchingKey(null)
    }
}

/**
 * チャットのディレクティブでセッションを生成し、起動を待ってそのセッションへ切り替える。
 */
private fun handleDirective(
    scope: CoroutineScope,
    client: GatewayClient,
    setBanner: (String?) -> Unit,
    setSelectedKey: (String?) -> Unit,
    setLaunchingKey: (String?) -> Unit,
    d: ChatDirective,
    origin: GatewaySession,
) {
    // Opens the requested session, makes it the selected one, and keeps it in the launching state
    // until it is up.
    scope.launch {
        try {
            // OpenSession forwards its own fields. Fork opens kind "fork" with the title as label
            // and the sid. Both record the origin key.
            val reply = when (d) {
                is ChatDirective.OpenSession -> client.open(
                    kind = d.kind, topic = d.topic, dir = d.dir, prefix = d.prefix,
                    label = d.label, parent = d.parent, originKey = origin.key,
                )
                is ChatDirective.Fork -> client.open(
                    kind = "fork", label = d.title, sid = d.sid, originKey = origin.key,
                )
            }
            // A reply without a key is treated as a failure even when ok is true, since nothing
            // could be selected.
            if (!reply.ok || reply.key == null) {
                setBanner(reply.error ?: "新しいセッションを開けませんでした")
                return@launch
            }
            // Refreshing before selection matters: without the new key in the list, currentKey
            // would fall back to the first session.
            client.refresh() // 新セッションがピッカーに出るように再取得
            setSelectedKey(reply.key)
            setLaunchingKey(reply.key)
            // The finally block clears the launching key even if waiting throws. The exception
            // then reaches the outer catch and shows the banner.
            try { client.waitUntilUp(reply.key) } // 起動を待って WebView を自動で出す
            finally { setLaunchingKey(null) }
        } catch (_: Exception) {
            setBanner("新しいセッションを開けませんでした(Mac接続を確認してください)")
        }
    }
}

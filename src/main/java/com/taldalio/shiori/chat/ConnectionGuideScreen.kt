/*
 * Shows the gateway connection screen, where the user enters host, port and token, can fill host
 * and port by network discovery, and then saves and tests the connection. The field values start
 * from GatewaySettings and live in remembered Compose state, and every text field writes straight
 * back into that state. The save button always writes the settings before it launches client.test
 * in a coroutine, so the stored values are in place before the test runs. A successful test calls
 * onSaved, and every result, success or failure, is shown as a status row.
 */
package com.taldalio.shiori.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldalio.shiori.ui.ShioriBrandHeader
import com.taldalio.shiori.ui.ShioriColors
import kotlinx.coroutines.launch

// Mac Gateway への接続設定 + 接続確認
@Composable
fun ConnectionGuideScreen(client: GatewayClient, showClose: Boolean = false, onClose: () -> Unit = {}, onSaved: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one browser instance across recompositions, so its searching flag and
    // statusText are read from the same object each time.
    val nsd = remember { GatewayNsdBrowser(ctx) }
    // The stored settings are read only on first composition; after that, recompositions keep what
    // the user typed rather than reloading saved values.
    var host by remember { mutableStateOf(GatewaySettings.host(ctx)) }
    var portText by remember { mutableStateOf(GatewaySettings.port(ctx).toString()) }
    var token by remember { mutableStateOf(GatewaySettings.token(ctx)) }
    var testing by remember { mutableStateOf(false) }
    // Null means no result is shown; otherwise first is the success flag and second is the message
    // to display.
    var testResult by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    // Vertical scrolling keeps the lower fields and buttons reachable when the content is taller
    // than the screen.
    Column(modifier = Modifier.fillMaxSize().background(Color.Black).verticalScroll(rememberScrollState())) {
        // The title row with the close button appears only when showClose is true; otherwise the
        // screen relies on onSaved to leave.
        if (showClose) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Mac接続設定", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 8.dp))
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "閉じる", tint = Color.White) }
            }
        }

        ShioriBrandHeader()

        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            SectionTitle("つなぎ方")
            GuideStep(num = "1", text = "Macの「しおり」アプリを起動しておく")
            GuideStep(num = "2", text = "Macの しおり全体設定 →「iPhone接続(β)」を開く")
            GuideStep(num = "3", text = "表示されたホスト/トークンを下に入力する")
            Text(
                "外出先から使う場合は、MacとAndroidの両方にTailscale(無料)を入れて同じテールネットに参加してください。同じWi-Fiの中なら下の自動発見が使えます。Macがスリープしている間は使えません(β)。",
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 12.sp,
            )

            SectionTitle("接続先")
            ShioriTextField(value = host, onChange = { host = it }, label = "ホスト(例: 100.112.83.3 / macbook-air.ts.netの名前)", secure = false)
            // Non-digits are dropped as they are typed, so "87a99" becomes "8799". An empty or
            // too-large value still fails toIntOrNull at save time and falls back to DEFAULT_PORT.
            ShioriTextField(value = portText, onChange = { portText = it.filter(Char::isDigit) }, label = "ポート(既定 8799)", secure = false)
            ShioriTextField(value = token, onChange = { token = it }, label = "トークン(Macの設定画面からコピー)", secure = true)

            // 同じWi-Fi内でMacを自動発見
            OutlinedButton(
                onClick = { nsd.discover { found -> if (found != null) { host = found.first; portText = found.second.toString() } } },
                enabled = !nsd.searching, modifier = Modifier.fillMaxWidth(),
            ) {
                // The button is disabled while nsd.searching is true. A non-null discovery pair
                // overwrites host with its first element and the port text with its second; a null
                // result leaves both fields unchanged.
                Icon(Icons.Filled.Wifi, contentDescription = null, tint = ShioriColors.Accent)
                Spacer(Modifier.size(8.dp)); Text("同じWi-FiでMacを探す", color = ShioriColors.Accent)
                if (nsd.searching) { Spacer(Modifier.size(8.dp)); CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = ShioriColors.Accent) }
            }
            // The discovery status line is hidden whenever statusText is empty.
            if (nsd.statusText.isNotEmpty()) Text(nsd.statusText, color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)

            // Enabled only when host and token are non-empty and no test is running, so two tests
            // cannot overlap. The save runs synchronously, and testResult is cleared first so an
            // old message is not shown during the new test.
            Button(
                onClick = {
                    GatewaySettings.save(ctx, host, portText.toIntOrNull() ?: GatewaySettings.DEFAULT_PORT, token)
                    testing = true; testResult = null
                    scope.launch {
                        // testing is reset only after the result arrives. onSaved fires only when
                        // the flag is true, so a failed test keeps the user on this screen with
                        // the message. The coroutine belongs to rememberCoroutineScope and is
                        // cancelled if this screen leaves composition.
                        testResult = client.test(); testing = false
                        if (testResult?.first == true) onSaved()
                    }
                },
                enabled = host.isNotEmpty() && token.isNotEmpty() && !testing,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = ShioriColors.Accent),
            ) {
                Icon(Icons.Filled.Bolt, contentDescription = null, tint = Color.Black)
                Spacer(Modifier.size(8.dp))
                Text("保存して接続テスト", color = Color.Black)
                // The spinner inside the button mirrors the testing flag.
                if (testing) { Spacer(Modifier.size(8.dp)); CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = Color.Black) }
            }

            // The pair is destructured so that ok selects both the icon and the shared success or
            // failure colour for the icon and the message.
            testResult?.let { (ok, msg) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(if (ok) Icons.Filled.CheckCircle else Icons.Filled.Error, contentDescription = null, tint = if (ok) Color(0xFF4CAF50) else Color(0xFFE53935), modifier = Modifier.size(16.dp))
                    Spacer(Modifier.size(6.dp)); Text(msg, color = if (ok) Color(0xFF4CAF50) else Color(0xFFE53935), fontSize = 12.sp)
                }
            }

            Text("トークンはこのスマホの中にだけ保存されます。", color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp)
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Dimmed semibold label used to head each form section.
    Text(text, color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun GuideStep(num: String, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The step number is drawn in the accent colour with a trailing period, for example "1.",
        // followed by the instruction text.
        Text("$num.", color = ShioriColors.Accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.size(8.dp))
        Text(text, color = Color.White, fontSize = 14.sp)
    }
}

/**
 * secure switches between password masking and plain display. Fields are single-line and
 * full-width, and share the accent colours for cursor, focused border and focused label.
 */
@Composable
private fun ShioriTextField(value: String, onChange: (String) -> Unit, label: String, secure: Boolean = false) {
    OutlinedTextField(
        value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(), label = { Text(label, fontSize = 12.sp) },
        visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White, unfocusedTextColor = Color.White, cursorColor = ShioriColors.Accent,
            focusedBorderColor = ShioriColors.Accent, unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
            focusedLabelColor = ShioriColors.Accent, unfocusedLabelColor = Color.White.copy(alpha = 0.5f),
        ),
    )
}

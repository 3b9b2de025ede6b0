/*
 * Shows a Health Connect screen that checks whether the SDK is available, asks for the permissions
 * in HealthManager.PERMISSIONS, and on request has HealthManager collect and write one day of data
 * at a time. The remembered granted set decides whether the permission button appears and whether
 * sync is enabled. It is filled once on first display and replaced by each launcher result. The
 * sync coroutine and the permission callback write status, lastSummary and jsonPreview, which the
 * lower part of the column shows only when they are non-empty.
 */
package com.taldalio.shiori.health

import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Laptop
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Button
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import com.taldalio.shiori.ui.ShioriBrandHeader
import com.taldalio.shiori.ui.ShioriColors
import kotlinx.coroutines.launch
import java.time.LocalDate

/**
 * Health Connect から健康データを読み取り、flat-contract JSON として書き出す画面。
 */
@Composable
fun HealthScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered without keys, so one HealthManager serves the screen for as long as it stays in
    // composition.
    val manager = remember { HealthManager(ctx) }
    // Read once and remembered, so a change in provider state, such as installing an update, shows
    // only when the screen is composed again.
    val sdkStatus = remember { HealthManager.sdkStatus(ctx) }

    // Starts empty, which keeps the sync button disabled until the first-display check or a
    // permission result fills it.
    var granted by remember { mutableStateOf<Set<String>>(emptySet()) }
    var status by remember { mutableStateOf("") }
    // Set to true synchronously in the click handler, before the coroutine starts, so the disabled
    // state blocks a second tap during a running sync.
    var syncing by remember { mutableStateOf(false) }
    var lastSummary by remember { mutableStateOf("") }
    var jsonPreview by remember { mutableStateOf("") }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = PermissionController.createRequestPermissionResultContract(),
    ) { result ->
        granted = result
        // The whole result replaces granted. A partial grant still enables sync, because the sync
        // button needs only a non-empty set.
        status = if (result.containsAll(HealthManager.PERMISSIONS))
            "ヘルスケアアクセスを確認しました"
        else
            "一部の権限が未許可です(許可した指標だけ収集します)"
    }

    // 許可済み確認(初回表示時)
    LaunchedEffect(Unit) {
        // Permissions are queried only when the SDK is available. Otherwise granted stays empty
        // and no sync can start.
        if (sdkStatus == HealthConnectClient.SDK_AVAILABLE) {
            granted = manager.grantedPermissions()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .verticalScroll(rememberScrollState()),
    ) {
        ShioriBrandHeader()
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // タイトル
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Favorite, null, tint = ShioriColors.Accent, modifier = Modifier.size(20.dp))
                Spacer(Modifier.size(8.dp))
                Text("健康データをしおりへ", color = Color.White, fontSize = 16.sp)
            }
            Text(
                text = "歩数・睡眠・体重などをHealth Connectから読み取り、" +
                    "Macのしおりと同じ形式(flat-contract JSON)にします。",
                color = Color.White.copy(alpha = 0.60f),
                fontSize = 13.sp,
            )

            // Only SDK_AVAILABLE shows controls. The update-required code gets its own message,
            // and every other status falls through to the "not usable" text.
            when (sdkStatus) {
                HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ->
                    Text("Health Connectアプリの更新が必要です(Playストアで更新してください)。", color = Color(0xFFE53935), fontSize = 13.sp)
                HealthConnectClient.SDK_AVAILABLE -> {
                    // The permission button stays visible while any permission in the list is
                    // missing, even after a partial grant.
                    val hasAllPerm = granted.containsAll(HealthManager.PERMISSIONS)
                    if (!hasAllPerm) {
                        Button(
                            onClick = { permissionLauncher.launch(HealthManager.PERMISSIONS) },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = ShioriColors.Accent),
                        ) { Text("ヘルスケアアクセスを許可", color = Color.Black) }
                    }
                    Button(
                        enabled = !syncing && granted.isNotEmpty(),
                        onClick = {
                            syncing = true
                            status = "収集中…"
                            scope.launch {
                                // 当日を含む直近3日ぶんを collectAndWrite で書き出す
                                var ok = 0
                                // These start empty, so if today's collection fails, the later
                                // assignment clears the summary and the preview rather than
                                // keeping older values.
                                var firstJson = ""
                                var firstSummary = ""
                                // i runs 0, 1, 2, which gives today, yesterday and the day before.
                                for (i in 0 until 3) {
                                    val date = LocalDate.now().minusDays(i.toLong())
                                    // Each day is wrapped in its own runCatching, so a failure
                                    // becomes null for that day only and the loop goes on to the
                                    // remaining dates.
                                    val result = runCatching { manager.collectAndWrite(date) }.getOrNull()
                                    if (result != null) {
                                        // ok counts the successful days. For example, if today
                                        // fails and the two earlier days succeed, ok is 2, so the
                                        // status reports two days while the summary and the
                                        // preview are blanked.
                                        ok++
                                        if (i == 0) {
                                            // Only today's result is unpacked. The returned pair
                                            // is a written file and a summary string, and the
                                            // file's full text becomes the preview.
                                            val (file, summary) = result
                                            firstJson = file.readText()
                                            firstSummary = summary
                                        }
                                    }
                                }
                                // Cleared after all three attempts have finished, which re-enables
                                // the button and hides the spinner.
                                syncing = false
                                if (ok > 0) {
                                    status = "flat-contract JSONを${ok}日分書き出しました(バックエンド転送はβ後)"
                                    lastSummary = firstSummary
                                    jsonPreview = firstJson
                                } else {
                                    // On total failure only status changes, so an earlier summary
                                    // and preview stay on screen.
                                    status = "有効なデータがありませんでした(Health Connectにデータが入っているか確認してください)"
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = ShioriColors.Accent),
                    ) {
                        Icon(Icons.Filled.Sync, null, tint = Color.Black, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.size(6.dp))
                        Text("今すぐ同期(当日+3日バックフィル)", color = Color.Black, fontSize = 13.sp)
                        // The small spinner sits inside the button itself and is tied to the same
                        // syncing flag that disables it.
                        if (syncing) { Spacer(Modifier.size(8.dp)); CircularProgressIndicator(modifier = Modifier.size(14.dp), color = Color.Black, strokeWidth = 2.dp) }
                    }
                }
                else ->
                    Text("この端末ではHealth Connectが使えません。", color = Color(0xFFE53935), fontSize = 13.sp)
            }

            // status is empty until the permission callback or a sync sets it, so the line stays
            // hidden before then.
            if (status.isNotEmpty()) {
                Text(status, color = Color.White.copy(alpha = 0.70f), fontSize = 13.sp)
            }
            if (lastSummary.isNotEmpty()) {
                Text("今日: $lastSummary", color = ShioriColors.Accent, fontSize = 13.sp)
            }

            // 書き出した flat-contract JSON を表示
            if (jsonPreview.isNotEmpty()) {
                // The preview shows the raw text of today's written file in monospace, without
                // truncation, inside the scrolling column.
                Text(
                    jsonPreview,
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(8.dp))
                        .padding(10.dp),
                )
            }

            Row(verticalAlignment = Alignment.Top) {
                Icon(Icons.Filled.Laptop, null, tint = ShioriColors.Accent, modifier = Modifier.size(18.dp))
                Spacer(Modifier.size(8.dp))
                Text(
                    "Macへの転送はバックエンド経由で準備中です(β)。iPhone版はiCloud経由で毎日自動で届きます。",
                    color = Color.White.copy(alpha = 0.40f),
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/*
 * Lets the user photograph book pages one by one with the system camera, then send the stored
 * frames over Wi-Fi to a receiver on the host typed in the field. Each shot goes through
 * TakePicture into a new file in CaptureStore.dir. The frame count shown is cached in Compose
 * state and re-read from CaptureStore.files after every camera result and after clearing.
 * WifiSender holds the host text, the busy flag and the status line that the screen reads, and
 * sendAll runs in the composition's coroutine scope.
 */
package com.taldalio.shiori.eyes

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.RemoveRedEye
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.taldalio.shiori.ui.ShioriBrandHeader
import com.taldalio.shiori.ui.ShioriColors
import java.io.File
import kotlinx.coroutines.launch

/**
 * 本のスキャン: カメラで撮ったページを captures/ に貯め、Mac の serve へ WiFi で送る画面。
 */
@Composable
fun ScannerScreen() {
    val ctx = LocalContext.current
    // This scope ends when the screen leaves composition, which cancels any send still in
    // progress.
    val scope = rememberCoroutineScope()
    // Remembered so the host text, busy flag and status persist across recompositions; a new
    // sender is built each time the screen re-enters composition.
    val sender = remember { WifiSender(ctx) }
    // Read from disk once here and not kept in step with the folder by itself, so every path that
    // adds or removes frames must reassign it.
    var frames by remember { mutableIntStateOf(CaptureStore.files(ctx).size) }
    // The file handed to the camera for the pending shot, or null when none is pending; the result
    // callback needs it to delete an unsaved file.
    var shooting by remember { mutableStateOf<File?>(null) }

    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        // A cancelled shot may leave an empty file, which must not be sent as a page.
        if (!saved) shooting?.delete()
        shooting = null
        // Recounted from disk whether or not the shot was saved, so a kept frame adds one and a
        // deleted empty file adds none.
        frames = CaptureStore.files(ctx).size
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
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.RemoveRedEye, null, tint = ShioriColors.Accent, modifier = Modifier.size(20.dp))
                Spacer(Modifier.size(8.dp))
                Text("本のスキャン", color = Color.White, fontSize = 16.sp)
            }
            Text(
                "ページを1枚ずつ撮影し、MacのしおりへWi-Fiで送ります(Mac側で book.md / book.pdf にまとめます)。",
                color = Color.White.copy(alpha = 0.60f),
                fontSize = 13.sp,
            )

            Button(
                onClick = {
                    // Millisecond names keep name order equal to capture order.
                    val file = File(CaptureStore.dir(ctx), "scan_${System.currentTimeMillis()}.jpg")
                    shooting = file
                    camera.launch(FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file))
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = ShioriColors.Accent),
            ) {
                Icon(Icons.Filled.CameraAlt, null, tint = Color.Black, modifier = Modifier.size(16.dp))
                Spacer(Modifier.size(6.dp))
                Text("撮影", color = Color.Black)
            }
            Text("撮影済み: ${frames}枚", color = Color.White, fontSize = 14.sp)

            // Typing edits sender.manualHost directly; this screen stores the host through
            // saveHost only when the keyboard's Done action fires.
            OutlinedTextField(
                value = sender.manualHost,
                onValueChange = { sender.manualHost = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("MacのIP(serve, ポート${WifiSender.DEFAULT_PORT})", fontSize = 12.sp) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { sender.saveHost(sender.manualHost) }),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White, unfocusedTextColor = Color.White, cursorColor = ShioriColors.Accent,
                    focusedBorderColor = ShioriColors.Accent, unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
                    focusedLabelColor = ShioriColors.Accent, unfocusedLabelColor = Color.White.copy(alpha = 0.5f),
                ),
            )

            Button(
                onClick = { scope.launch { sender.sendAll(CaptureStore.files(ctx)) } },
                enabled = !sender.busy,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = ShioriColors.Accent),
            ) {
                Icon(Icons.Filled.Wifi, null, tint = Color.Black, modifier = Modifier.size(16.dp))
                Spacer(Modifier.size(6.dp))
                Text("Macへ送る", color = Color.Black)
                if (sender.busy) { Spacer(Modifier.size(8.dp)); CircularProgressIndicator(modifier = Modifier.size(14.dp), color = Color.Black, strokeWidth = 2.dp) }
            }
            // An empty status hides this line, so nothing shows before the first send.
            if (sender.status.isNotEmpty()) {
                Text(sender.status, color = Color.White.copy(alpha = 0.70f), fontSize = 13.sp)
            }

            OutlinedButton(
                onClick = { CaptureStore.clear(ctx); frames = CaptureStore.files(ctx).size },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Filled.Delete, null, tint = Color.White, modifier = Modifier.size(16.dp))
                Spacer(Modifier.size(6.dp))
                Text("撮影した画像を消す", color = Color.White)
            }
        }
    }
}

/*
 * Shows the invite page. It has a banner with how many users the current user has invited, a QR
 * code image fetched as bytes from UserRepository, and the invite code taken from SessionManager's
 * user id with a copy button. Two independent LaunchedEffects start when the screen enters
 * composition and fill remembered state. The count request and the QR request run concurrently,
 * and neither waits for the other. The QR area picks what to show from three pieces of state: the
 * decoded bitmap, a loading flag and an error message.
 */
package com.renrorix.chatapp.ui.screens

import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 邀请朋友：邀请人数、邀请二维码（服务端生成）和邀请码 */
@Composable
fun InviteScreen(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Null means the count has not arrived yet or its request failed; the banner then shows "-".
    val inviteCount = remember { mutableStateOf<Int?>(null) }
    val qrBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
    // Starts true so the spinner shows at once; only the QR effect clears it, after either success
    // or failure.
    val qrLoading = remember { mutableStateOf(true) }
    val qrError = remember { mutableStateOf("") }
    // Falls back to an empty string when there is no user id, so the label shows an empty code and
    // the copy button copies an empty string.
    val inviteCode = SessionManager.getUserId() ?: ""

    // Keyed on Unit, so it runs once per entry into composition, not on recomposition; a failure
    // only shows a toast and leaves the count null.
    LaunchedEffect(Unit) {
        when (val r = UserRepository.getInviteStats()) {
            is Result.Success -> inviteCount.value = r.data.invite_count
            is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
        }
    }
    LaunchedEffect(Unit) {
        when (val r = UserRepository.getInviteQRCodeBytes(512)) {
            is Result.Success -> {
                // Decoding runs on Dispatchers.Default, off the main thread.
                // BitmapFactory.decodeByteArray returns null when the bytes are not a decodable
                // image, and the next line turns that into an error message.
                val bmp = withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(r.data, 0, r.data.size) }
                if (bmp != null) qrBitmap.value = bmp.asImageBitmap() else qrError.value = "二维码加载失败"
            }
            is Result.Error -> qrError.value = r.message
        }
        // Cleared after either outcome, so the QR box stops showing the spinner and falls through
        // to the image or the error text.
        qrLoading.value = false
    }

    SettingsPage("邀请朋友", onNavigateBack) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF07C160))
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text("邀请好友注册，获取会员", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text("好友扫码或填写你的邀请码注册，即可获得会员奖励", color = Color.White, fontSize = 13.sp)
                    Spacer(Modifier.height(16.dp))
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text("已邀请", color = Color.White, fontSize = 14.sp)
                        Text(
                            inviteCount.value?.toString() ?: "-",
                            color = Color.White,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 6.dp)
                        )
                        Text("人", color = Color.White, fontSize = 14.sp)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text("我的邀请二维码", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(12.dp))
                    Box(modifier = Modifier.size(220.dp), contentAlignment = Alignment.Center) {
                        val bmp = qrBitmap.value
                        // Order matters: a bitmap wins even while the loading flag is still set,
                        // the spinner shows while loading, and only after that the error text.
                        when {
                            bmp != null -> Image(bitmap = bmp, contentDescription = "邀请二维码", modifier = Modifier.size(220.dp))
                            qrLoading.value -> CircularProgressIndicator(color = Color(0xFF07C160))
                            else -> Text(qrError.value, color = Color(0xFF999999), fontSize = 13.sp)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("邀请码：$inviteCode", fontSize = 15.sp)
                        // Copies the same inviteCode shown in the label, then confirms with a
                        // short toast.
                        TextButton(onClick = {
                            clipboard.setText(AnnotatedString(inviteCode))
                            Toast.makeText(context, "邀请码已复制", Toast.LENGTH_SHORT).show()
                        }) { Text("复制", color = Color(0xFF07C160)) }
                    }
                }
            }
        }
    }
}

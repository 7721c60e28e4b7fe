/*
 * Measures the app's disk usage by category and clears the cache directory on request.
 * computeStorageStats runs on Dispatchers.IO when the screen first composes; until it returns,
 * stats is null, which shows a spinner and disables the button. Clearing goes through a confirm
 * dialog. clearCache and then a fresh computeStorageStats run on IO in that order, so the toast
 * can report the cache size before minus after.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.imageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale

/** 存储空间：统计本应用占用的空间，清除缓存（聊天记录不受影响） */
@Composable
fun StorageScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val stats = remember { mutableStateOf<StorageStats?>(null) }
    // clearing keeps the button disabled and relabelled while a clear runs, so a second clear
    // cannot start.
    val clearing = remember { mutableStateOf(false) }
    val showConfirm = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        stats.value = withContext(Dispatchers.IO) { computeStorageStats(context) }
    }

    SettingsPage("存储空间", onBackClick) {
        val s = stats.value
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("已用空间", color = Color(0xFF999999), fontSize = 13.sp)
                if (s == null) {
                    CircularProgressIndicator(modifier = Modifier.padding(top = 8.dp).size(24.dp), color = Color(0xFF07C160))
                } else {
                    // The rows can add up to more than this total, because image files and cached
                    // video or voice files are also inside the cache row.
                    Text(formatSize(s.totalSize), fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    StorageRow("聊天记录", s.messageSize)
                    StorageRow("图片", s.imageSize)
                    StorageRow("视频", s.videoSize)
                    StorageRow("语音", s.voiceSize)
                    StorageRow("表情", s.stickerSize)
                    StorageRow("缓存", s.cacheSize)
                }
            }
        }
        Button(
            onClick = { showConfirm.value = true },
            enabled = s != null && !clearing.value,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(48.dp),
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
        ) {
            Text(if (clearing.value) "清理中..." else "清除缓存", color = Color.White, fontSize = 16.sp)
        }
        Text(
            "清除缓存不会删除聊天记录",
            color = Color(0xFF999999),
            fontSize = 12.sp,
            modifier = Modifier.padding(16.dp)
        )
    }

    // The dialog quotes the cache size from the last stats, or 0B when there are none.
    if (showConfirm.value) {
        AlertDialog(
            onDismissRequest = { showConfirm.value = false },
            title = { Text("清除缓存") },
            text = { Text("将清除 ${formatSize(stats.value?.cacheSize ?: 0)} 缓存（图片缓存、临时文件），确定清除吗？") },
            confirmButton = {
                TextButton(onClick = {
                    showConfirm.value = false
                    clearing.value = true
                    scope.launch {
                        // The size is taken before clearing because stats is replaced by the
                        // recomputed value below.
                        val before = stats.value?.cacheSize ?: 0
                        withContext(Dispatchers.IO) { clearCache(context) }
                        stats.value = withContext(Dispatchers.IO) { computeStorageStats(context) }
                        clearing.value = false
                        // Freed is clamped at zero in case new cache files appeared meanwhile; for
                        // example, 5,242,880 before and 1,048,576 after gives 4,194,304, shown as
                        // 4.0MB.
                        val freed = (before - (stats.value?.cacheSize ?: 0)).coerceAtLeast(0)
                        Toast.makeText(context, "已清除 ${formatSize(freed)}", Toast.LENGTH_SHORT).show()
                    }
                }) { Text("清除") }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm.value = false }) { Text("取消") }
            }
        )
    }
}

@Composable
private fun StorageRow(label: String, size: Long) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(formatSize(size), color = Color(0xFF666666), fontSize = 14.sp)
    }
}

/**
 * Sums file sizes recursively; a null or missing path counts 0, and so does a directory whose
 * listFiles returns null.
 */
private fun dirSize(f: File?): Long = when {
    f == null || !f.exists() -> 0
    f.isFile -> f.length()
    else -> f.listFiles()?.sumOf { dirSize(it) } ?: 0
}

/** 临时文件按名字归类（media_/voice_/video_thumb_ 见 ChatInputBar、VoiceRecorder），其余都算缓存 */
private fun computeStorageStats(context: Context): StorageStats {
    // Only top-level files in cacheDir are classified; anything in subdirectories counts toward
    // cacheSize alone.
    val cacheFiles = context.cacheDir.listFiles()?.toList() ?: emptyList()
    // A file counts when its name has one of the prefixes and, case-insensitively, one of the
    // extensions. media_1.JPG counts as an image, but MEDIA_1.jpg does not, since the prefix check
    // is case-sensitive.
    fun cached(prefixes: List<String>, exts: List<String>) = cacheFiles
        .filter { f -> f.isFile && prefixes.any { f.name.startsWith(it) } && exts.any { f.name.lowercase().endsWith(it) } }
        .sumOf { it.length() }
    // The name passed in only serves to reach its parent folder, the app's database directory,
    // which is measured whole.
    val messageSize = dirSize(context.getDatabasePath("x").parentFile)
    val imageSize = cached(listOf("media_", "video_thumb_"), listOf(".jpg", ".jpeg", ".png", ".gif", ".webp"))
    // A media_ file is sorted by extension, and the extension lists do not overlap, so one file
    // lands in at most one of the image, video or voice totals.
    val videoSize = dirSize(File(context.filesDir, "videos")) + cached(listOf("media_"), listOf(".mp4", ".3gp", ".mov", ".webm"))
    val voiceSize = dirSize(File(context.filesDir, "voices")) + cached(listOf("voice_", "media_"), listOf(".m4a", ".amr", ".aac", ".mp3", ".wav"))
    val stickerSize = dirSize(File(context.filesDir, "stickers"))
    val cacheSize = dirSize(context.cacheDir)
    // The total adds the videos and voices directories but not the cached parts again, as those
    // already sit inside cacheSize; for the same reason images have no term of their own.
    return StorageStats(
        totalSize = messageSize + dirSize(File(context.filesDir, "videos")) + dirSize(File(context.filesDir, "voices")) + stickerSize + cacheSize,
        messageSize = messageSize,
        imageSize = imageSize,
        videoSize = videoSize,
        voiceSize = voiceSize,
        stickerSize = stickerSize,
        cacheSize = cacheSize
    )
}

/** 清空 cacheDir（含 Coil 的磁盘缓存）和内存图片缓存 */
private fun clearCache(context: Context) {
    // Coil cache errors are swallowed so the deletion of cacheDir below still runs.
    try {
        context.imageLoader.memoryCache?.clear()
        context.imageLoader.diskCache?.clear()
    } catch (_: Exception) {}
    // Each child is deleted, but cacheDir itself is kept.
    context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
}

/**
 * Uses binary units, with Locale.US for a dot decimal point: 1023 gives 1023B, 1536 gives 1.5KB,
 * and sizes of 1 GiB or more keep two decimals.
 */
private fun formatSize(bytes: Long): String = when {
    bytes < 1024 -> "${bytes}B"
    bytes < 1024 * 1024 -> String.format(Locale.US, "%.1fKB", bytes / 1024.0)
    bytes < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1fMB", bytes / 1024.0 / 1024.0)
    else -> String.format(Locale.US, "%.2fGB", bytes / 1024.0 / 1024.0 / 1024.0)
}

/*
 * Composes the post editor: a text field, a three-column grid of up to nine picked images with an
 * add cell, and a top bar whose publish button hands the screen's state to publishPost. The screen
 * itself only holds state. publishPost gets content and selectedImages together with publishing,
 * errorMsg and auditDialogMsg, which drive the progress button, the inline error and the result
 * dialog. When auditDialogMsg becomes non-empty the dialog shows it, and closing the dialog either
 * way calls onPublished.
 */
package com.renrorix.chatapp.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/** 一条帖子最多可带的图片数 */
private const val MAX_POST_IMAGES = 9

/**
 * 发布帖子：正文 + 最多 9 张图片。图片先逐张压缩上传，再创建帖子（见 publishPost）。
 * 成功后弹出服务端返回的提示，确认后回调 onPublished（由调用方刷新社区列表并返回）。
 */
@Composable
fun PublishPostScreen(
    onBack: () -> Unit,
    onPublished: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val content = remember { mutableStateOf("") }
    val selectedImages = remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Passed to publishPost and PublishButtonContent. While it is true, the cancel button, the add
    // cell and the remove badges are disabled and publish clicks are ignored.
    val publishing = remember { mutableStateOf(false) }
    // Shown in red under the images whenever it is non-empty.
    val errorMsg = remember { mutableStateOf("") }
    // A non-empty value opens the result dialog, and clearing it closes the dialog.
    val auditDialogMsg = remember { mutableStateOf("") }

    // New picks are appended, duplicates are dropped keeping the first occurrence, and the list is
    // cut to nine. Example: with 7 chosen, picking 4 where one is already present gives 11, then
    // 10 after distinct, then 9 after take, so the last new image is lost.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        selectedImages.value = (selectedImages.value + uris).distinct().take(MAX_POST_IMAGES)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        // 顶部栏：取消 / 标题 / 发布
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Disabled while publishing, so the screen can't be left from this button mid-publish.
            TextButton(onClick = onBack, enabled = !publishing.value) {
                Text("取消", color = Color(0xFF333333), fontSize = 15.sp)
            }
            Text(
                "发布帖子",
                modifier = Modifier.weight(1f),
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                color = Color(0xFF111111)
            )
            Button(
                onClick = {
                    if (!publishing.value) {
                        // The publishing check is made at click time. The coroutine runs on the
                        // screen's remembered scope, which is cancelled when the screen leaves
                        // composition; the same scope is also passed to publishPost.
                        scope.launch {
                            publishPost(context, publishing, errorMsg, selectedImages, scope, content, auditDialogMsg)
                        }
                    }
                },
                shape = RoundedCornerShape(6.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
            ) {
                PublishButtonContent(publishing)
            }
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            // heightIn gives a minimum of 140dp and lets the field grow with its text. The
            // transparent indicator colours remove the underline.
            TextField(
                value = content.value,
                onValueChange = { content.value = it },
                placeholder = { Text("分享新鲜事...", color = Color(0xFFBBBBBB)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 140.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent
                )
            )
            Spacer(Modifier.height(12.dp))

            // 已选图片 + 添加按钮，每行三格
            val cells: List<Uri?> = selectedImages.value + if (selectedImages.value.size < MAX_POST_IMAGES) listOf(null) else emptyList()
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A null add cell is appended only while fewer than nine images are chosen, so it
                // disappears at nine. Example: 4 images give 5 cells, chunked into rows of 3 and
                // 2.
                cells.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                        row.forEach { uri ->
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .aspectRatio(1f)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(Color(0xFFF2F2F2))
                            ) {
                                // Null marks the add cell, which opens the multi-image picker.
                                if (uri == null) {
                                    Icon(
                                        imageVector = Icons.Filled.Add,
                                        contentDescription = "添加图片",
                                        tint = Color(0xFF999999),
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .clickable(enabled = !publishing.value) { imagePicker.launch("image/*") }
                                            .padding(24.dp)
                                    )
                                } else {
                                    // Crop fills the square cell without distorting the image.
                                    AsyncImage(
                                        model = uri,
                                        contentDescription = "已选图片",
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier.fillMaxSize()
                                    )
                                    // The close badge sits in the top-end corner, and its click is
                                    // disabled while publishing so the list can't change during a
                                    // publish.
                                    Surface(
                                        modifier = Modifier
                                            .align(Alignment.TopEnd)
                                            .padding(4.dp)
                                            .size(20.dp)
                                            .clickable(enabled = !publishing.value) {
                                                // Removes by value. The list has no duplicates, so
                                                // exactly this image goes.
                                                selectedImages.value = selectedImages.value - uri
                                            },
                                        shape = CircleShape,
                                        color = Color(0x99000000)
                                    ) {
                                        Icon(Icons.Filled.Close, contentDescription = "移除图片", tint = Color.White, modifier = Modifier.padding(3.dp))
                                    }
                                }
                            }
                        }
                        // Pads short rows with weighted spacers so each cell stays one third of
                        // the width. A row of 2 cells gets one spacer, and with no images the lone
                        // add cell gets two.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }

            if (errorMsg.value.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(errorMsg.value, color = Color(0xFFE53935), fontSize = 13.sp)
            }
        }
    }

    // 发布结果提示（如“发布成功，待审核通过后展示”）
    if (auditDialogMsg.value.isNotEmpty()) {
        // Dismissing and confirming both clear the message before calling onPublished. Clearing it
        // hides the dialog, so it does not reappear if the screen stays composed.
        AlertDialog(
            onDismissRequest = {
                auditDialogMsg.value = ""
                onPublished()
            },
            title = { Text("提示") },
            text = { Text(auditDialogMsg.value) },
            confirmButton = {
                TextButton(onClick = {
                    auditDialogMsg.value = ""
                    onPublished()
                }) {
                    Text("确定", color = Color(0xFF07C160))
                }
            }
        )
    }
}

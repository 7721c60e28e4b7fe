/*
 * Builds the chat input bar in Compose: a text field or hold-to-talk button, an emoji panel, a
 * media panel for images, videos and burn-after-reading images, a quoted-message preview and a
 * full-screen recording overlay. Text, image, video and burn sends follow one path: a membership
 * gate, then the caller's send lambda, then handleSendResult to react to an error, then
 * onRefreshMessages. Text goes through checkMemberPermission, which lets the action through if the
 * config fetch fails; the pickers go through checkMemberPermissionForMedia, which blocks in that
 * case. Picked media is first copied into the app cache by uriToFile on the IO dispatcher, so each
 * send lambda receives a local file path. UI state lives in remembered MutableState holders, and
 * several are passed as holders so helpers can raise the member dialog or update permission and
 * recording flags.
 */
package com.renrorix.chatapp.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.renrorix.chatapp.R
import com.renrorix.chatapp.data.QuoteMessage
import com.renrorix.chatapp.data.currentUser
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.util.InputPanelManager
import com.renrorix.chatapp.util.VoiceRecorder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/**
 * Only a Result.Error is acted on; a success falls through with no effect. The branches are tested
 * in order, so a message containing both the refusal text and the membership word only calls
 * onBlocked. A message matching neither is shown as a short toast and onOther runs afterwards.
 * ChatInputBar passes onRefreshMessages as onBlocked, so a refused send refreshes the list here
 * and again in the caller.
 */
internal fun handleSendResult(onBlocked: () -> Unit, context: Context, state: MutableState<Boolean>, result: Result<*>, onOther: () -> Unit = {}) {
    if (result is Result.Error) {
        val msg = result.message
        if (msg.contains("被对方拒收")) onBlocked()
        else if (msg.contains("会员")) state.value = true
        else { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show(); onOther() }
    }
}

/** 录音权限检查，结果同时写入 state */
internal fun checkAudioPermission(context: Context, state: MutableState<Boolean>): Boolean {
    // The result is also stored in the shared state, so a composable reading that state updates
    // even when the caller ignores the returned Boolean.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    state.value = granted
    return granted
}

/**
 * Fails open: a config error allows the action. Sets state to true (shows the dialog) only when
 * denying.
 */
internal suspend fun checkMemberPermission(isGroup: Boolean, peerIsMember: Boolean, state: MutableState<Boolean>): Boolean {
    // 检查官网是否开启了会员限制
    val configResult = UserRepository.getWebsiteConfig()
    // A failed config fetch returns true before the profile is refreshed, so in that case
    // currentUser is not updated by this call.
    if (configResult is Result.Error) {
        return true // 获取失败则放行
    }
    val config = if (configResult is Result.Success) configResult.data else null
    // The profile is only fetched when the config came back with memberOnlyChat set, or when
    // config is null.
    if (config != null && !config.memberOnlyChat) {
        return true // 官网未开启限制，放行
    }
    // 刷新用户信息
    val profileResult = UserRepository.getProfile()
    // A failed profile fetch keeps whatever user is already cached, and the check below runs
    // against that older value.
    if (profileResult is Result.Success) {
        currentUser.value = profileResult.data
    }
    val user = currentUser.value
    // The user is allowed if they are a member, hold the invite reward, or are in a one-to-one
    // chat with a member. Example: in a group, a non-member user with peerIsMember true is denied,
    // because the peer clause needs isGroup to be false.
    val allowed = user.isMember || user.inviteRewardMember || (!isGroup && peerIsMember)
    // The dialog flag is only ever set to true here; hiding it is left to the dialog's dismiss
    // handler.
    if (!allowed) state.value = true
    return allowed
}

/** config 获取失败时默认拦截 */
private suspend fun checkMemberPermissionForMedia(isGroup: Boolean, peerIsMember: Boolean, state: MutableState<Boolean>): Boolean {
    // Unlike checkMemberPermission, the profile is refreshed before the config is read, so it is
    // fetched even when the restriction turns out to be off.
    val profileResult = UserRepository.getProfile()
    if (profileResult is Result.Success) { currentUser.value = profileResult.data }
    val configResult = UserRepository.getWebsiteConfig()
    // Result is matched on only Success and Error, so a failed config fetch counts as the
    // restriction being on and the membership rule below decides.
    val memberOnly = when (configResult) {
        is Result.Success -> configResult.data.memberOnlyChat
        is Result.Error -> true // 获取失败也拦截
    }
    if (!memberOnly) return true
    val user = currentUser.value
    val allowed = user.isMember || user.inviteRewardMember || (!isGroup && peerIsMember)
    if (!allowed) state.value = true
    return allowed
}

/** 通过媒体权限检查后打开图片选择 */
internal suspend fun launchImagePicker(imagePicker: ManagedActivityResultLauncher<String, Uri?>, isGroup: Boolean, peerIsMember: Boolean, showMemberDialog: MutableState<Boolean>) {
    // When the check fails, the picker is not opened and the member dialog flag has already been
    // set by the check.
    if (checkMemberPermissionForMedia(isGroup, peerIsMember, showMemberDialog)) imagePicker.launch("image/*")
}

/** 通过媒体权限检查后打开阅后即焚图片选择 */
internal suspend fun launchBurnImagePicker(imagePicker: ManagedActivityResultLauncher<String, Uri?>, isGroup: Boolean, peerIsMember: Boolean, showMemberDialog: MutableState<Boolean>) =
    launchImagePicker(imagePicker, isGroup, peerIsMember, showMemberDialog)

/** 通过媒体权限检查后打开视频选择 */
internal suspend fun launchVideoPicker(videoPicker: ManagedActivityResultLauncher<String, Uri?>, isGroup: Boolean, peerIsMember: Boolean, showMemberDialog: MutableState<Boolean>) {
    // A video picked here comes back through the same GetContent contract as images, only with a
    // video MIME filter.
    if (checkMemberPermissionForMedia(isGroup, peerIsMember, showMemberDialog)) videoPicker.launch("video/*")
}

/**
 * Starts from the URI's last path segment, or "file" when there is none, and replaces it with the
 * provider's display name when the query returns a row. getColumnIndexOrThrow can throw if the
 * column is missing, so callers must catch.
 */
private fun getFileName(context: Context, uri: Uri): String {
    var name = uri.lastPathSegment ?: "file"
    context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))
        }
    }
    return name
}

private fun getMimeType(context: Context, uri: Uri): String? {
    // Any exception from the resolver is turned into null, which uriToFile treats as an unknown
    // type and falls back to the file name.
    return try { context.contentResolver.getType(uri) } catch (_: Exception) { null }
}

/**
 * The MIME type is lowercased before matching, so "IMAGE/JPEG" still maps to ".jpg". An unlisted
 * or null type returns null.
 */
private fun mimeTypeToExt(mime: String?): String? = when (mime?.lowercase()) {
        "image/jpeg" -> ".jpg"
        "image/png" -> ".png"
        "image/gif" -> ".gif"
        "image/webp" -> ".webp"
        "video/mp4" -> ".mp4"
        "video/mpeg4" -> ".mp4"
        "video/3gpp" -> ".3gp"
        "video/3gp" -> ".3gp"
        "video/x-flv" -> ".flv"
        "video/quicktime" -> ".mov"
        "video/x-msvideo" -> ".avi"
        "video/x-matroska" -> ".mkv"
        "video/webm" -> ".webm"
        "video/x-m4v" -> ".m4v"
        "audio/mpeg" -> ".mp3"
        "audio/mp3" -> ".mp3"
        "audio/amr" -> ".amr"
        "audio/aac" -> ".aac"
        "audio/wav" -> ".wav"
        "audio/mp4" -> ".m4a"
        "audio/m4a" -> ".m4a"
        else -> null
    }

/**
 * Copies the content behind a URI into a new cache file and returns it, or null when no stream can
 * be opened or any step throws. The extension comes from the MIME type first and from the display
 * name second.
 */
internal fun uriToFile(context: Context, uri: Uri, defaultExt: String = ".jpg"): File? {
    return try {
        // MIME type 获取不到扩展名时，回退到文件名扩展名
        val ext = mimeTypeToExt(getMimeType(context, uri)) ?: run {
            val name = getFileName(context, uri)
            // Takes everything from the last dot, lowercased: "clip.MOV" gives ".mov". A name
            // without a dot gets defaultExt, which stays ".jpg" for video calls too since they
            // pass no other default.
            if (name.contains(".")) name.substring(name.lastIndexOf(".")).lowercase() else defaultExt
        }
        // Opened after the name lookups, so a lookup that throws leaves no stream open.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return null
        // The name is based on the current time in milliseconds, so each call writes a new file
        // rather than reusing an earlier one.
        val file = File(context.cacheDir, "media_${System.currentTimeMillis()}$ext")
        // Both streams are closed by use even if copyTo throws; the exception then lands in the
        // catch below and null is returned.
        inputStream.use { input ->
            file.outputStream().use { output -> input.copyTo(output) }
        }
        file
    } catch (e: Exception) {
        null
    }
}

/**
 * A 56dp white rounded tile with a 32dp icon and a grey label below; the whole column, tile and
 * label, is one click target.
 */
@Composable
fun MediaOptionItem(label: String, iconRes: Int, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .padding(horizontal = 24.dp)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Surface(
            modifier = Modifier.size(56.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color.White
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Image(
                    painter = painterResource(id = iconRes),
                    contentDescription = label,
                    modifier = Modifier.size(32.dp)
                )
            }
        }
        Text(
            text = label,
            fontSize = 12.sp,
            color = Color(0xFF666666),
            modifier = Modifier.padding(top = 6.dp)
        )
    }
}

/**
 * The recent list is stored as one comma-joined string under a single key in its own private
 * preferences file, capped at eight entries.
 */
private const val MAX_RECENT_EMOJIS = 8
private const val RECENT_EMOJI_PREFS = "recent_emojis"
private const val RECENT_EMOJI_KEY = "emojis"

/**
 * An empty or missing value yields an empty list instead of split's one-element list containing an
 * empty string. "😀,😂" yields two entries.
 */
fun getRecentEmojis(context: Context): List<String> {
    val prefs = context.getSharedPreferences(RECENT_EMOJI_PREFS, Context.MODE_PRIVATE)
    val value = prefs.getString(RECENT_EMOJI_KEY, "") ?: ""
    return if (value.isEmpty()) emptyList() else value.split(",")
}

/**
 * Moves the emoji to the front, removing any earlier copy, then keeps the first eight and saves
 * them. Example: with [a, b, c], adding b gives [b, a, c]; with eight stored and a new one added,
 * the oldest is dropped.
 */
fun addRecentEmoji(context: Context, emoji: String): List<String> {
    val current = getRecentEmojis(context).toMutableList()
    current.remove(emoji) // 移到最前
    current.add(0, emoji)
    val trimmed = current.take(MAX_RECENT_EMOJIS)
    // apply writes asynchronously, so the returned list is the value to show; a read made right
    // after is served from the preferences' in-memory copy.
    context.getSharedPreferences(RECENT_EMOJI_PREFS, Context.MODE_PRIVATE)
        .edit().putString(RECENT_EMOJI_KEY, trimmed.joinToString(",")).apply()
    return trimmed
}

/**
 * Saves one frame of the video as a JPEG in the cache and returns that file, or null when the
 * duration is missing or zero, no frame is found, or anything throws.
 */
private fun extractVideoThumbnail(context: Context, videoUri: Uri): File? {
    val mmr = MediaMetadataRetriever()
    try {
        mmr.setDataSource(context, videoUri)
        val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        val durationMs = durationStr?.toLongOrNull() ?: 0L
        if (durationMs <= 0) return null

        // 取视频 8% 位置的帧作为封面
        val seekTimeUs = durationMs * 8 / 100 * 1000
        // OPTION_CLOSEST_SYNC picks the nearest sync frame, so the frame used can lie somewhat
        // before or after the 8% point.
        val bitmap = mmr.getFrameAtTime(seekTimeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null

        val file = File(context.cacheDir, "video_thumb_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
        }
        // The bitmap is recycled only after compress has written the file; on an exception it is
        // left to the garbage collector.
        bitmap.recycle()
        return file
    } catch (_: Exception) {
        return null
    } finally {
        // release runs on every path, early returns included, and its own exceptions are swallowed
        // so they cannot replace the returned value.
        try { mmr.release() } catch (_: Exception) {}
    }
}

/**
 * Hosts all input state for one chat. Every send lambda receives chatId, and the text send also
 * receives the quoted message id or an empty string.
 */
@Composable
fun ChatInputBar(
    chatId: String,
    quoteMessage: QuoteMessage?,
    onQuoteMessageChange: (QuoteMessage?) -> Unit,
    onRefreshMessages: () -> Unit,
    sendTextMessage: suspend (chatId: String, content: String, quoteId: String) -> Result<*>,
    sendImageMessage: suspend (chatId: String, path: String) -> Result<*>,
    sendVideoMessage: suspend (chatId: String, videoPath: String, coverUrl: String) -> Result<*>,
    sendVoiceMessage: suspend (chatId: String, url: String, duration: Int) -> Result<*>,
    sendBurnMessage: suspend (chatId: String, path: String) -> Result<*>,
    listState: LazyListState,
    initialText: String = "",
    externalText: String = "",
    onTextChanged: (String) -> Unit = {},
    onFocus: () -> Unit = {},
    isGroup: Boolean = false,
    peerIsMember: Boolean = false,
    onMemberDialogDismiss: () -> Unit = {},
    burnMessageEnabled: Boolean = true
) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    val videoUploadManager = remember { VideoUploadManager.getInstance() }
    val imageUploadManager = remember { ImageUploadManager.getInstance() }

    // The text is held as a TextFieldValue, not a String, so cursor position survives
    // recomposition. The holder itself is passed to BackspaceIcon so it can edit the text.
    val textFieldValueState = remember { mutableStateOf(TextFieldValue(initialText)) }
    var textFieldValue by textFieldValueState
    // When true, the hold-to-talk button replaces the text field. The emoji and add buttons set it
    // back to false.
    var isVoiceMode by remember { mutableStateOf(false) }
    // Starts false and is filled in by the permission check, the permission launcher callback, and
    // the voice gesture handler that receives this holder.
    val hasAudioPermissionState = remember { mutableStateOf(false) }
    var hasAudioPermission by hasAudioPermissionState
    // Set to true by the membership checks and by handleSendResult, and read at the end of the
    // composable to show the member dialog.
    val showMemberDialogState = remember { mutableStateOf(false) }
    var showMemberDialog by showMemberDialogState
    // True while a tapped text is on its way, so a quick second tap does not send it again.
    var isSendingText by remember { mutableStateOf(false) }

    // 外部替换输入框内容
    LaunchedEffect(externalText) {
        // Only a non-empty, different value replaces the field, so an empty externalText never
        // clears it. TextFieldValue(text) puts the cursor at the start, unlike insertEmoji, which
        // places it at the end.
        if (externalText.isNotEmpty() && textFieldValue.text != externalText) {
            textFieldValue = TextFieldValue(externalText)
        }
    }
    // Only one of the two panels is meant to be open at a time: every handler that opens one
    // closes the other.
    var showMediaPicker by remember { mutableStateOf(false) }
    var showEmojiPicker by remember { mutableStateOf(false) }
    // Held as states so the voice gesture handler can update them.
    val isRecordingState = remember { mutableStateOf(false) }
    // While true, the full-screen overlay below is composed in place of nothing, on top of the
    // bar.
    var isRecording by isRecordingState
    val showCancelState = remember { mutableStateOf(false) }
    var showCancel by showCancelState
    // Counted in whole seconds; the overlay turns the counter red from 55.
    val recordingDurationState = remember { mutableStateOf(0) }
    var recordingDuration by recordingDurationState
    // One recorder instance is kept for the composable's lifetime and shared by the overlay's
    // cancel actions and the gesture handler.
    val recorder = remember { VoiceRecorder(context) }

    // 监听全局关闭信号，关闭 picker
    LaunchedEffect(Unit) {
        // Collecting in a LaunchedEffect keyed on Unit keeps listening for as long as the bar is
        // composed; each signal closes both panels but leaves voice mode and the keyboard as they
        // are.
        InputPanelManager.dismissSignal.collect {
            showMediaPicker = false
            showEmojiPicker = false
        }
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    val textFieldFocusRequester = remember { FocusRequester() }

    // Built once per composition of the bar and shown in an eight-column grid.
    val emojis = remember {
        listOf(
            "😄", "😃", "😀", "😆", "😅", "😂", "🙏", "😊", "😍", "😘",
            "😗", "😚", "😋", "🤔", "😌", "😛", "😏", "🤣", "😜", "😝",
            "😒", "😞", "😟", "😣", "😢", "😭", "😫", "😩", "😪", "😨",
            "😰", "😯", "😤", "😥", "😦", "😧", "😔", "😕", "😎", "😁",
            "😑", "😐", "😖", "😡", "😠", "😳", "😱", "😲", "👍", "👎",
            "👌", "💏", "👋", "🤟", "👊", "💪", "🙌", "🙍", "🙎", "🙋",
            "👥", "👤", "👦", "👣", "👶", "👵", "👷", "👫", "👪", "👩",
            "👨", "👧", "👱", "👰", "👲", "🤶", "👳", "👯", "👮", "👭",
            "💋", "💌", "💍", "💊", "💉", "💈", "💇", "💆", "💅", "💄",
            "💃", "💂", "💁", "💀", "💻", "💼", "💒", "💑", "💐", "💏",
            "🌹", "🌸", "🌷", "🌶", "🌵", "🌴", "🌳", "🌲", "🌱", "🌰",
            "🌯", "🌮", "🐶", "🐱", "🐕", "🐩", "🐯", "🐰", "🐵", "🐴",
            "🐮", "🐭", "🐬", "🐫", "🐪", "🐨", "🐧", "🐦", "🔥", "💻",
            "💼", "💽", "💾", "💿", "📀", "📁", "📂", "📃", "📄", "📅",
            "📆", "📇", "📈", "📉", "📞", "📝", "📜", "📛", "📚", "📙",
            "📘", "📗", "📖", "📕", "📔", "📓", "📒", "📑", "📐", "📏",
            "🎯", "🎮", "🎭", "🎬", "🎫", "🎪", "🎩", "🎨", "🎧", "🎦",
            "🎥", "🎤", "🎣", "🎢", "🎡", "🎠", "🎟", "🎞", "🎝", "🎜",
            "🎛", "🎚", "🎙", "🎘", "🎗", "🎖", "🎕", "🎔", "🎓", "🎒",
            "🎑", "🎐", "🔒", "🔑", "🔐", "📱", "📰", "📯", "📮", "📫",
            "📪", "📩", "📨", "📧", "📦", "📥", "📤", "📣", "📢", "📡",
            "📠", "📞", "📜", "📛", "📚", "📙", "🎰", "🎯", "🎮", "🎭",
            "🎬", "🎫", "🎪", "🎩", "🎀", "🎁", "🎂", "🎃", "🎄", "🎅",
            "🎆", "🎇", "🎈", "🎉", "🎊", "🎋", "🎌", "🎍", "🎎", "🎏"
        )
    }

    // 权限请求 launcher
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasAudioPermission = granted
        // A grant only records the flag; voice mode is not turned on here, so the user enters it
        // with a later tap on the toggle.
        if (!granted) {
            Toast.makeText(context, "请先授予录音权限", Toast.LENGTH_SHORT).show()
        }
    }

    // 权限检查
    fun checkAudioPermission(): Boolean {
        // This local version shadows the top-level checkAudioPermission and writes through the
        // delegated hasAudioPermission property instead of taking a state argument.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        hasAudioPermission = granted
        return granted
    }

    // 图片选择 launcher
    val imagePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // The panel closes only when something was picked; cancelling the system picker leaves
            // it open.
            showMediaPicker = false
            scope.launch {
                // The copy runs on the IO dispatcher; the send and result handling then continue
                // in the composition's scope. A failed copy sends nothing and shows nothing.
                val file = withContext(Dispatchers.IO) { uriToFile(context, uri) }
                if (file != null) {
                    handleSendResult(onRefreshMessages, context, showMemberDialogState, sendImageMessage(chatId, file.absolutePath))
                    // The list is refreshed after every attempt, whether or not handleSendResult
                    // saw an error.
                    onRefreshMessages()
                }
            }
        }
    }

    // 视频选择 launcher
    val videoPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            showMediaPicker = false
            scope.launch {
                // The video is copied first; if that fails, no thumbnail is extracted and nothing
                // is sent.
                val videoFile = withContext(Dispatchers.IO) { uriToFile(context, uri) }
                if (videoFile != null) {
                    // The cover is a frame taken from the video; its local path is passed and the
                    // sender uploads it with the video. The list refreshes as for an image.
                    val thumbFile = withContext(Dispatchers.IO) { extractVideoThumbnail(context, uri) }
                    // A missing thumbnail is sent as an empty cover path rather than stopping the
                    // send.
                    handleSendResult(onRefreshMessages, context, showMemberDialogState, sendVideoMessage(chatId, videoFile.absolutePath, thumbFile?.absolutePath ?: ""))
                    onRefreshMessages()
                }
            }
        }
    }

    // 阅后即焚图片选择 launcher
    val burnImagePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // Same flow as the image picker, but the copied file goes to sendBurnMessage instead.
            showMediaPicker = false
            scope.launch {
                val file = withContext(Dispatchers.IO) { uriToFile(context, uri) }
                if (file != null) {
                    handleSendResult(onRefreshMessages, context, showMemberDialogState, sendBurnMessage(chatId, file.absolutePath))
                    onRefreshMessages()
                }
            }
        }
    }

    // ==================== 录音全屏遮罩 ====================
    if (isRecording) {
        // While recording, system back cancels the recording instead of leaving the screen, and
        // resets all three recording states to their idle values.
        BackHandler {
            recorder.cancel()
            isRecording = false
            showCancel = false
            recordingDuration = 0
        }
        // The overlay is composed before the bar's Surface, so its placement depends on the parent
        // layout.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF1A1A1A).copy(alpha = 0.9f)),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 顶部胶囊
                Surface(
                    modifier = Modifier
                        .width(220.dp)
                        .height(120.dp),
                    shape = RoundedCornerShape(40.dp),
                    color = Color(0xFF95EC69),
                    shadowElevation = 12.dp
                ) { }

                Spacer(modifier = Modifier.height(24.dp))

                // The counter reads as seconds out of 60 and switches to red at 55, giving five
                // seconds' warning.
                Text(
                    text = "${recordingDuration}″ / 60″",
                    color = if (recordingDuration >= 55) Color(0xFFFF3B30) else Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(24.dp))

                // 提示文字
                Text(
                    text = if (showCancel) "松开 取消" else "松开 发送",
                    color = Color(0xFFBBBBBB),
                    fontSize = 18.sp
                )

                Spacer(modifier = Modifier.height(60.dp))

                // 中央录音按钮，点击取消录音
                Surface(
                    modifier = Modifier
                        .size(64.dp)
                        .clickable {
                            // Tapping the central button cancels exactly as the back press does,
                            // resetting the same three states.
                            recorder.cancel()
                            isRecording = false
                            showCancel = false
                            recordingDuration = 0
                        },
                    shape = RoundedCornerShape(32.dp),
                    color = Color.White
                ) { }

                Spacer(modifier = Modifier.height(16.dp))

                Text(
                    text = "松开 发送",
                    color = Color(0xFFBBBBBB),
                    fontSize = 18.sp
                )
            }
        }
    }

    Surface(

        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned { coords ->
                val pos = coords.localToWindow(Offset.Zero)
                // Each layout pass publishes the bar's bounds in window pixels to
                // InputPanelManager.excludedRect. The right and bottom are computed as position
                // plus measured size.
                InputPanelManager.excludedRect = Rect(
                    pos.x.toInt(), pos.y.toInt(),
                    (pos.x + coords.size.width).toInt(),
                    (pos.y + coords.size.height).toInt()
                )
            },
        color = Color(0xFFF7F7F7)
    ) {
        Column(
            horizontalAlignment = Alignment.Start
        ) {

            // 引用消息预览
            if (quoteMessage != null) {
                // Shown only while a quote is attached; the close icon clears it through
                // onQuoteMessageChange rather than any local state.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        // The sender line shows the self label when the quote is the user's own
                        // message, otherwise senderName.
                        Text(
                            text = if (quoteMessage.isSelf) "我" else quoteMessage.senderName,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            color = Color(0xFF07C160)
                        )
                        // The quoted content is cut to one line with an ellipsis, so long quotes
                        // do not push the input row down.
                        Text(
                            text = quoteMessage.content,
                            fontSize = 13.sp,
                            color = Color(0xFF999999),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(top = 2.dp)
                        )
                    }
                    Icon(
                        painter = painterResource(android.R.drawable.ic_menu_close_clear_cancel),
                        contentDescription = "取消",
                        tint = Color(0xFF999999),
                        modifier = Modifier
                            .size(20.dp)
                            .clickable { onQuoteMessageChange(null) }
                    )
                }
            }

            // 输入栏
            Row(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 语音/键盘切换按钮
                Icon(
                    painter = painterResource(if (isVoiceMode) R.drawable.ic_keyboard else R.drawable.ic_voice),
                    contentDescription = if (isVoiceMode) "键盘" else "语音",
                    tint = Color.Unspecified,
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .size(28.dp)
                        .clickable {
                            // Entering voice mode closes both panels before the async checks
                            // start, so the panels close even if the checks later deny.
                            if (!isVoiceMode) {
                                showMediaPicker = false
                                showEmojiPicker = false
                                // 先检查会员权限，再检查录音权限
                                scope.launch {
                                    // The membership gate runs first; when it denies, the dialog
                                    // is raised and the audio permission is not checked or
                                    // requested.
                                    if (checkMemberPermission(isGroup, peerIsMember, showMemberDialogState)) {
                                        if (checkAudioPermission()) {
                                            isVoiceMode = true
                                        } else {
                                            // Voice mode stays off while the system permission
                                            // prompt is up; see the launcher callback.
                                            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                        }
                                    }
                                }
                            } else {
                                // Leaving voice mode needs no checks.
                                isVoiceMode = false
                            }
                        }
                )

                // 录音按钮态
                if (isVoiceMode) {
                    // 按住说话
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp)
                            .height(40.dp)
                            .pointerInput(Unit) {
                                // 按住录音，上滑取消，松开后上传并发送（满 60 秒自动发送）
                                voiceGestures(
                                    scope, recorder, context, hasAudioPermissionState, permissionLauncher,
                                    recordingDurationState, isGroup, sendVoiceMessage, chatId, isRecordingState,
                                    onRefreshMessages, showMemberDialogState, showCancelState
                                )
                            },
                        shape = RoundedCornerShape(6.dp),
                        color = Color.White,
                        border = BorderStroke(1.dp, Color(0xFFE5E5E5))
                    ) {
                        // The hold-to-talk Surface hands voiceGestures the state holders rather
                        // than their values, so the recording, cancel and duration changes it
                        // makes show up in the overlay above.
                        Box(contentAlignment = Alignment.Center) {
                            Text(text = "按住 说话", fontSize = 18.sp)
                        }
                    }
                } else {
                    // 文字输入框
                    val textMeasurer = rememberTextMeasurer()
                    // Measured width of the text field in pixels, 0 until the first onSizeChanged;
                    // while it is 0 the overlap check is skipped.
                    var inputWidth by remember { mutableStateOf(0) }
                    val textLength = textFieldValue.text.length
                    // 末行文字是否会与右下角字数统计重叠
                    val overlapsCounter = remember(textFieldValue.text, inputWidth) {
                        // Recomputed only when the text or the width changes. An empty field has
                        // no counter to collide with.
                        if (inputWidth > 0 && textFieldValue.text.isNotEmpty()) {
                            // Lays out the text with the field's font size, line limit and width
                            // so the last line's right edge can be compared with the counter.
                            val layout = textMeasurer.measure(
                                text = textFieldValue.text,
                                style = TextStyle(fontSize = 16.sp),
                                maxLines = 6,
                                constraints = Constraints(maxWidth = inputWidth)
                            )
                            // With maxLines 6, lineCount is at most 6, so this reads the last
                            // visible line.
                            val lineRight = layout.getLineRight(layout.lineCount - 1)
                            val counterWidth = textMeasurer.measure(
                                text = "$textLength/5000",
                                style = TextStyle(fontSize = 12.sp)
                            ).size.width
                            // Example: width 600 px, counter 80 px, last line ending at 550 px
                            // gives 550 > 520, so true. The field then gets a 22dp bottom pad and
                            // the counter sits below the text.
                            lineRight > inputWidth - counterWidth
                        } else {
                            false
                        }
                    }
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp),
                        shape = RoundedCornerShape(6.dp),
                        color = Color.White,
                        border = BorderStroke(1.dp, Color(0xFFE5E5E5))
                    ) {
                        Box(
                            modifier = Modifier.padding(horizontal = 8.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // Each edit updates local state first and then reports the new text
                            // through onTextChanged.
                            BasicTextField(
                                value = textFieldValue,
                                onValueChange = { textFieldValue = it; onTextChanged(it.text) },
                                textStyle = TextStyle(fontSize = 16.sp),
                                maxLines = 6,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 8.dp, bottom = if (overlapsCounter) 22.dp else 8.dp)
                                    .onSizeChanged { inputWidth = it.width }
                                    .focusRequester(textFieldFocusRequester)
                                    .onFocusChanged {
                                        // Focusing the field closes both panels so the keyboard
                                        // does not share space with them, then tells the caller
                                        // through onFocus.
                                        if (it.isFocused) {
                                            showEmojiPicker = false
                                            showMediaPicker = false
                                            onFocus()
                                        }
                                    }
                            )
                            // The counter appears only for non-empty text and is pinned to the
                            // bottom-right corner of the box.
                            if (textLength > 0) {
                                Text(
                                    text = "$textLength/5000",
                                    fontSize = 12.sp,
                                    color = Color(0xFF999999),
                                    modifier = Modifier.align(Alignment.BottomEnd)
                                )
                            }
                        }
                    }
                }

                // 表情按钮
                Icon(
                    painter = painterResource(R.drawable.ic_smile),
                    contentDescription = "表情",
                    tint = Color.Unspecified,
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .size(28.dp)
                        .clickable {
                            // Clearing focus and hiding the keyboard lets the emoji panel take the
                            // keyboard's place; voice mode is turned off so the text field is
                            // there to receive emojis.
                            isVoiceMode = false
                            showEmojiPicker = true
                            showMediaPicker = false
                            focusManager.clearFocus()
                            keyboardController?.hide()
                        }
                )

                // 添加/发送按钮
                if (textFieldValue.text.isBlank()) {
                    // The add icon appears for blank text, including whitespace only, so
                    // whitespace can never be sent.
                    Icon(
                        painter = painterResource(R.drawable.ic_add),
                        contentDescription = "添加",
                        tint = Color(0xFF666666),
                        modifier = Modifier
                            .size(28.dp)
                            .clickable {
                                // Opens the media panel the same way the emoji button opens its
                                // panel: voice mode off, other panel closed, keyboard hidden.
                                isVoiceMode = false
                                showMediaPicker = true
                                showEmojiPicker = false
                                focusManager.clearFocus()
                                keyboardController?.hide()
                            }
                    )
                } else {
                    Surface(
                        modifier = Modifier
                            .height(36.dp)
                            .clickable {
                                // The text and the in-flight flag are both checked, so a second
                                // tap while a send is pending does nothing.
                                if (textFieldValue.text.isNotBlank() && !isSendingText) {
                                    isSendingText = true
                                    scope.launch {
                                        // When the gate denies, the text and quote are kept and
                                        // only the member dialog appears.
                                        if (checkMemberPermission(isGroup, peerIsMember, showMemberDialogState)) {
                                            // The text is read when the coroutine runs, not when
                                            // the tap happens.
                                            val result = sendTextMessage(chatId, textFieldValue.text, quoteMessage?.messageId ?: "")
                                            // The field, the caller's copy of the text and the
                                            // quote are all cleared after the send returns,
                                            // whether it succeeded or failed.
                                            textFieldValue = TextFieldValue("")
                                            onTextChanged("")
                                            onQuoteMessageChange(null)
                                            handleSendResult(onRefreshMessages, context, showMemberDialogState, result)
                                            onRefreshMessages()
                                        }
                                        // Reset on both paths, so after a denial the user can tap
                                        // again.
                                        isSendingText = false
                                    }
                                }
                            },
                        shape = RoundedCornerShape(6.dp),
                        color = Color(0xFF07C160)
                    ) {
                        Box(
                            contentAlignment = Alignment.Center
                        ) {
                            Text(text = "发送", color = Color.White)
                        }
                    }
                }
            }

            // Media Picker Panel
            if (showMediaPicker) {
                // Tiles are spread evenly across one row; each runs its member check in a new
                // coroutine before launching its picker.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFFF7F7F7)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly
                    ) {
                        MediaOptionItem(label = "图片", iconRes = R.drawable.ic_add, onClick = {
                            scope.launch { launchImagePicker(imagePicker, isGroup, peerIsMember, showMemberDialogState) }
                        })
                        MediaOptionItem(label = "视频", iconRes = R.drawable.ic_add, onClick = {
                            scope.launch { launchVideoPicker(videoPicker, isGroup, peerIsMember, showMemberDialogState) }
                        })
                        // The burn tile is only composed when burnMessageEnabled is true; the
                        // other two tiles always are.
                        if (burnMessageEnabled) MediaOptionItem(label = "阅后即焚", iconRes = R.drawable.ic_add, onClick = {
                            scope.launch { launchBurnImagePicker(burnImagePicker, isGroup, peerIsMember, showMemberDialogState) }
                        })
                    }
                }
            }

            // Emoji Picker Panel
            if (showEmojiPicker) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(240.dp),
                    color = Color(0xFFF5F5F5)
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Read from preferences each time the panel enters the composition, and
                        // replaced by addRecentEmoji's return value after each pick.
                        var recentEmojis by remember { mutableStateOf(getRecentEmojis(context)) }
                        // Always appends at the end of the text and moves the cursor there,
                        // regardless of where the cursor was.
                        val insertEmoji: (String) -> Unit = { emoji ->
                            val newText = textFieldValue.text + emoji
                            textFieldValue = TextFieldValue(newText, TextRange(newText.length))
                            // 刷新最近使用列表
                            recentEmojis = addRecentEmoji(context, emoji)
                            onTextChanged(textFieldValue.text)
                        }
                        // Recently Used section
                        Text(
                            text = "最近使用",
                            fontSize = 13.sp,
                            color = Color(0xFF333333),
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                        )
                        // The recent row has no scrolling; it holds at most eight entries, with
                        // the backspace control pushed to the right by the weighted spacer.
                        Row(modifier = Modifier.fillMaxWidth()) {
                            recentEmojis.forEach { emoji ->
                                Text(
                                    text = emoji,
                                    fontSize = 28.sp,
                                    modifier = Modifier
                                        .clickable { insertEmoji(emoji) }
                                        .padding(6.dp)
                                )
                            }
                            Spacer(modifier = Modifier.weight(1f))
                            // BackspaceIcon is handed the text state holder and returns a
                            // composable, which is invoked here immediately.
                            BackspaceIcon(scope, onTextChanged, textFieldValueState)()
                        }
                        // Full emoji grid
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(8),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // Clicks in the grid go through the same insertEmoji as the recent
                            // row, so every pick also updates the recent list.
                            items(emojis) { emoji ->
                                Text(
                                    text = emoji,
                                    fontSize = 28.sp,
                                    modifier = Modifier
                                        .clickable { insertEmoji(emoji) }
                                        .padding(6.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // 未开通会员弹窗
    if (showMemberDialog) {
        // The message depends only on isGroup. Dismissing hides the dialog locally, while
        // confirming calls onMemberDialogDismiss.
        MemberRequiredDialog(
            message = if (isGroup) "该功能仅限会员使用，请开通会员后使用" else "您和对方都不是会员，无法发起会话，双方有一方是会员就可以发起会话",
            onDismiss = { showMemberDialog = false },
            onConfirm = onMemberDialogDismiss
        )
    }
}

package com.renrorix.chatapp

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import android.app.Service
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.service.MessagePollingService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf

/** What a person does on the screen, in the steps the tests share. */
typealias Ui = AndroidComposeTestRule<out TestRule, out ComponentActivity>

/** The app from MainActivity, its screens' coroutines on the main thread as in the app (see [RoomOnAnyThread]). */
@OptIn(ExperimentalTestApi::class)
fun startApp() = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

/** Waits for [condition], letting the main looper's clock run on (the screens' timers run on it). */
fun Ui.eventually(timeoutMs: Long = 10_000, condition: () -> Boolean) = try {
    waitUntil(timeoutMs) {
        // frames for the screens' animations, each followed by the work they post to the main thread
        repeat(6) {
            mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idle()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }
} catch (e: ComposeTimeoutException) {
    throw AssertionError("not seen in time; the screen shows: " + onAllNodes(hasText("", substring = true))
        .fetchSemanticsNodes().flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.joinToString(" | "), e)
}

fun Ui.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    eventually(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

/** Waits for [text] to arrive in a lazy list (which composes only what is in view), scrolling to it. */
fun Ui.waitInList(text: String, timeoutMs: Long = 15_000) = eventually(timeoutMs) {
    runCatching { onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }
    onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
}

/** Scrolls the node into view where it lies in a scrolling container. */
fun SemanticsNodeInteraction.scrolledTo(): SemanticsNodeInteraction =
    apply { runCatching { performScrollTo() } }

/** Taps the clickable element showing [text]. */
fun Ui.tap(text: String) {
    waitForIdle()
    // a lazy list composes only what is on screen: scroll it to the item first
    if (onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()) {
        onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { i ->
            runCatching { onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(hasText(text)) }
        }
    }
    waitForText(text)
    onNode(hasText(text) and hasClickAction()).scrolledTo().performClick()
    waitForIdle()
}

/** Taps the element described (icon, check box) as [description]. */
fun Ui.tapIcon(description: String) {
    eventually { onAllNodes(hasContentDescription(description) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasContentDescription(description) and hasClickAction()).scrolledTo().performClick()
    waitForIdle()
}

/** Types into the text field whose label is [label]. */
fun Ui.type(label: String, value: String) {
    onNode(hasSetTextAction() and hasText(label)).scrolledTo().performTextInput(value)
}

/** Taps the word [word] inside a longer clickable text, such as the agreement links. */
fun Ui.tapWordIn(text: String, word: String) {
    val node = onNodeWithText(text, substring = true).scrolledTo()
    val layouts = mutableListOf<TextLayoutResult>()
    node.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action?.invoke(layouts)
    val layout = layouts.first()
    val box = layout.getBoundingBox(layout.layoutInput.text.text.indexOf(word) + 1)
    node.performTouchInput { click(Offset(box.center.x, box.center.y)) }
    waitForIdle()
}

/** Taps the text [text] itself where it is one of several in a merged node (a chat message's bubble). */
fun Ui.touch(text: String) = onNodeWithText(text, useUnmergedTree = true).performTouchInput { click() }

/** Waits until no element shows [text]. */
fun Ui.gone(text: String) = eventually { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

/**
 * Presses [text] and holds it while the main looper's clock passes the long-press timeout; [inner]: the text is
 * one of several in a merged node (a chat message), pressed on its own.
 */
fun Ui.longPress(text: String, inner: Boolean = false) {
    // scrolled wholly into view first, so that the press does not land on what lies over the list's edge
    onNodeWithText(text, useUnmergedTree = inner).scrolledTo().performTouchInput { down(center) }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    onNodeWithText(text, useUnmergedTree = inner).performTouchInput { up() }
}

/** Opens the long-press menu of the chat message [text] and taps its [action]. */
fun Ui.menu(text: String, action: String) {
    // the message may still be swapping from its local copy to the server's, which drops a press on it
    eventually(20_000) {
        if (onAllNodes(hasText(action)).fetchSemanticsNodes().isEmpty()) longPress(text, inner = true)
        onAllNodes(hasText(action)).fetchSemanticsNodes().isNotEmpty()
    }
    tap(action)
}

/** Answers the picker the app opened with a picture file (or [video]), as the system's picker would. */
fun Ui.pickPicture(video: Boolean = false) {
    val picture = File(activity.cacheDir, if (video) "picked.mp4" else "picked.png").apply {
        if (video) writeBytes(ByteArray(8192))
        else outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    if (video) { // what the device's decoder would read from it: 10 s long, a red frame
        val source = DataSource.toDataSource(activity, Uri.fromFile(picture))
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000")
        ShadowMediaMetadataRetriever.addFrame(source, 800_000, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
    }
    val shadow = shadowOf(activity)
    eventually { shadow.peekNextStartedActivityForResult() != null }
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
}

/** The system back button. */
fun Ui.back() {
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

fun Ui.agreeToPrivacyPolicy() = tap("阅读后同意")

/** Fills the register screen; the SMS code is [code] or, by default, the one the stand-in logged. */
fun Ui.fillRegisterForm(standIn: StandInServer, phone: String, password: String, code: String? = null) {
    tap("立即注册")
    type("昵称", "小明")
    type("手机号", phone)
    tap("获取验证码")
    val logged = standIn.smsCode(phone)
    type("验证码", code ?: logged)
    type("密码（至少6位）", password)
    type("确认密码", password)
    tapIcon("未同意")
    tap("注册")
}

/** Fills the login screen (phone tab) and submits it. */
fun Ui.logIn(phone: String, password: String) {
    type("手机号", phone)
    type("密码", password)
    tapIcon("未勾选")
    tap("登 录")
}

fun Ui.waitForBottomBar() = listOf("消息", "通讯录", "社区", "我").forEach { waitForText(it) }

/** Registers an account through the stand-in, logs in through the UI and returns its user id. */
fun Ui.loggedIn(standIn: StandInServer, phone: String, name: String = "小明"): String {
    val id = runBlocking {
        UserRepository.sendSmsCode(phone, "register")
        val user = UserRepository.register(name, phone, standIn.smsCode(phone), "secret1")
        SessionManager.clear()
        (user as Result.Success).data.id
    }
    agreeToPrivacyPolicy()
    logIn(phone, "secret1")
    waitForBottomBar()
    return id
}

/**
 * Under Robolectric a started service is only recorded; this rule starts the ones the app asked for, as the
 * system would, and stops them after the test.
 */
class SystemServices : ExternalResource() {
    private val running = mutableListOf<ServiceController<out Service>>()

    fun startRequested() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            running += Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
    }

    override fun after() = running.forEach { it.destroy() }
}

/**
 * Waits until the chat or group [chatId] shows the server's copy of the message [text] sent from it (a menu on the
 * local copy acts on an id the server does not know). The input bar's refresh right after sending can put the local
 * copy back beside the server's: [reopen] then reloads the chat.
 */
fun Ui.serverCopyShown(chatId: String, text: String, reopen: () -> Unit) = eventually(15_000) {
    val (local, server) = MessagePollingService.getChatMessagesFlow(chatId).value.partition { it.messageId.startsWith("temp_") }
    if (local.isNotEmpty() && server.any { it.content == text }) { back(); reopen() }
    local.isEmpty()
}


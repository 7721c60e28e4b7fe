/*
 * Robolectric UI tests for one-to-one chat. Each test logs in with its own phone number against
 * the StandInServer, has a second account (an OtherUser) befriend and act through the server,
 * drives the Compose screens through the `ui` rule, and checks the result both on screen and in
 * the server's copy of the chat. Rule order 0 is the outermost, so the server is up before the app
 * starts and is torn down after it. chattingWithHong is the usual entry and sets chatId, which
 * send needs when it waits for a stored copy. Tests that simulate a broken server point
 * ApiClient.baseUrl elsewhere and restore it afterwards.
 */
package com.renrorix.chatapp

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.robolectric.Shadows.shadowOf
import com.renrorix.chatapp.network.ApiClient
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import android.media.MediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import kotlinx.coroutines.runBlocking
import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.ui.screens.chatDetailRecall
import com.renrorix.chatapp.ui.util.TimeFormat
import org.junit.Assert.assertEquals
import com.renrorix.chatapp.stub.chatData
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** One-to-one chat between the user and friends of the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatJobsTest {
    @get:Rule(order = 0) val standIn = StandInServer()
    @get:Rule(order = 1) val ui = startApp()
    @get:Rule(order = 2) val system = SystemServices()

    /**
     * Shown in a chat between new friends; tests wait for it to know the chat has opened, and one
     * test deletes it from the menu.
     */
    private val greeting = "我们已经是好友了，开始聊天吧"

    /** Logs in with a friend 小红 and opens their chat from the home list; [before] runs first, with the user's id. */
    private fun chattingWithHong(phone: String, before: (String) -> Unit = {}): OtherUser {
        // loggedIn returns the user's id, which befriend, the before hook and the server-side chat
        // lookups all take.
        val me = ui.loggedIn(standIn, phone).also { system.startRequested() }
        // The friend's phone is the user's with its last digit replaced by 9, e.g. "13200000121"
        // gives "13200000129", so each test gets its own pair of accounts.
        val hong = OtherUser(standIn, phone.dropLast(1) + "9", "小红").apply { befriend(me) }
        // Runs after the friendship exists but before the chat is opened, so other friends' chats
        // can be set up and waited for while the home list is still showing.
        before(me)
        ui.tap("小红")
        ui.waitForText(greeting)
        // Stored on the friend so tests can read the shared chat with hong.chatWith(hong.myId).
        hong.myId = me
        chatId = hong.chatIdWith(me)
        return hong
    }

    /**
     * Empty until chattingWithHong sets it; send with stored = true must not run before that.
     */
    private var chatId = ""

    /** Sends [text]; [stored]: waits for the server's copy in the list. */
    private fun send(text: String, stored: Boolean = true) {
        ui.onNode(hasSetTextAction()).performTextInput(text)
        ui.tap("发送")
        // sent once the field is empty again (until then the field is a second node with this text)
        ui.eventually { ui.onAllNodes(hasSetTextAction() and hasText(text)).fetchSemanticsNodes().isEmpty() }
        // A refused message has no server copy, which is why callers pass stored = false for it;
        // the step passed here taps 小红 in the home list.
        if (stored) ui.serverCopyShown(chatId, text) { ui.tap("小红") }
    }

    @Test
    fun theEmojiPanelsDeleteKeyRemovesTheLastEmojiWhole() {
        chattingWithHong("13200000121")
        ui.onNode(hasSetTextAction()).performTextInput("好")
        ui.tapIcon("表情")
        ui.onAllNodesWithText("😄").onFirst().performClick()
        ui.onNode(hasSetTextAction() and hasText("好😄")).assertExists()
        // The emoji is two UTF-16 code units, so one press that leaves exactly "好" shows the pair
        // was removed as a unit.
        ui.onNodeWithContentDescription("回删").performTouchInput { click() }
        ui.onNode(hasSetTextAction() and hasText("好")).assertExists()
    }

    @Test
    fun textGoesBothWays() {
        val hong = chattingWithHong("13200000001")
        send("你好")
        ui.eventually { "你好" in hong.chatWith(hong.myId) }
        hong.sendText(hong.myId, "你也好")
        ui.waitInList("你也好")
    }

    @Test
    fun aUserWhoBlockedYouRefusesYourMessage() {
        val hong = chattingWithHong("13200000011")
        // The friend blacklists the user through the API, so the next message is refused by the
        // server rather than by the app.
        hong.call("POST", "api/blacklist", """{"black_user_id":"${hong.myId}"}""")
        send("在吗", stored = false)
        ui.waitForText("消息已发出，但被对方拒收了")
        // Checks the friend's side as well: the refused text must not reach their chat.
        assert("在吗" !in hong.chatWith(hong.myId))
    }

    @Test
    fun quoteCopyRecallAndDeleteFromTheMessageMenu() {
        val hong = chattingWithHong("13200000021")
        send("第一句")
        ui.eventually { "第一句" in hong.chatWith(hong.myId) }
        ui.menu("第一句", "引用")
        send("回复第一句")
        val store = standIn.server.store
        // Reads the server's messages under the store's lock and copies them to a list, so
        // iterating happens while the lock is held.
        fun messages() = synchronized(store) { store.chatData.messages.values.toList() }
        val quoted = messages().single { it.content == "第一句" }.id
        // The reply counts as quoted only if its quoteMessageId is the id of the earlier message.
        ui.eventually { messages().any { it.content == "回复第一句" && it.quoteMessageId == quoted } }

        ui.menu("回复第一句", "复制")
        val clipboard = ui.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // primaryClip stays null or holds older text until the copy has gone through, hence the
        // wait.
        ui.eventually { clipboard.primaryClip?.getItemAt(0)?.text == "回复第一句" }

        ui.menu("回复第一句", "撤回")
        // The friend's side shows the recalled message as "(recalled)".
        ui.eventually { "(recalled)" in hong.chatWith(hong.myId) }
        // re-editing puts the recalled text back into the input, also from the server's copy after reopening
        ui.tap(" 重新编辑")
        ui.onNode(hasSetTextAction() and hasText("回复第一句")).assertExists()
        // Clearing the field means the later check of the input can pass only if re-editing fills
        // it again.
        ui.onNode(hasSetTextAction()).performTextClearance()
        ui.back()
        // as on a phone that never held it: the chat, opened again, takes the server's copy
        val recalled = messages().single { it.content == "回复第一句" }.id
        val stored = LocalMessageRepository.getInstance(ui.activity).messageDao
        // Deleting the local row makes the reopened chat rebuild the message from the server; the
        // DAO call is suspending, hence runBlocking.
        runBlocking { stored.deleteMessageById(recalled) }
        ui.tap("小红")
        // Waits until reopening has stored the server's copy with its recalled text, before
        // re-editing from it.
        ui.eventually { runBlocking { stored.getMessageById(recalled) }?.recalledContent == "回复第一句" }
        ui.tap(" 重新编辑")
        ui.onNode(hasSetTextAction() and hasText("回复第一句")).assertExists()

        ui.menu(greeting, "删除")
        ui.gone(greeting)
    }

    @Test
    fun aMessageIsForwardedToAnotherChat() {
        // lateinit because it is assigned inside the before hook, which runs during
        // chattingWithHong.
        lateinit var gang: OtherUser
        val hong = chattingWithHong("13200000031") { me ->
            gang = OtherUser(standIn, "13200000032", "小刚").apply { befriend(me); sendText(me, "在吗") }
            // Waiting for 小刚's message puts his chat in the recent list that the forward dialog
            // offers.
            ui.waitInList("在吗")
        }
        send("转发这句")
        ui.menu("转发这句", "转发")
        ui.tap("小刚")
        // The send button counts the chosen chats; one is chosen here.
        ui.tap("发送(1)")
        ui.eventually { "转发这句" in gang.chatWith(hong.myId) }
    }

    /** Gang (a friend who has written) is in the recent chats, for forwarding and sharing. */
    private fun gangWhoHasWritten(me: String, phone: String) =
        OtherUser(standIn, phone, "小刚").apply { befriend(me); sendText(me, "在吗") }.also { ui.waitInList("在吗") }

    @Test
    fun anImagePickedOnTheDeviceIsUploadedAndReceived() {
        val hong = chattingWithHong("13200000041")
        ui.tapIcon("添加")
        ui.tap("图片")
        ui.pickPicture()
        // Uploads get a longer wait; the friend sees an image message whose content begins with
        // its http address.
        ui.eventually(20_000) { hong.chatWith(hong.myId).any { it.startsWith("image:http") } }
    }

    @Test
    fun aFailedImageUploadIsRetriedOrDeleted() {
        val hong = chattingWithHong("13200000111")
        fun failingPick() {
            ui.tapIcon("添加")
            ui.tap("图片")
            // Waits until the picker has been started, so the broken address affects only the
            // upload that follows the pick.
            ui.eventually { shadowOf(ui.activity).peekNextStartedActivityForResult() != null }
            ApiClient.baseUrl = standIn.server.baseUrl + "gone/" // the server answers nothing there
            ui.pickPicture()
            // the chat's own refresh may reload it before the placeholder is stored: reopening it shows the failure
            ui.eventually(20_000) {
                if (ui.onAllNodes(hasText("接口不存在")).fetchSemanticsNodes().isEmpty()) { ui.back(); ui.tap("小红") }
                ui.onAllNodes(hasText("接口不存在")).fetchSemanticsNodes().isNotEmpty()
            }
            ApiClient.baseUrl = standIn.server.baseUrl
        }
        failingPick()
        // while a retry is on its way (to a server that takes the call and never answers) the old failure is not shown
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            ApiClient.baseUrl = standIn.server.baseUrl.replaceAfterLast(":", "${silent.localPort}/")
            ui.tapIcon("重试")
            ui.gone("接口不存在")
            ApiClient.baseUrl = standIn.server.baseUrl
        }
        // With the real address back, the second retry completes the upload.
        ui.tapIcon("重试")
        ui.eventually(20_000) { hong.chatWith(hong.myId).any { it.startsWith("image:http") } }
        ui.gone("接口不存在")

        failingPick()
        // The failed message's 删除 option removes it together with its failure text and retry icon.
        ui.tap("删除")
        ui.gone("接口不存在")
        ui.gone("重试")
    }

    @Test
    fun severalMessagesAreForwardedThenDeletedInMultiSelectMode() {
        lateinit var gang: OtherUser
        val hong = chattingWithHong("13200000051") { me -> gang = gangWhoHasWritten(me, "13200000052") }
        send("第一句")
        send("第二句")
        // Enters multi-select with 第一句 already selected; touching 第二句 makes the count 2.
        ui.menu("第一句", "多选")
        ui.touch("第二句")
        ui.waitForText("2 条已选")
        ui.tap("转发")
        ui.tap("小刚")
        ui.tap("发送(1)")
        // Both selected messages arrive in 小刚's chat with the user.
        ui.eventually { gang.chatWith(hong.myId).containsAll(listOf("第一句", "第二句")) }

        // Waits for the chat list to show 第二句 again before selecting a second time.
        ui.waitInList("第二句")
        ui.menu("第一句", "多选")
        ui.touch("第二句")
        ui.tap("删除")
        ui.gone("第二句")
        ui.gone("第一句")
    }

    @Test
    fun aFriendsCardIsSharedAndOpensTheirPage() {
        lateinit var gang: OtherUser
        val hong = chattingWithHong("13200000061") { me -> gang = gangWhoHasWritten(me, "13200000062") }
        ui.tapIcon("更多")
        ui.tap("分享名片")
        ui.tap("小刚")
        // A shared card arrives on the other side as "card:" followed by the friend's name.
        ui.eventually { "card:小红" in gang.chatWith(hong.myId) }

        ui.back()
        // Two backs return to the home list, where 小刚's chat is opened.
        ui.back()
        ui.tap("小刚")
        ui.waitInList("个人名片")
        // Touching the card opens the page of the person on it, found by its 发消息 button and the
        // name.
        ui.touch("个人名片")
        ui.waitForText("发消息")
        ui.waitForText("小红")
    }

    @Test
    fun aBurnAfterReadingImageIsBurnedOnBothSidesWhenItsCountdownEnds() {
        val hong = chattingWithHong("13200000071")
        // The friend sends an image with burn-after-read set; the app shows it under a 阅后即焚 cover
        // until touched.
        hong.sendText(hong.myId, standIn.server.baseUrl + "files/none.png", "image", burnAfterRead = true)
        ui.waitInList("阅后即焚")
        ui.touch("阅后即焚")
        // Touching starts a countdown shown from 10s; the 30-second wait covers it and the burn.
        ui.waitForText("10s")
        ui.waitInList("已焚毁", timeoutMs = 30_000)
        // The friend's side shows the burned message as "(burned)".
        ui.eventually { "(burned)" in hong.chatWith(hong.myId) }
    }

    @Test
    fun clearingTheChatEmptiesIt() {
        chattingWithHong("13200000081")
        send("清空前")
        ui.tapIcon("更多")
        ui.tap("清空消息")
        ui.tap("清空")
        // After returning to the home list, neither the sent text nor the greeting is shown.
        ui.back()
        ui.gone("清空前")
        ui.gone(greeting)
    }

    @Test
    fun aVoiceMessageIsRecordedSentAndPlayed() {
        val hong = chattingWithHong("13200000091")
        // The permission is granted before the voice button is used, so recording starts without a
        // prompt.
        shadowOf(ui.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ui.tapIcon("语音")
        ui.waitForText("按住 说话")
        val button = ui.onNodeWithText("按住 说话")
        button.performTouchInput { down(center) }
        button.performTouchInput { up() }
        // Pressing and releasing at once is too short to send and only shows a toast.
        ui.eventually { ShadowToast.getTextOfLatestToast() == "录音时间太短" }

        // held for two seconds (see RecordingMicrophone)
        button.performTouchInput { down(center) }
        // Holds a little over two seconds so the recording is counted as two seconds long.
        Thread.sleep(2_100)
        button.performTouchInput { up() }
        // The friend's copy ends with "|2", the two-second length of the hold.
        ui.eventually(15_000) { hong.chatWith(hong.myId).any { it.startsWith("voice:http") && it.endsWith("|2") } }

        // the other side sends it back; tapping it plays it to its end
        val voice = hong.chatWith(hong.myId).last().removePrefix("voice:")
        hong.sendText(hong.myId, voice, "voice")
        // Every file the shadow player opens lasts 1000 ms with no preparation delay, so playback
        // ends about a second after the tap.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        ui.mainClock.autoAdvance = false // the wave animation runs for as long as it plays
        fun playButtons() = ui.onAllNodes(hasContentDescription("播放"), useUnmergedTree = true)
        // One play button for the sent voice and one for the one sent back.
        ui.eventually { playButtons().fetchSemanticsNodes().size == 2 }
        // a tap while the list scrolls to a message that just came only stops the scroll: then it takes another tap
        ui.eventually(20_000) {
            // Taps the second play button, the message that came back; while it plays only one
            // node is described as 播放.
            playButtons()[1].performTouchInput { click() }
            runCatching { ui.eventually(3_000) { playButtons().fetchSemanticsNodes().size == 1 } }.isSuccess
        }
        // Once the one-second clip has ended, both play buttons show again.
        ui.eventually { playButtons().fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun aVideoIsUploadedSentAndOpensInThePlayer() {
        val hong = chattingWithHong("13200000101")
        ui.tapIcon("添加")
        ui.tap("视频")
        ui.pickPicture(video = true)
        // The friend's copy holds the video's address and, after "|", a second address.
        ui.eventually(20_000) { hong.chatWith(hong.myId).any { it.startsWith("video:http") && "|http" in it } }
        ui.eventually { ui.onAllNodes(hasContentDescription("播放"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        ui.onNode(hasContentDescription("播放"), useUnmergedTree = true).performTouchInput { click() }
        ui.tapIcon("关闭")
    }

    @Test
    fun onlyAMessageSentInTheLastTwoMinutesCanBeRecalled() = runBlocking {
        val old = Message("m1", "早先的话", "u1", sendTime = TimeFormat.fromTimestamp(System.currentTimeMillis() - 3 * 60_000), isSelf = true)
        chatDetailRecall(old, ui.activity, LocalMessageRepository.getInstance(ui.activity), Chat("c1", User("u2", "小红")))
        assertEquals("只能撤回2分钟内的消息", ShadowToast.getTextOfLatestToast())
    }
}

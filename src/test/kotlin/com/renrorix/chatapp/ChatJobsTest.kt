package com.renrorix.chatapp

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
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

    private val greeting = "我们已经是好友了，开始聊天吧"

    /** Logs in with a friend 小红 and opens their chat from the home list; [before] runs first, with the user's id. */
    private fun chattingWithHong(phone: String, before: (String) -> Unit = {}): OtherUser {
        val me = ui.loggedIn(standIn, phone).also { system.startRequested() }
        val hong = OtherUser(standIn, phone.dropLast(1) + "9", "小红").apply { befriend(me) }
        before(me)
        ui.tap("小红")
        ui.waitForText(greeting)
        hong.myId = me
        return hong
    }

    private fun send(text: String) {
        ui.onNode(hasSetTextAction()).performTextInput(text)
        ui.tap("发送")
        // sent once the field is empty again (until then the field is a second node with this text)
        ui.eventually { ui.onAllNodes(hasSetTextAction() and hasText(text)).fetchSemanticsNodes().isEmpty() }
    }

    private fun menu(text: String, action: String) {
        // the message may still be swapping from its local copy to the server's, which drops a press on it
        ui.eventually(20_000) {
            if (ui.onAllNodes(hasText(action)).fetchSemanticsNodes().isEmpty()) ui.longPress(text, inner = true)
            ui.onAllNodes(hasText(action)).fetchSemanticsNodes().isNotEmpty()
        }
        ui.tap(action)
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
        hong.call("POST", "api/blacklist", """{"black_user_id":"${hong.myId}"}""")
        send("在吗")
        ui.waitForText("消息已发出，但被对方拒收了")
        assert("在吗" !in hong.chatWith(hong.myId))
    }

    @Test
    fun quoteCopyRecallAndDeleteFromTheMessageMenu() {
        val hong = chattingWithHong("13200000021")
        send("第一句")
        ui.eventually { "第一句" in hong.chatWith(hong.myId) }
        menu("第一句", "引用")
        send("回复第一句")
        ui.eventually { "回复第一句" in hong.chatWith(hong.myId) }

        menu("回复第一句", "复制")
        val clipboard = ui.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        ui.eventually { clipboard.primaryClip?.getItemAt(0)?.text == "回复第一句" }

        menu("回复第一句", "撤回")
        ui.eventually { "(recalled)" in hong.chatWith(hong.myId) }

        menu(greeting, "删除")
        ui.gone(greeting)
    }

    @Test
    fun aMessageIsForwardedToAnotherChat() {
        lateinit var gang: OtherUser
        val hong = chattingWithHong("13200000031") { me ->
            gang = OtherUser(standIn, "13200000032", "小刚").apply { befriend(me); sendText(me, "在吗") }
            ui.waitInList("在吗")
        }
        send("转发这句")
        menu("转发这句", "转发")
        ui.tap("小刚")
        ui.tap("发送(1)")
        ui.eventually { "转发这句" in gang.chatWith(hong.myId) }
    }
}

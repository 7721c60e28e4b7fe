/*
 * Drives the logged-in user through group features on screen, while `OtherUser` accounts on
 * `StandInServer` create groups, send messages and read back server state to confirm each step.
 * Every test logs in first with its own phone number, sets up friends and groups through the
 * server or `UserRepository`, then walks the UI. Most checks poll with `ui.eventually` because
 * messages and server changes arrive asynchronously. The helpers `openRoom`, `openRoomOf` and
 * `openInfo` depend on the user belonging to exactly one group, since they tap the "群 1" entry.
 */
package com.renrorix.chatapp

import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import com.renrorix.chatapp.stub.groupData
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Groups: creating one, the group list, the room, and the group's info and management pages. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupJobsTest {
    /**
     * Order 0 makes the server the outermost rule, so it is up before the app starts and outlives
     * it.
     */
    @get:Rule(order = 0) val standIn = StandInServer()
    /**
     * Starts the app inside the server rule; the `ui` calls below all act on this running
     * activity.
     */
    @get:Rule(order = 1) val ui = startApp()
    /**
     * Innermost rule; `logIn` calls its `startRequested` right after logging in.
     */
    @get:Rule(order = 2) val system = SystemServices()

    /** Logs in; the message sync the app then asks for runs. */
    private fun logIn(phone: String) = ui.loggedIn(standIn, phone).also { system.startRequested() }

    /** Types [text] into the room's input and sends it. */
    private fun send(text: String) {
        // Assumes the room screen has exactly one text input; `onNode` fails if it finds none or
        // several.
        ui.onNode(hasSetTextAction()).performTextInput(text)
        ui.tap("发送")
        // sent once the field is empty again (until then the field is a second node with this text)
        ui.eventually { ui.onAllNodes(hasSetTextAction() and hasText(text)).fetchSemanticsNodes().isEmpty() }
    }

    /** Opens the user's one group, [name] of two members, from the contacts tab's group list. */
    private fun openRoom(name: String) {
        // Tapping "群 1" relies on the list holding a single group; a second group would change
        // this label.
        ui.tap("通讯录")
        ui.tap("群 1")
        // Room entries are labelled with the name followed by the member count, so a two-member
        // group called 周末爬山 reads "周末爬山(2)".
        ui.tap("$name(2)")
    }

    /**
     * Same path as `openRoom`, for groups whose member count is not two.
     */
    private fun openRoomOf(name: String, members: Int) {
        ui.tap("通讯录")
        ui.tap("群 1")
        ui.tap("$name($members)")
    }

    /**
     * Waits for "群聊名称" so that the taps that follow land on the info page, not on the room.
     */
    private fun openInfo(name: String) {
        openRoom(name)
        ui.tapIcon("更多")
        ui.waitForText("群聊名称")
    }

    @Test
    fun createAGroupFromTheHomeMenu() {
        // `me` is the logged-in user's id, which `befriend`, `createGroup` and request bodies
        // take.
        val me = logIn("13300000001")
        val hong = OtherUser(standIn, "13300000002", "小红").apply { befriend(me) }
        OtherUser(standIn, "13300000003", "小刚").befriend(me)
        ui.tapIcon("更多")
        ui.tap("创建群聊")
        ui.tap("小红")
        ui.tap("小刚")
        // The button's count follows the selection: two friends picked gives "完成(2)".
        ui.tap("完成(2)")
        // The system line names the logged-in user as 小明 and both invitees, separated by "、".
        ui.waitForText("小明 邀请 小红、小刚 加入了群聊")
        // Confirms the server side: 小红 now belongs to exactly one group.
        ui.eventually { hong.groupIds().size == 1 }
    }

    @Test
    fun theGroupListOpensARoomWhereMessagesGoBothWays() {
        val me = logIn("13300000011")
        val hong = OtherUser(standIn, "13300000012", "小红").apply { befriend(me) }
        // Passing `me` puts the user in 小红's group, giving the two members that `openRoom`
        // expects.
        val group = hong.createGroup("周末爬山", me)
        openRoom("周末爬山")
        send("我报名")
        ui.eventually { "我报名" in hong.groupMessages(group) }
        hong.sendGroupText(group, "好的")
        // The longer timeout allows for the incoming message to be picked up by sync.
        ui.waitForText("好的", timeoutMs = 15_000)
    }

    @Test
    fun aMutedMemberCannotSend() {
        val me = logIn("13300000021")
        val hong = OtherUser(standIn, "13300000022", "小红").apply { befriend(me) }
        hong.createGroup("安静群", me)
        // 小红 calls the mute endpoint with the user's id, so the next send is refused.
        hong.call("PUT", "api/admin/mute", """{"user_id":"$me","is_muted":true,"mute_expire":""}""")
        openRoom("安静群")
        send("说一句")
        // The refusal surfaces only as a toast, so the test polls the latest toast text for "禁言".
        ui.eventually { ShadowToast.getTextOfLatestToast()?.contains("禁言") == true }
    }

    @Test
    fun groupInfoShowsMembersAndRenamesTheGroup() {
        val me = logIn("13300000031")
        val hong = OtherUser(standIn, "13300000032", "小红").apply { befriend(me) }
        val group = hong.createGroup("旧名字", me)
        // Makes the user an admin, since renaming is refused to plain members (see
        // `aMemberMayNotRenameButReportsAndLeaves`).
        hong.call("PUT", "api/groups/$group/admins", """{"user_id":"$me"}""")
        openInfo("旧名字")
        // The header counts both members: 小红 and the user.
        ui.waitForText("群成员 (2人)")
        ui.waitForText("小红", substring = true)
        ui.tap("群聊名称")
        ui.onNode(hasSetTextAction()).performTextReplacement("新名字")
        ui.tap("确定")
        ui.waitForText("新名字")
        // Reads the group back as 小红 sees it on the server, so a change that only shows on screen
        // does not pass.
        ui.eventually { hong.call("GET", "api/group_detail?group_id=$group").getAsJsonObject("data")["name"].asString == "新名字" }
    }

    @Test
    fun theAnnouncementAndMyRemarkAreEdited() {
        val me = logIn("13300000041")
        val hong = OtherUser(standIn, "13300000042", "小红").apply { befriend(me) }
        val group = hong.createGroup("公告群", me)
        // Admin rights are needed to edit the announcement.
        hong.call("PUT", "api/groups/$group/admins", """{"user_id":"$me"}""")
        openInfo("公告群")
        ui.tap("群公告")
        ui.onNode(hasSetTextAction()).performTextInput("周六八点集合")
        ui.tap("保存")
        ui.waitForText("周六八点集合")
        ui.eventually {
            hong.call("GET", "api/group_detail?group_id=$group").getAsJsonObject("data")["announcement"].asString == "周六八点集合"
        }
        // The remark is only checked on screen; the server is not queried for it.
        ui.tap("备注")
        ui.onNode(hasSetTextAction()).performTextInput("爬山的")
        ui.tap("保存")
        ui.waitForText("爬山的")
    }

    @Test
    fun theOwnerDissolvesTheGroupAndItDisappearsForAll() {
        val me = logIn("13300000051")
        val hong = OtherUser(standIn, "13300000052", "小红").apply { befriend(me) }
        ui.tapIcon("更多")
        ui.tap("创建群聊")
        ui.tap("小红")
        // One friend selected, so the button reads "完成(1)".
        ui.tap("完成(1)")
        // This "更多" is tapped on the screen shown once the group has been created, not on the home
        // screen.
        ui.tapIcon("更多")
        ui.tap("解散群聊")
        ui.tap("确定")
        // Dissolving removes the group for the other member as well.
        ui.eventually { hong.groupIds().isEmpty() }
    }

    /** A group the logged-in user owns, with [members] (friends) in it. */
    private fun myGroup(name: String, vararg members: String): String =
        (runBlocking { UserRepository.createGroup(name, members.toList()) } as Result.Success).data.id

    /**
     * Queries the group's server detail as `other`, returning its "data" object.
     */
    private fun detail(other: OtherUser, group: String) = other.call("GET", "api/group_detail?group_id=$group").getAsJsonObject("data")

    /**
     * Checks the server's group list for `other`, not the app's local state.
     */
    private fun isMember(other: OtherUser, group: String) = group in other.groupIds()

    @Test
    fun inviteAFriendThenWithVerifyJoinAnInvitationAndAJoinRequestWait() {
        val me = logIn("13300000061")
        val hong = OtherUser(standIn, "13300000062", "小红").apply { befriend(me) }
        val gang = OtherUser(standIn, "13300000063", "小刚").apply { befriend(me) }
        // 小红 makes the group two strong so that `openInfo` finds "邀请群(2)".
        val group = myGroup("邀请群", hong.id)
        openInfo("邀请群")
        ui.tap("+")
        ui.tap("小刚")
        ui.tap("邀请")
        ui.eventually { isMember(gang, group) }

        // with verify-join on, a stranger's request waits for the owner
        ui.tap("群管理")
        // Switches on the first toggle of the management page; the next line confirms that it is
        // verify-join.
        ui.onAllNodes(isToggleable())[0].scrolledTo().performClick()
        ui.eventually { detail(hong, group)["is_verify_join"].asBoolean }
        val li = OtherUser(standIn, "13300000064", "小李")
        // 小李 is no friend and asks to join directly, which verify-join holds for approval.
        li.call("POST", "api/groups/$group/join", "{}")
        // Checked at once: the request leaves 小李 outside the group.
        assertFalse(isMember(li, group))
        // Backs out of the management page and room to the main tabs before opening the contacts
        // tab.
        repeat(4) { ui.back() }
        ui.tap("通讯录")
        ui.tap("加好友")
        ui.tap("小李")
        ui.tap("同意")
        // Accepting the request in the 加好友 list adds 小李 to the group on the server.
        ui.eventually { isMember(li, group) }
        // The approved request's row changes to "已添加", and nothing should read "已过期".
        ui.waitForText("已添加") // the approved request's row
        ui.gone("已过期")

        // an invitation to me waits in my new friends until I accept it
        val theirs = hong.createGroup("小红的群")
        // With verify-join on, adding the user turns into an invitation the user must accept.
        hong.call("PUT", "api/groups/$theirs/verify_join", """{"is_verify_join":true}""")
        hong.call("POST", "api/groups/$theirs/members", """{"user_id":"$me"}""")
        ui.back()
        ui.tap("加好友")
        ui.tap("小红的群")
        ui.tap("接受")
        // Checks membership through `UserRepository`, i.e. the server list as the user sees it.
        ui.eventually { runBlocking { (UserRepository.listGroups() as Result.Success).data.any { it.id == theirs } } }
    }

    @Test
    fun membersAreListedOpenedAndRemoved() {
        val me = logIn("13300000071")
        val hong = OtherUser(standIn, "13300000072", "小红").apply { befriend(me) }
        val gang = OtherUser(standIn, "13300000073", "小刚").apply { befriend(me) }
        // Three members, so the room is labelled "成员群(3)".
        val group = myGroup("成员群", hong.id, gang.id)
        openRoomOf("成员群", 3)
        ui.tapIcon("更多")
        ui.tap("查看所有成员>")
        ui.tap("小红")
        ui.waitForText("发消息")
        // Two backs leave the member page and the list, returning to the info page with its "−"
        // button.
        ui.back(); ui.back()
        ui.tap("−")
        ui.tap("小刚")
        // The button counts the members chosen for removal.
        ui.tap("移出(1)")
        ui.eventually { !isMember(gang, group) }
    }

    @Test
    fun adminsAreAddedAndRemovedAndOwnershipTransferred() {
        val me = logIn("13300000081")
        val hong = OtherUser(standIn, "13300000082", "小红").apply { befriend(me) }
        val group = myGroup("管理群", hong.id)
        // Fetches the admin ids fresh on every call, so each `eventually` sees the current state.
        fun admins() = detail(hong, group)["admins"].asJsonArray.map { it.asString }
        openInfo("管理群")
        ui.tap("群管理")
        ui.tap("添加管理员")
        ui.tap("小红")
        ui.tap("确定(1)")
        ui.eventually { hong.id in admins() }
        ui.tap("移除管理员")
        ui.tap("小红")
        ui.tap("确定(1)")
        ui.eventually { hong.id !in admins() }
        ui.tap("转让群主")
        ui.tap("小红")
        ui.tap("转让")
        // After the transfer the server reports 小红 as the owner.
        ui.eventually { detail(hong, group)["owner_id"].asString == hong.id }
    }

    @Test
    fun theGroupsChatIsPinnedMutedAndCleared() {
        val me = logIn("13300000091")
        val hong = OtherUser(standIn, "13300000092", "小红").apply { befriend(me) }
        val group = myGroup("设置群", hong.id)
        hong.sendGroupText(group, "清空前的话")
        openRoom("设置群")
        // Waits for the message to arrive so the later `gone` check proves that clearing removed
        // it.
        ui.waitForText("清空前的话", timeoutMs = 15_000)
        ui.tapIcon("更多")
        ui.waitForText("置顶聊天")
        // The first two toggles on the info page; the check below expects one to pin and the other
        // to mute.
        ui.onAllNodes(isToggleable())[0].scrolledTo().performClick()
        ui.onAllNodes(isToggleable())[1].scrolledTo().performClick()
        val local = LocalMessageRepository.getInstance(ui.activity)
        // `single` requires exactly one local group, and it must be both pinned and muted.
        ui.eventually { runBlocking { local.getAllLocalGroups().single().let { it.isPinned && it.isMuted } } }
        ui.tap("清空聊天记录")
        ui.tap("确定")
        // Returns to the room, where the cleared message must no longer show.
        ui.back()
        ui.gone("清空前的话")
    }

    @Test
    fun aMemberMayNotRenameButReportsAndLeaves() {
        val me = logIn("13300000101")
        val hong = OtherUser(standIn, "13300000102", "小红").apply { befriend(me) }
        val group = hong.createGroup("离开群", me)
        openInfo("离开群")
        // a plain member neither renames the group nor manages it
        ui.tap("群聊名称")
        // A plain member's tap on the name is refused with this exact toast.
        ui.eventually { ShadowToast.getTextOfLatestToast() == "只有群主或管理员可以修改群名称" }
        // The management entry is not shown at all to a plain member.
        assertTrue(ui.onAllNodes(hasText("群管理")).fetchSemanticsNodes().isEmpty())
        ui.tap("投诉")
        ui.waitForText("投诉", substring = true)
        ui.back()
        ui.tap("退出群聊")
        ui.tap("确定")
        // Leaving drops the server's member count from two to one.
        ui.eventually { detail(hong, group)["member_count"].asInt == 1 }
    }

    @Test
    fun imageVideoAndVoiceSentInTheRoomReachTheOthersUnderMyName() {
        val me = logIn("13300000111")
        val hong = OtherUser(standIn, "13300000112", "小红").apply { befriend(me) }
        val group = hong.createGroup("相册群", me)
        openRoom("相册群")
        // Waits up to 20 s for an entry sent as 小明, of type `prefix`, whose first field after the
        // type starts with "http", and which contains every extra part.
        fun received(prefix: String, vararg parts: String) = ui.eventually(20_000) {
            hong.groupMessagesWithSenders(group).any { m -> m.startsWith("小明|$prefix|http") && parts.all { it in m } }
        }
        ui.tapIcon("添加")
        ui.tap("图片")
        ui.pickPicture()
        received("image")
        ui.tapIcon("添加")
        ui.tap("视频")
        ui.pickPicture(video = true)
        // A video entry must also carry a second "|http" field.
        received("video", "|http")

        // Grants microphone permission before voice mode, so recording can start without a
        // permission prompt.
        shadowOf(ui.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ui.tapIcon("语音")
        ui.waitForText("按住 说话")
        val button = ui.onNodeWithText("按住 说话")
        button.performTouchInput { down(center) }
        // Holds the button just over two seconds; the entry checked below must contain "|2".
        Thread.sleep(2_100) // held for two seconds (see RecordingMicrophone)
        button.performTouchInput { up() }
        received("voice", "|2")

        // what the others send shows under their avatar (the sender's initial), which opens their page
        hong.sendGroupText(group, "都收到了")
        ui.waitInList("都收到了")
        // The avatar shows the sender's initial, "小", and tapping it opens 小红's page with "发消息".
        ui.tap("小")
        ui.waitForText("发消息")
    }

    @Test
    fun quoteRecallAndDeleteFromTheGroupMessageMenu() {
        val me = logIn("13300000121")
        val hong = OtherUser(standIn, "13300000122", "小红").apply { befriend(me) }
        val group = hong.createGroup("菜单群", me)
        hong.sendGroupText(group, "早上好")
        openRoom("菜单群")
        ui.waitInList("早上好")
        // Quoting shows the quoted sender's name above the input.
        ui.menu("早上好", "引用")
        ui.waitForText("小红")
        send("回复早上好")
        // `single` needs exactly one server message with this content; its id is the one the reply
        // must quote.
        val quoted = standIn.server.store.groupData.messages.values.single { it.content == "早上好" }.id
        ui.eventually { standIn.server.store.groupData.messages.values.any { it.content == "回复早上好" && it.quoteMessageId == quoted } }
        // Passes a way to reopen the room by tapping its "菜单群(2)" title.
        ui.serverCopyShown(group, "回复早上好") { ui.tap("菜单群(2)") }

        // recall takes it back for everyone; delete removes it for me alone
        ui.menu("回复早上好", "撤回")
        // Recall removes the message on the server, so 小红 no longer gets it.
        ui.eventually { "回复早上好" !in hong.groupMessages(group) }
        ui.waitForText("该消息已被撤回")
        ui.menu("早上好", "删除")
        ui.gone("早上好")
        // Delete is local only: 小红 still has the message.
        assertTrue("早上好" in hong.groupMessages(group))
    }

    @Test
    fun evenTheOwnerRecallsOnlyOwnMessages() {
        val me = logIn("13300000131")
        val hong = OtherUser(standIn, "13300000132", "小红").apply { befriend(me) }
        val group = myGroup("群主群", hong.id)
        hong.sendGroupText(group, "成员的话")
        openRoom("群主群")
        ui.waitInList("成员的话")
        // Long-presses the message's inner node to open its menu.
        ui.longPress("成员的话", inner = true)
        ui.waitForText("删除")
        // The group's owner gets delete but not recall on another member's message.
        assertTrue(ui.onAllNodes(hasText("撤回")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aGroupMessageIsForwardedToAFriend() {
        val me = logIn("13300000141")
        val hong = OtherUser(standIn, "13300000142", "小红").apply { befriend(me) }
        // 小刚 writes first, so a chat with 小刚 exists before the forward.
        val gang = OtherUser(standIn, "13300000143", "小刚").apply { befriend(me); sendText(me, "在吗") }
        ui.waitInList("在吗")
        val group = hong.createGroup("转发群", me)
        hong.sendGroupText(group, "转发这句")
        openRoom("转发群")
        ui.waitInList("转发这句")
        ui.menu("转发这句", "转发")
        ui.tap("小刚")
        // The button counts the chosen recipients.
        ui.tap("发送(1)")
        ui.eventually { "转发这句" in gang.chatWith(me) }
    }

    @Test
    fun aBurnAfterReadingImageInTheGroupIsBurnedForMeWhenItsCountdownEnds() {
        val me = logIn("13300000151")
        val hong = OtherUser(standIn, "13300000152", "小红").apply { befriend(me) }
        val group = hong.createGroup("闪图群", me)
        // The image message's content is a file address on the server, flagged burn-after-reading.
        hong.sendGroupText(group, standIn.server.baseUrl + "files/none.png", "image", burnAfterRead = true)
        openRoom("闪图群")
        ui.waitInList("阅后即焚")
        ui.touch("阅后即焚")
        // Touching the image starts a 10-second countdown.
        ui.waitForText("10s")
        // Up to 30 s for the countdown to end and the image to read "已焚毁".
        ui.waitInList("已焚毁", timeoutMs = 30_000)
        // the server knows: the message is gone from my copy of the group
        ui.eventually { runBlocking { (UserRepository.listGroupMessages(group) as Result.Success).data.none { it.is_burn_after_read } } }
    }
}

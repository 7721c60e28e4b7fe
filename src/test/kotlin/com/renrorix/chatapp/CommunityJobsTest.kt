/*
 * Robolectric UI tests for the community: the feed, publishing, likes, comments, my posts and
 * comments, complaints and sharing posts into a chat. Each test logs in, sets up posts, likes and
 * comments for another account through the StandInServer's API, then drives the screens and checks
 * the screen or the server store. inPost, tapInPost and tapInDialog narrow queries to one feed
 * card or to the open dialog, because the same labels appear in several places. Two tests point
 * ApiClient.baseUrl at a path the server does not serve and restore it afterwards.
 */
package com.renrorix.chatapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.robolectric.shadows.ShadowToast
import com.renrorix.chatapp.network.ApiClient
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.stub.postData
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The community: the feed, publishing, likes, comments, my posts and comments, complaints. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// a phone's screen, as MembershipJobsTest
@Config(qualifiers = "w360dp-h760dp")
class CommunityJobsTest {
    @get:Rule(order = 0) val standIn = StandInServer()
    @get:Rule(order = 1) val ui = startApp()

    /**
     * A getter, so it reads the server's store each time it is used.
     */
    private val store get() = standIn.server.store

    /** The element described as [description] inside the feed card of the post showing [content]. */
    private fun inPost(content: String, description: String, text: String) = ui.eventually {
        // A count label shows the number, or its own word when there is none: after the only
        // comment is deleted the 评论 element reads 评论 again.
        ui.onAllNodes(hasContentDescription(description) and hasText(text) and hasAnyAncestor(hasText(content, substring = true)))
            .fetchSemanticsNodes().isNotEmpty()
    }

    private fun tapInPost(content: String, description: String) {
        // hasClickAction picks the button itself rather than the labels merged into the card.
        ui.onNode(hasContentDescription(description) and hasClickAction() and hasAnyAncestor(hasText(content, substring = true))).performClick()
        ui.waitForIdle()
    }

    private fun tapInDialog(text: String) {
        // Limited to the open dialog, because the same text can also be a button underneath it, as
        // 删除 is in my comments and my posts.
        ui.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        ui.waitForIdle()
    }

    @Test
    fun theFeedListsEveryonesPostsNewestFirstWithCountsAndLoadsMore() {
        ui.loggedIn(standIn, "13500000001")
        val hong = OtherUser(standIn, "13500000002", "小红")
        (1..24).forEach { hong.publish("小红的第${it}帖") }
        val top = hong.publish("小红的第25帖", listOf("/uploads/posts/none.jpg"))
        // One like, one share and one comment make every count on the top post read 1.
        listOf("like", "share").forEach { hong.call("POST", "api/posts/$top/$it", "{}") }
        hong.call("POST", "api/posts/$top/comments", """{"content":"沙发"}""")
        ui.tap("社区")
        ui.waitForText("小红的第25帖")
        ui.onNode(hasContentDescription("帖子图片") and hasAnyAncestor(hasText("小红的第25帖"))).assertExists()
        listOf("点赞", "评论", "分享").forEach { inPost("小红的第25帖", it, "1") }
        ui.waitForText("小红的第24帖")
        // the first page holds 20; scrolling to its end loads the rest
        ui.eventually {
            // Scrolling fails until the second page has been loaded, so it is retried.
            runCatching { ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("小红的第1帖")) }.isSuccess
        }
    }

    @Test
    fun publishAPostWithTextAndAPictureAndItTopsTheFeed() {
        ui.loggedIn(standIn, "13500000011")
        OtherUser(standIn, "13500000012", "小红").publish("小红早先的帖")
        ui.tap("社区")
        ui.waitForText("小红早先的帖")
        ui.tapIcon("发布")
        ui.tap("发布")
        // Publishing with no text and no picture only shows this message.
        ui.waitForText("内容和图片不能同时为空")
        ui.onNode(hasSetTextAction()).performTextInput("今天天气不错")
        ui.tapIcon("添加图片")
        val picture = File(ui.activity.cacheDir, "sky.png").apply {
            // A 40×40 PNG written to the cache serves as the picked picture.
            outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val picker = shadowOf(ui.activity).nextStartedActivityForResult
        // Answers the picker the app started with the picture's file Uri, as a gallery would.
        shadowOf(ui.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        ui.waitForIdle()
        ui.eventually { ui.onAllNodes(hasContentDescription("已选图片")).fetchSemanticsNodes().isNotEmpty() }
        ui.tap("发布")
        ui.waitForText("发布成功")
        tapInDialog("确定")
        ui.waitForText("今天天气不错")
        ui.onNode(hasContentDescription("帖子图片") and hasAnyAncestor(hasText("今天天气不错"))).assertExists()
        // A smaller top is higher on screen, so the new post must sit above the older one.
        ui.eventually { top("今天天气不错") < top("小红早先的帖") }
    }

    @Test
    fun likeAndUnlikeFromTheFeedAndThePostTheCountsAgree() {
        ui.loggedIn(standIn, "13500000021")
        OtherUser(standIn, "13500000022", "小红").publish("点个赞吧")
        ui.tap("社区")
        ui.waitForText("点个赞吧")
        tapInPost("点个赞吧", "点赞")
        // After the like, the card's button is described as 取消点赞 and its count is 1.
        inPost("点个赞吧", "取消点赞", "1")
        ui.tap("点个赞吧")
        ui.tapIcon("取消点赞")
        ui.eventually { ui.onAllNodes(hasContentDescription("点赞") and hasText("点赞")).fetchSemanticsNodes().isNotEmpty() }
        ui.back()
        // the feed follows without a reload (the override map)
        inPost("点个赞吧", "点赞", "点赞")
    }

    @Test
    fun commentOnAPostThenDeleteTheCommentFromMyComments() {
        ui.loggedIn(standIn, "13500000031")
        OtherUser(standIn, "13500000032", "小红").publish("来评论")
        ui.tap("社区")
        ui.tap("来评论")
        ui.waitForText("还没有评论，快来抢沙发吧")
        ui.onNode(hasSetTextAction()).performTextInput("我来了")
        ui.tap("发送")
        ui.waitForText("我来了")
        ui.back()
        // The feed card counts the new comment.
        inPost("来评论", "评论", "1")
        ui.tap("我的评论")
        ui.waitForText("我来了")
        ui.tap("删除")
        tapInDialog("删除")
        ui.gone("我来了")
        ui.back()
        // With the comment deleted, the count falls back to its word.
        inPost("来评论", "评论", "评论")
    }

    @Test
    fun commentsComeAPageAtATimeAndAPageThatFailedComesOnTheNextTry() {
        ui.loggedIn(standIn, "13500000071")
        val hong = OtherUser(standIn, "13500000072", "小红")
        val post = hong.publish("很多评论")
        (1..25).forEach { hong.call("POST", "api/posts/$post/comments", """{"content":"第${it}条评论"}""") }
        ui.tap("社区")
        ui.tap("很多评论")
        ui.waitForText("第25条评论")
        fun scrollTo(text: String) = ui.onNode(hasScrollToNodeAction(), useUnmergedTree = true).performScrollToNode(hasText(text))
        // newest first, 20 a page: the end of the first page asks for the second while the server cannot be reached
        ApiClient.baseUrl = standIn.server.baseUrl + "gone/" // the server answers nothing there
        // Newest first, comments 25 down to 6 make up the first page of 20, so reaching 第6条评论 asks
        // for the next page.
        scrollTo("第6条评论")
        // Lets the request to the unreachable path fail, about a second in all, before the address
        // is restored.
        repeat(10) { Thread.sleep(100); ui.waitForIdle() }
        ApiClient.baseUrl = standIn.server.baseUrl
        // Retried until the failed page has been asked for again and loaded, making the first
        // comment reachable.
        ui.eventually { runCatching { scrollTo("第25条评论"); scrollTo("第1条评论") }.isSuccess }
    }

    @Test
    fun myPostsListsMineAndDeletesOne() {
        val me = ui.loggedIn(standIn, "13500000041")
        OtherUser(standIn, "13500000042", "小红").publish("小红的帖")
        // Posts as the logged-in user straight through UserRepository, whose calls are suspending.
        runBlocking { listOf("我的第一帖", "我的第二帖").forEach { UserRepository.createPost(it, emptyList(), "") } }
        ui.tap("社区")
        ui.tap("我的帖子")
        ui.waitForText("我的第一帖")
        ui.waitForText("我的第二帖")
        // My posts holds none of 小红's posts.
        assertEquals(0, ui.onAllNodes(hasText("小红的帖")).fetchSemanticsNodes().size)
        // The first 删除 button belongs to 我的第二帖, which is listed above the earlier post.
        ui.onAllNodes(hasText("删除") and hasClickAction())[0].performClick()
        tapInDialog("删除")
        ui.gone("我的第二帖")
        ui.waitForText("我的第一帖")
        // The server keeps only the user's first post.
        assertEquals(listOf("我的第一帖"), synchronized(store) { store.postData.posts.values.filter { it.userId == me }.map { it.content } })
    }

    @Test
    fun reportAPostWithAReasonAndTheServerKeepsIt() {
        ui.loggedIn(standIn, "13500000051")
        val post = OtherUser(standIn, "13500000052", "小红").publish("可疑的帖")
        ui.tap("社区")
        ui.waitForText("可疑的帖")
        tapInPost("可疑的帖", "更多")
        ui.waitForText("投诉原因")
        ui.tap("提交举报")
        // Submitting without choosing a reason only shows this prompt.
        ui.waitForText("请选择投诉原因")
        ui.tap("诈骗")
        ui.onNode(hasSetTextAction() and hasText("请描述具体情况")).performTextInput("骗钱")
        ui.tap("提交举报")
        ui.waitForText("投诉举报已提交")
        ui.tap("知道了")
        ui.gone("投诉举报已提交")
        val kept = synchronized(store) { store.postData.complaints.last() }
        // The complaint keeps the reason, the target type, the post's id and the description.
        assertEquals(listOf("诈骗", "帖子", post, "骗钱"), listOf(kept.category, kept.targetType, kept.targetId, kept.description))
    }

    @Test
    fun shareAPostIntoAChatWhereItOpensThePost() {
        val me = ui.loggedIn(standIn, "13500000061")
        val hong = OtherUser(standIn, "13500000062", "小红")
        hong.befriend(me)
        hong.sendText(me, "在吗")
        // Waits until the friend's message has reached the app.
        ui.waitForText("在吗", timeoutMs = 15_000)
        hong.publish("值得分享的帖")
        // the share dialog offers friends the app holds locally, as the contacts tab keeps them
        ui.tap("通讯录")
        ui.waitForText("小红")
        ui.tap("社区")
        ui.tap("值得分享的帖")
        ui.tapIcon("分享")
        ui.waitForText("最近联系好友/群")
        // the dialog lies over the post, whose author is 小红 too
        ui.onAllNodes(hasText("小红") and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        ui.tap("分享(1)")
        // A successful share shows this toast.
        ui.eventually { ShadowToast.getTextOfLatestToast() == "已分享" }
        ui.back()
        // The share count on the feed card is now 1.
        inPost("值得分享的帖", "分享", "1")
        ui.tap("消息")
        ui.tap("小红")
        // In the chat the shared post appears as a 帖子 card; touching it opens the post with its
        // comment area.
        ui.waitForText("帖子")
        ui.touch("值得分享的帖")
        ui.waitForText("还没有评论，快来抢沙发吧")
    }

    /**
     * Top edge of the node with this text; smaller values are higher on screen.
     */
    private fun top(text: String) = ui.onNode(hasText(text)).fetchSemanticsNode().boundsInRoot.top
}

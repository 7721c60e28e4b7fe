package com.renrorix.chatapp

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.renrorix.chatapp.network.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import kotlinx.coroutines.runBlocking
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import org.junit.Assert.assertTrue
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.provider.ContactsContract
import org.robolectric.shadows.ShadowContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.Manifest
import android.location.Address
import android.location.Location
import android.location.LocationManager
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import com.renrorix.chatapp.stub.friendData
import com.renrorix.chatapp.stub.profile

/** The profile tab and the settings pages, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class ProfileJobsTest {
    /**
     * Order 0 makes this the outer rule, so its before() sets ApiClient.baseUrl before the app
     * rule launches MainActivity.
     */
    @get:Rule(order = 0) val standIn = StandInServer()
    @get:Rule(order = 1) val ui = startApp()

    /**
     * A getter, so each use reads the shared server's current store; the tests take its lock
     * around every direct read or change.
     */
    private val store get() = standIn.server.store

    /**
     * Each tap waits for its text and for idle, so the three steps run as profile tab, then the
     * 个人信息 page, then the named entry.
     */
    private fun openSettings(item: String) {
        ui.tap("我")
        ui.tap("个人信息")
        ui.tap(item)
    }

    /** Replaces the text of the field labelled [label]. */
    private fun retype(label: String, value: String) {
        // With an empty value the field is only cleared, which is how a test submits a blank
        // field.
        ui.onNode(hasSetTextAction() and hasText(label)).performTextClearance()
        if (value.isNotEmpty()) ui.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
    }

    /** The login screen after a logout keeps the last phone (and consent): fills it afresh. */
    private fun logInAgain(phone: String, password: String) {
        retype("手机号", phone)
        retype("密码", password)
        // tapIcon waits until it finds its node, so the box is tapped only when it shows as
        // unticked; a box ticked from the earlier login is left alone.
        if (ui.onAllNodes(hasContentDescription("未勾选")).fetchSemanticsNodes().isNotEmpty()) ui.tapIcon("未勾选")
        ui.tap("登 录")
    }

    @Test
    fun theProfileTabShowsTheUserAndRefreshesWhenShown() {
        // The profile shows the id padded with zeros to nine digits, so an id of "42" appears as
        // "ID：000000042".
        val me = ui.loggedIn(standIn, "13100000001")
        ui.tap("我")
        ui.waitForText("小明")
        ui.waitForText("ID：" + me.padStart(9, '0'))
        ui.waitForText("开通会员，畅享特权")
        listOf("会员", "邀请朋友", "人工客服", "个人信息").forEach { ui.waitForText(it) }

        // The server's record is changed behind the app's back; switching to 消息 and back must
        // refetch it, shown by the new name and by 会员中心 in place of the membership offer.
        synchronized(store) { store.users.getValue(me).apply { name = "大明"; isMember = true; memberExpire = "2099-01-01 00:00:00" } }
        ui.tap("消息")
        ui.tap("我")
        ui.waitForText("大明")
        ui.waitForText("会员中心")
    }

    @Test
    fun changeThePasswordThenLogInWithTheNewOne() {
        // loggedIn registers every account with the password "secret1", so "wrong-1" is refused
        // before the correct one is retyped.
        ui.loggedIn(standIn, "13100000011")
        openSettings("账号安全")
        ui.tap("修改密码")
        ui.type("原密码", "wrong-1")
        ui.type("新密码（至少6位）", "secret2")
        ui.type("确认新密码", "secret2")
        ui.tap("确认修改")
        ui.waitForText("原密码错误")

        retype("原密码", "secret1")
        ui.tap("确认修改")
        // Success appears only as a toast, so the latest toast text is polled.
        ui.eventually { ShadowToast.getTextOfLatestToast() == "密码修改成功" }
        ui.back()
        ui.tap("退出登录")
        ui.waitForText("欢迎回来")
        // Reaching the bottom bar with "secret2" proves the server took the new password.
        logInAgain("13100000011", "secret2")
        ui.waitForBottomBar()
    }

    @Test
    fun editTheNameAndSignatureAndAnEmptyNameIsRefused() {
        val me = ui.loggedIn(standIn, "13100000021")
        openSettings("个人资料")
        ui.tap("昵称")
        // Clearing the field and saving must be refused with 昵称不能为空.
        retype("修改昵称", "")
        ui.tap("保存")
        ui.waitForText("昵称不能为空")
        retype("修改昵称", "小刚")
        ui.tap("保存")
        ui.waitForText("个人资料")
        ui.waitForText("小刚")

        ui.tap("个性签名")
        ui.type("个性签名", "天天向上")
        ui.tap("保存")
        ui.waitForText("天天向上")
        // the screen shows the new signature as typed; the server keeps it once the save returns
        val user = synchronized(store) { store.users.getValue(me) }
        // The record is fetched once and its fields are polled, so the check passes only once the
        // server has updated that record.
        ui.eventually { listOf(user.name, user.signature) == listOf("小刚", "天天向上") }
    }

    @Test
    @Config(qualifiers = "port") // a text field in a dialog never idles under a size qualifier (Robolectric issue 8460)
    fun youthModeNeedsItsPasswordBlocksMembershipAndRefusesAWrongOne() {
        // The youth-mode password set here, 1234, is needed both to turn the mode off and to see
        // membership refused while it is on.
        ui.loggedIn(standIn, "13100000101")
        openSettings("青少年模式")
        ui.tap("开启青少年模式")
        ui.type("4位数字密码", "1234")
        ui.tap("确定")
        ui.waitForText("关闭青少年模式")

        // Two backs leave the settings pages for the profile tab, where 会员 is shown.
        ui.back()
        ui.back()
        ui.tap("会员")
        ui.tap("立即开通年会员")
        ui.waitForText("您已开启青少年模式，无法订阅会员服务。")
        ui.tap("确定")
        ui.back()

        openSettings("青少年模式")
        ui.tap("关闭青少年模式")
        ui.type("4位数字密码", "4321")
        ui.tap("确定")
        // 4321 differs from the password that was set, so it must be refused; the retyped 1234
        // then turns the mode off.
        ui.waitForText("密码错误")
        retype("4位数字密码", "1234")
        ui.tap("确定")
        ui.waitForText("开启青少年模式")
    }

    @Test
    fun aGroupOwnerCannotDeleteTheAccountAndFindsHisGroupsFromTheDialog() {
        val me = ui.loggedIn(standIn, "13100000111")
        // 小红 owns 周末爬山 and adds this user to it, so it must not count as one of his groups.
        OtherUser(standIn, "13100000112", "小红").apply { befriend(me); createGroup("周末爬山", me) }
        // The app's own session creates 我的群 with 小刚, giving a group he owns with two members,
        // shown as 2人.
        val ownGroup = runBlocking { UserRepository.createGroup("我的群", listOf(OtherUser(standIn, "13100000113", "小刚").apply { befriend(me) }.id)) }
        assertTrue(ownGroup is Result.Success)
        openSettings("注销账号")
        ui.type("登录密码", "secret1")
        ui.tap("确认注销")
        ui.waitForText("请先转让或解散群聊后再注销")
        ui.tap("查看我的群聊")
        ui.waitForText("我的群")
        ui.waitForText("2人")
        ui.gone("周末爬山") // not his
        ui.tap("我的群")
        ui.waitForText("解散群聊")
    }

    @Test
    fun theAvatarGenderAgeAndLocatedRegionAreSavedAndAnAgeOutOfRangeIsRefused() {
        val me = ui.loggedIn(standIn, "13100000121")
        val user = synchronized(store) { store.users.getValue(me) }
        openSettings("个人资料")
        ui.tap("头像")
        // A 30×30 PNG in the cache dir is the file handed back as the picked picture.
        val picture = java.io.File(ui.activity.cacheDir, "face.png").apply {
            outputStream().use { Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val activity = shadowOf(ui.activity)
        // The app's picker launch is only recorded under Robolectric, so the test waits for it and
        // answers it with RESULT_OK and the file's URI.
        ui.eventually { activity.peekNextStartedActivityForResult() != null }
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // The upload takes longer than the other steps, so this wait gets 15 s; once saved, the
        // avatar holds an http address.
        ui.eventually(15_000) { user.avatar.startsWith("http") }

        ui.tap("性别")
        ui.tap("女")
        ui.tap("保存")
        ui.tap("年龄")
        // 200 lies outside the accepted 1–120 range, so the save must be refused before 20 is
        // accepted.
        retype("年龄", "200")
        ui.tap("保存")
        ui.waitForText("请输入有效的年龄（1-120）")
        retype("年龄", "20")
        ui.tap("保存")
        ui.eventually { user.gender == "女" && user.age == 20 }

        // where the phone is, and what its geocoder names there
        shadowOf(ui.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(ui.activity.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.27; longitude = 120.15; time = 1 })
        // PlaceNames answers every geocoder lookup with this address; the region is expected as
        // province and city joined by a space.
        PlaceNames.here = listOf(Address(Locale.CHINA).apply { adminArea = "浙江省"; locality = "杭州市" })
        ui.tap("地区")
        ui.eventually { user.region == "浙江省 杭州市" }

    }

    @Test
    fun storageShowsTheSpaceUsedAndClearsTheCache() {
        ui.loggedIn(standIn, "13100000051")
        // A 200,000-byte file in the cache must be deleted by 清除缓存.
        val cached = java.io.File(ui.activity.cacheDir, "picture.tmp").apply { writeBytes(ByteArray(200_000)) }
        openSettings("存储空间")
        ui.waitForText("已用空间")
        ui.tap("清除缓存")
        ui.tap("清除")
        ui.eventually { ShadowToast.getTextOfLatestToast()?.startsWith("已清除") == true }
        assertFalse(cached.exists())
    }

    @Test
    fun aboutFindsANewerVersionOnTheServerAndOpensTheAppStore() {
        val profile = store.profile
        // The server offers version 9.9 only in this test; the finally block puts back 1 and
        // "1.0", since every later test shares the same store.
        synchronized(store) { profile.latestVersionCode = 1000; profile.latestVersionName = "9.9" }
        try {
            ui.loggedIn(standIn, "13100000061")
            openSettings("关于我们")
            ui.tap("检查更新")
            ui.waitForText("发现新版本 9.9")
            ui.tap("立即更新")
            // 立即更新 must start an ACTION_VIEW activity, which the application's shadow records.
            val intent = shadowOf(ui.activity.application).nextStartedActivity
            assertEquals(android.content.Intent.ACTION_VIEW, intent.action)
        } finally {
            synchronized(store) { profile.latestVersionCode = 1; profile.latestVersionName = "1.0" }
        }
    }

    @Test
    fun inviteShowsHowManyRegisteredWithTheCodeAndTheQrCode() {
        val me = ui.loggedIn(standIn, "13100000071")
        val hong = OtherUser(standIn, "13100000072", "小红")
        // Marking 小红 as invited by this user in the store makes the invite page count 1;
        // waitForText("1") matches that exact text.
        synchronized(store) { store.users.getValue(hong.id).inviterId = me }
        ui.tap("我")
        ui.tap("邀请朋友")
        ui.waitForText("邀请码：$me")
        ui.waitForText("1")
        // The QR code may appear after the count, so its content description is polled.
        ui.eventually { ui.onAllNodes(hasContentDescription("邀请二维码")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun deleteTheAccountLogsOutAndTheLoginIsRefused() {
        val me = ui.loggedIn(standIn, "13100000041")
        openSettings("注销账号")
        ui.waitForText("此操作不可恢复")
        ui.type("登录密码", "secret1")
        ui.tap("确认注销")
        ui.waitForText("您的账号已注销")
        ui.tap("确定")
        ui.waitForText("欢迎回来")
        assertFalse(SessionManager.isLoggedIn())
        // Deletion removes the user from the server's store as well as clearing the session.
        assertFalse(synchronized(store) { me in store.users })
        logInAgain("13100000041", "secret1")
        // The same phone and password must now be refused with 账号不存在 and leave the app logged out.
        ui.waitForText("账号不存在")
        assertFalse(SessionManager.isLoggedIn())
    }

    @Test
    fun privacyAndNotificationSwitchesAreKeptOnTheServerAndInTheSession() {
        val me = ui.loggedIn(standIn, "13100000081")
        // The value is null until the app saves the setting, so checking for false waits for the
        // server to receive the change.
        fun saved(key: String) = store.friendData.settings[me]?.get(key)
        openSettings("隐私设置")
        ui.waitForText("显示在线状态")
        // The first switch on the privacy page is the one for the online status.
        ui.onAllNodes(isToggleable())[0].scrolledTo().performClick()
        ui.eventually { saved("show_online_status") == false }
        ui.back()
        ui.tap("新消息通知")
        ui.waitForText("通知显示消息详情")
        // The last switch on the notification page is 通知显示消息详情; the count is read first to pick it
        // by index.
        ui.onAllNodes(isToggleable()).fetchSemanticsNodes().size.let { ui.onAllNodes(isToggleable())[it - 1] }.scrolledTo().performClick()
        ui.eventually { saved("show_detail") == false && !SessionManager.showDetail }
    }

    @Test
    fun theContactsLookupCountsTheRegisteredNumbersAmongThePhonesContacts() {
        ui.loggedIn(standIn, "13100000201")
        // Two registered users whose numbers appear in the phone book below.
        OtherUser(standIn, "13100000202", "小红")
        OtherUser(standIn, "13100000203", "小刚")
        // the phone's contacts, as people type numbers (one with the country code): two of registered users, one of nobody
        val phoneBook = object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
                MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply {
                    // The numbers are written with spaces, dashes and a +86 prefix, so finding 2
                    // requires the app to match them to 13100000202 and 13100000203; 13199999999
                    // belongs to no account.
                    listOf("131 0000 0202", "+86 131-0000-0203", "13199999999").forEach { addRow(arrayOf(it)) }
                }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        }
        // Robolectric's content resolver answers contacts queries from this provider once
        // READ_CONTACTS is granted.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, phoneBook)
        shadowOf(ui.activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        ui.tap("我")
        ui.tap("通讯录查询")
        // The lookup may take a while, so the wait gets 15 s.
        ui.waitForText("找到 2 位已注册好友", timeoutMs = 15_000)
    }

    @Test
    fun aUserWhoHidesTheOnlineStatusShowsAsOfflineToFriends() {
        val me = ui.loggedIn(standIn, "13100000211")
        val hong = OtherUser(standIn, "13100000212", "小红").apply { befriend(me) }
        ui.tap("通讯录")
        ui.tap("小红")
        ui.tap("发消息")
        ui.waitForText("(在线)")
        // 小红 hides her online status through the API; reopening the chat must then show her as
        // offline.
        hong.call("PUT", "api/settings", """{"show_online_status":false}""")
        ui.back()
        ui.tap("发消息")
        ui.waitForText("(离线)")
    }

    @Test
    fun aStrangerIsRefusedTheProfileOfAUserWhoHidesItFromStrangers() {
        ui.loggedIn(standIn, "13100000221")
        // 小刚 is not this user's friend, so his profile is refused once he hides it from strangers.
        val gang = OtherUser(standIn, "13100000222", "小刚")
        gang.publish("小刚的帖")
        gang.call("PUT", "api/settings", """{"allow_stranger_view":false}""")
        ui.tap("社区")
        ui.tap("小刚的帖")
        ui.tap("小刚")
        ui.waitForText("用户不存在")
    }

    @Test
    fun customerServiceKeepsWhatWasSentAndShowsItAgain() {
        // Leaving and reopening 人工客服 must still show the question that was sent.
        ui.loggedIn(standIn, "13100000091")
        ui.tap("我")
        ui.tap("人工客服")
        ui.type("请输入您的问题", "怎么开通会员")
        ui.tap("发送")
        ui.waitForText("怎么开通会员")
        ui.back()
        ui.tap("人工客服")
        ui.waitForText("怎么开通会员")
    }
}

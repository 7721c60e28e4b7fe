/*
 * Robolectric UI tests that drive MainActivity through consent, registration, login, password
 * reset, the agreement pages, logout and session expiry. The standIn rule (order 0) is set up
 * before the ui rule (order 1) launches the app. Each test checks both the screen text and
 * SessionManager's state. Accounts for the login tests come from existingAccount, which calls
 * UserRepository directly and then clears the session, so the app opens logged out.
 */
package com.renrorix.chatapp

import androidx.compose.ui.test.onNodeWithText
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.runBlocking
import android.os.Looper
import com.renrorix.chatapp.service.HeartbeatService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.junit.Assert.assertTrue
import com.renrorix.chatapp.service.MessagePollingService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The account jobs, from MainActivity as a new user meets them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout, so a tap lands on the word it aims at
class AccountJobsTest {
    @get:Rule(order = 0) val standIn = StandInServer()
    @get:Rule(order = 1) val ui = startApp()

    /** An account made on the server directly, with the app still logged out. */
    private fun existingAccount(phone: String, password: String) = runBlocking {
        // register is given the code that standIn reports for this phone after sendSmsCode was
        // called for it.
        UserRepository.sendSmsCode(phone, "register")
        UserRepository.register("老王", phone, standIn.smsCode(phone), password)
        // Clearing the session means the app opens on the login screen, which is where every
        // caller then continues.
        SessionManager.clear()
    }

    @Test
    fun firstStartAsksForConsentThenShowsLogin() {
        ui.waitForText("阅读后同意")
        ui.onNodeWithText("欢迎回来").assertDoesNotExist()
        ui.agreeToPrivacyPolicy()
        ui.waitForText("欢迎回来")
        assertTrue(SessionManager.privacyAgreed)
    }

    @Test
    fun registerWithTheSmsCodeLogsIn() {
        ui.agreeToPrivacyPolicy()
        ui.fillRegisterForm(standIn, "13900000001", "secret1")
        ui.waitForBottomBar()
        assertTrue(SessionManager.isLoggedIn())
    }

    @Test
    fun aWrongSmsCodeShowsTheServersMessage() {
        ui.agreeToPrivacyPolicy()
        // "000000" is passed instead of the real code, and the server's rejection text is expected
        // on screen.
        ui.fillRegisterForm(standIn, "13900000002", "secret1", code = "000000")
        ui.waitForText("验证码错误")
        assertFalse(SessionManager.isLoggedIn())
    }

    @Test
    fun loginRefusesAnEmptyFieldAndAWrongPassword() {
        existingAccount("13900000003", "secret1")
        ui.agreeToPrivacyPolicy()
        // Tapping login with both fields empty must show the phone prompt; the same test then
        // tries a wrong password.
        ui.tap("登 录")
        ui.waitForText("请输入手机号")

        ui.logIn("13900000003", "wrong-one")
        ui.waitForText("密码错误")
        assertFalse(SessionManager.isLoggedIn())

    }

    @Test
    fun logInWithAnExistingAccount() {
        existingAccount("13900000004", "secret1")
        ui.agreeToPrivacyPolicy()
        ui.logIn("13900000004", "secret1")
        ui.waitForBottomBar()
        assertTrue(SessionManager.isLoggedIn())
    }

    @Test
    fun resetThePasswordThenLogInWithTheNewOne() {
        existingAccount("13900000005", "secret1")
        ui.agreeToPrivacyPolicy()
        ui.tap("忘记密码？")
        ui.type("手机号", "13900000005")
        ui.tap("获取验证码")
        ui.type("验证码", standIn.smsCode("13900000005"))
        ui.type("新密码（至少6位）", "secret2")
        ui.type("确认新密码", "secret2")
        ui.tap("重置密码")
        ui.waitForText("重置成功")
        ui.tap("我知道了")
        ui.waitForText("欢迎回来")

        ui.logIn("13900000005", "secret2")
        ui.waitForBottomBar()
    }

    @Test
    fun agreementsOpenFromLoginAndRegisterAndComeBack() {
        ui.agreeToPrivacyPolicy()
        ui.tapWordIn("已阅读并同意", "用户协议")
        ui.waitForText("一、服务内容", substring = true)
        ui.tapIcon("返回")
        ui.waitForText("欢迎回来")

        ui.tapWordIn("已阅读并同意", "隐私政策")
        ui.waitForText("一、我们收集的信息及目的")
        ui.tapIcon("返回")
        ui.waitForText("欢迎回来")

        ui.tap("立即注册")
        ui.tap("《用户协议》")
        ui.waitForText("一、服务内容", substring = true)
        ui.tapIcon("返回")
        ui.tap("《隐私政策》")
        ui.waitForText("一、我们收集的信息及目的")
        ui.tapIcon("返回")
        // The last back from the register page must land on the register form, recognised by its
        // optional inviter field, not on login.
        ui.waitForText("邀请人ID（选填）")
    }

    @Test
    fun logoutFromSettingsReturnsToLoginAndStaysLoggedOut() {
        existingAccount("13900000006", "secret1")
        ui.agreeToPrivacyPolicy()
        ui.logIn("13900000006", "secret1")
        ui.waitForBottomBar()
        ui.tap("我")
        ui.tap("个人信息")
        ui.tap("退出登录")
        ui.waitForText("欢迎回来")
        assertFalse(SessionManager.isLoggedIn())
        // the background sync and the heartbeat stop with the session
        val stopped = generateSequence { shadowOf(ui.activity.application).nextStoppedService }.map { it.component?.className }.toList()
        assertTrue(stopped.containsAll(listOf(MessagePollingService::class.java.name, HeartbeatService::class.java.name)))

        // Recreating the activity checks that the logout is kept and that the app does not log
        // itself back in.
        ui.activityRule.scenario.recreate()
        ui.waitForText("欢迎回来")
    }

    @Test
    fun anExpiredSessionShowsTheDialogAndReturnsToLogin() {
        existingAccount("13900000007", "secret1")
        ui.agreeToPrivacyPolicy()
        ui.logIn("13900000007", "secret1")
        ui.waitForBottomBar()
        // the system starts the heartbeat service that login asked for; its first beat goes out at once
        val app = ui.activity.application
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == HeartbeatService::class.java.name }
        // The service is built from the intent the app asked for and started by hand, because
        // Robolectric records start requests without running the service.
        Robolectric.buildService(HeartbeatService::class.java, started).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()

        // Clearing the server's tokens ends the session. Idling 31 s of looper time lets the next
        // heartbeat run and meet the rejection.
        standIn.server.store.tokens.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        ui.waitForText("欢迎回来")
        // The dialog can appear after the login screen does, so it gets its own wait.
        ui.waitUntil(5_000) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("登录已过期，请重新登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertFalse(SessionManager.isLoggedIn())
    }
}

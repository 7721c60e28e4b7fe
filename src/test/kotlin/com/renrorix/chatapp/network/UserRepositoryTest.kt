package com.renrorix.chatapp.network

import com.renrorix.chatapp.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The network layer against the running stand-in: envelope, token, and errors mapped to Result. */
@RunWith(RobolectricTestRunner::class)
class UserRepositoryTest {
    @get:Rule val standIn = StandInServer()

    private suspend fun register(phone: String, password: String): Result<*> {
        UserRepository.sendSmsCode(phone, "register")
        return UserRepository.register("小明", phone, standIn.smsCode(phone), password)
    }

    @Test
    fun registerLoginAndAnAuthorisedCall() = runBlocking {
        assertTrue(register("13800000001", "secret1") is Result.Success)
        // Clearing the session means the token checked below can only have come from login.
        SessionManager.clear()

        // If login fails, the cast throws, and that fails the test.
        val login = UserRepository.login("13800000001", "secret1") as Result.Success
        assertEquals("小明", login.data.name)
        assertFalse(SessionManager.getToken().isNullOrEmpty())
        assertEquals(login.data.id, SessionManager.getUserId())

        // getProfile sends the token stored by login and gets back the same user.
        val profile = UserRepository.getProfile() as Result.Success
        assertEquals(login.data.id, profile.data.id)
    }

    @Test
    fun refusalsCarryTheServersMessage() = runBlocking {
        val wrongCode = UserRepository.register("小红", "13800000002", "000000", "secret1") as Result.Error
        assertEquals("验证码错误", wrongCode.message)

        register("13800000002", "secret1")
        SessionManager.clear()
        assertEquals("密码错误", (UserRepository.login("13800000002", "nope") as Result.Error).message)

        // without a token the server refuses an authorised call
        assertTrue(UserRepository.getProfile() is Result.Error)
    }
}

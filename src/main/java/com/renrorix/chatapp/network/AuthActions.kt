package com.renrorix.chatapp.network

import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.network.dto.AgreementDTO
import com.renrorix.chatapp.network.dto.ChangePasswordRequest
import com.renrorix.chatapp.network.dto.LoginRequest
import com.renrorix.chatapp.network.dto.LoginResponse
import com.renrorix.chatapp.network.dto.RegisterRequest
import com.renrorix.chatapp.network.dto.ResetPasswordRequest
import com.renrorix.chatapp.network.dto.SendSmsCodeRequest
import com.renrorix.chatapp.network.dto.UpdateEmailRequest
import com.renrorix.chatapp.network.dto.UpdatePhoneRequest
import com.renrorix.chatapp.network.dto.UpdateProfileRequest
import okhttp3.MultipartBody

// ── 认证 / 个人资料 / 账号安全 ──

/** 登录或注册成功：保存 token 和用户信息，返回领域模型 User */
private fun UserRepository.saveLogin(resp: LoginResponse): User {
    // This runs only as dataCall's map, that is on HTTP 2xx with non-null data, so a failed login
    // or registration leaves any stored session unchanged. An exception thrown here is caught by
    // dataCall and reported through handleNetworkError.
    SessionManager.saveToken(resp.token)
    SessionManager.saveUserInfo(resp.user)
    return resp.user.toDomain()
}

/** 注册 */
internal suspend fun UserRepository.registerAction(
    name: String,
    phone: String,
    code: String,
    password: String,
    inviterId: String
): Result<User> = dataCall("注册失败", { api.register(RegisterRequest(name, phone, code, password, inviterId)) }) { saveLogin(it) }

/** 登录（isIdLogin 为 true 时 account 是 ID，否则是手机号） */
internal suspend fun UserRepository.loginAction(
    isIdLogin: Boolean,
    account: String,
    password: String
): Result<User> = dataCall("登录失败", {
    // Exactly one of phone and student_id is set, and the other is null; default Gson leaves null
    // fields out of the JSON. For example, isIdLogin=true with account "1001" sends student_id
    // "1001" and login_type "id", with no phone.
    api.login(
        LoginRequest(
            phone = if (isIdLogin) null else account,
            student_id = if (isIdLogin) account else null,
            password = password,
            login_type = if (isIdLogin) "id" else "phone"
        )
    )
}) { saveLogin(it) }

/** 获取当前用户资料 */
internal suspend fun UserRepository.getProfileAction(): Result<User> =
    dataCall("获取用户信息失败", { api.getProfile() }) { it.toDomain() }

/** 获取好友列表（User） */
internal suspend fun UserRepository.getFriendsAction(): Result<List<User>> =
    dataCall("获取好友列表失败", { api.getFriends() }) { list -> list.map { it.toDomain() } }

/** 修改资料，null 的字段不修改 */
internal suspend fun UserRepository.updateProfileAction(
    name: String?,
    avatar: String?,
    signature: String?,
    age: Int?,
    gender: String?,
    region: String?
): Result<User> = dataCall("修改失败", {
    // Default Gson drops null fields from the body, so only the non-null arguments reach the
    // server. The user returned by the server is mapped to a domain User.
    api.updateProfile(UpdateProfileRequest(name, avatar, signature, age, gender, region))
}) { it.toDomain() }

/** 修改头像（multipart） */
internal suspend fun UserRepository.updateProfileWithAvatarAction(filePart: MultipartBody.Part): Result<User> =
    dataCall("修改失败", { api.updateProfileWithAvatar(avatar = filePart) }) { it.toDomain() }

/** 退出登录：无论服务端结果如何，本地会话都会清除 */
internal suspend fun UserRepository.logoutAction(): Result<Unit> {
    // unitCall reports success only when the body code is 200. A network exception becomes a
    // Result.Error, so execution still reaches the clear below.
    val result = unitCall("退出登录失败") { api.logout() }
    // Clearing comes after the request because the logout call itself still needs the token in its
    // Authorization header.
    SessionManager.clear()
    // The caller still gets the server's error even though the local session is already gone.
    return result
}

/** 发送短信验证码 */
internal suspend fun UserRepository.sendSmsCodeAction(phone: String, type: String): Result<Unit> =
    unitCall("验证码发送失败") { api.sendSmsCode(SendSmsCodeRequest(phone, type)) }

/** 重置密码 */
internal suspend fun UserRepository.resetPasswordAction(phone: String, code: String, newPassword: String): Result<Unit> =
    unitCall("重置密码失败") { api.resetPassword(ResetPasswordRequest(phone, code, newPassword)) }

/** 获取协议内容（缓存由调用方负责） */
internal suspend fun UserRepository.getAgreementAction(key: String): Result<AgreementDTO> =
    dataCall("获取协议失败") { api.getAgreement(key) }

/** 修改密码 */
internal suspend fun UserRepository.changePasswordAction(oldPassword: String, newPassword: String): Result<Unit> =
    unitCall("修改密码失败") { api.changePassword(ChangePasswordRequest(oldPassword, newPassword)) }

/** 更换手机号 */
internal suspend fun UserRepository.updatePhoneAction(newPhone: String, code: String): Result<Unit> =
    unitCall("修改手机号失败") { api.updatePhone(UpdatePhoneRequest(newPhone, code)) }

/** 绑定/修改邮箱 */
internal suspend fun UserRepository.updateEmailAction(email: String): Result<Unit> =
    unitCall("修改邮箱失败") { api.updateEmail(UpdateEmailRequest(email)) }

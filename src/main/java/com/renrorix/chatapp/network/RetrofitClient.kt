package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.LoginRequest as LoginRequestDTO
import com.renrorix.chatapp.network.dto.LoginResponse

/**
 * 登录页的登录请求：loginType 为 "phone" 时填 phone，为 "id" 时填 studentId。
 */
data class LoginRequest(
    val phone: String?,
    val studentId: String?,
    val password: String,
    val loginType: String
)

/**
 * 登录结果：code 为 200 且 data 不为空即登录成功；否则 message 是给用户看的错误提示。
 */
data class AuthResponse(
    val code: Int,
    val message: String,
    val data: LoginResponse?
)

/**
 * 登录页使用的客户端。它与 ApiClient 走同一个服务器（ApiClient.baseUrl）和同一个接口 POST api/login。
 */
object RetrofitClient {

    val authService: AuthService = AuthService()

    class AuthService internal constructor() {
        /**
         * 只有网络异常才是 failure；服务器拒绝（非 2xx）也作为 success 返回，
         * 其中 code 为 HTTP 状态码，message 取错误体的 error，其次 message。
         */
        suspend fun login(request: LoginRequest): kotlin.Result<AuthResponse> = runCatching {
            val response = ApiClient.apiService.login(
                LoginRequestDTO(
                    phone = request.phone,
                    student_id = request.studentId,
                    password = request.password,
                    login_type = request.loginType
                )
            )
            val body = response.body()
            if (response.isSuccessful && body != null) {
                AuthResponse(body.code, body.error ?: body.message ?: "", body.data)
            } else {
                val message = UserRepository.parseError(response.errorBody()?.string())
                AuthResponse(response.code(), message ?: "登录失败(${response.code()})", null)
            }
        }
    }
}

package com.renrorix.chatapp.network

import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.network.dto.UserDTO
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** 好友详情结果：success 为 false 时 msg 是错误提示 */
data class FriendDetailResponse(
    val success: Boolean,
    val msg: String?,
    val data: FriendDetailData
)

data class FriendDetailData(val friend: FriendDetail)

/** remark 为我给好友的备注，没有时为 null */
data class FriendDetail(val remark: String?, val user: FriendUser)

/** 好友的用户资料 */
class FriendUser(private val dto: UserDTO) {
    val userName: String get() = dto.name

    fun toUser(): User = with(UserRepository) { dto.toDomain() }
}

/**
 * 按用户 id 取好友资料，走 ApiService 的 GET api/users/{id}（该接口不返回备注，remark 为 null）。
 */
object FriendRepository {
    /** 不带 token 的请求用它：没有 ApiClient 的 Authorization 拦截器 */
    private val plainClient = OkHttpClient()

    /**
     * withToken 为 false 时请求不带 Authorization 头。
     * HTTP 失败（非 2xx 或没有 data）与网络异常都返回 failure，其 message 是错误提示。
     */
    suspend fun getFriendDetail(friendId: String, withToken: Boolean): kotlin.Result<FriendDetailResponse> = runCatching {
        val api = if (withToken) {
            ApiClient.apiService
        } else {
            Retrofit.Builder()
                .baseUrl(ApiClient.baseUrl)
                .client(plainClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
        }
        val response = api.getUserById(friendId)
        val body = response.body()
        val user = body?.data
        if (!response.isSuccessful || body == null || user == null) {
            error(UserRepository.parseError(response.errorBody()?.string()) ?: "加载失败(${response.code()})")
        }
        FriendDetailResponse(
            success = body.code == 200,
            msg = body.error ?: body.message,
            data = FriendDetailData(FriendDetail(remark = null, user = FriendUser(user)))
        )
    }
}

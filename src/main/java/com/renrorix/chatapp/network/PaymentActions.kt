/*
 * Covers membership, payment config and the invite QR code. The first two pass through dataCall.
 * The QR action reads a raw byte body itself and turns HTTP failures or exceptions into
 * Result.Error.
 */
package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.MembershipDTO
import com.renrorix.chatapp.network.dto.OpenMembershipReq

// ── 会员、支付与邀请 ──

/** 开通/续费会员 */
internal suspend fun UserRepository.openMembershipAction(plan: String): Result<MembershipDTO> =
    dataCall("开通失败") { api.openMembership(OpenMembershipReq(plan)) }

/** 获取支付配置 */
internal suspend fun UserRepository.getPaymentConfigAction(): Result<Map<String, String>> =
    dataCall("获取支付配置失败") { api.getPaymentConfig() }

/** 获取邀请二维码图片（原始字节，不是 ApiResponse 信封） */
internal suspend fun UserRepository.getInviteQRCodeBytesAction(size: Int): Result<ByteArray> = try {
    val response = api.getInviteQRCode(size)
    val body = response.body()
    // A 2xx status with no body takes the else branch, so it gets the parsed error body or the
    // fixed text.
    if (response.isSuccessful && body != null) {
        // The streamed body must be closed once read.
        Result.Success(body.use { it.bytes() })
    } else {
        Result.Error(parseError(response.errorBody()?.string()) ?: "获取二维码失败")
    }
} catch (e: Exception) {
    Result.Error(handleNetworkError(e))
}

/*
 * Declares the app's HTTP API as a Retrofit interface. Retrofit turns each suspend method into one
 * request on a relative path under "api/", resolved against the base URL of the Retrofit instance
 * that creates it. Every method but getInviteQRCode returns Response<ApiResponse<T>>, so the
 * caller checks two things: the HTTP status on Response, then the server's own envelope inside the
 * body. getInviteQRCode returns the raw streamed body instead. The methods cover accounts, friends
 * and friend requests, the blacklist, one-to-one chats, uploads, membership and payment, posts,
 * groups and invitations, nearby users, push, customer service and the admin console. Where an id
 * travels (path segment, query value or body field) differs from endpoint to endpoint, so each
 * call is written to match its route.
 */
package com.renrorix.chatapp.network

import com.google.gson.JsonElement
import com.renrorix.chatapp.network.dto.AddBlacklistReq
import com.renrorix.chatapp.network.dto.AddCommentReq
import com.renrorix.chatapp.network.dto.AdminChatDTO
import com.renrorix.chatapp.network.dto.AdminGroupDTO
import com.renrorix.chatapp.network.dto.AdminMessageDTO
import com.renrorix.chatapp.network.dto.AdminUserListResponse
import com.renrorix.chatapp.network.dto.AgreementDTO
import com.renrorix.chatapp.network.dto.ApiResponse
import com.renrorix.chatapp.network.dto.BadgeRefreshRequest
import com.renrorix.chatapp.network.dto.BlacklistCheckDTO
import com.renrorix.chatapp.network.dto.BlacklistUserDTO
import com.renrorix.chatapp.network.dto.ChangePasswordRequest
import com.renrorix.chatapp.network.dto.ChatConversationDTO
import com.renrorix.chatapp.network.dto.ChatMessageDTO
import com.renrorix.chatapp.network.dto.ChatMessageListResponse
import com.renrorix.chatapp.network.dto.ChatMessageRequest
import com.renrorix.chatapp.network.dto.CheckContactsRequest
import com.renrorix.chatapp.network.dto.CheckContactsResult
import com.renrorix.chatapp.network.dto.ClearChatReq
import com.renrorix.chatapp.network.dto.ClearGroupReq
import com.renrorix.chatapp.network.dto.ComplaintIdDTO
import com.renrorix.chatapp.network.dto.CreateComplaintRequest
import com.renrorix.chatapp.network.dto.CreateGroupReq
import com.renrorix.chatapp.network.dto.CreateGroupResultDTO
import com.renrorix.chatapp.network.dto.CreateOrderReq
import com.renrorix.chatapp.network.dto.CreatePostReq
import com.renrorix.chatapp.network.dto.DeleteAccountRequest
import com.renrorix.chatapp.network.dto.ForwardGroupMessageReq
import com.renrorix.chatapp.network.dto.ForwardMessageReq
import com.renrorix.chatapp.network.dto.FriendDTO
import com.renrorix.chatapp.network.dto.FriendRequestDTO
import com.renrorix.chatapp.network.dto.FriendSettingDTO
import com.renrorix.chatapp.network.dto.GetOrCreateChatDTO
import com.renrorix.chatapp.network.dto.GetOrCreateChatReq
import com.renrorix.chatapp.network.dto.GroupConversationDTO
import com.renrorix.chatapp.network.dto.GroupDetailDTO
import com.renrorix.chatapp.network.dto.GroupInvitationDTO
import com.renrorix.chatapp.network.dto.GroupJoinRequestDTO
import com.renrorix.chatapp.network.dto.GroupMessageDTO
import com.renrorix.chatapp.network.dto.GroupSearchDTO
import com.renrorix.chatapp.network.dto.InvitationStatsDTO
import com.renrorix.chatapp.network.dto.JoinGroupResult
import com.renrorix.chatapp.network.dto.LikeResultDTO
import com.renrorix.chatapp.network.dto.ListResultDTO
import com.renrorix.chatapp.network.dto.LoginRequest
import com.renrorix.chatapp.network.dto.LoginResponse
import com.renrorix.chatapp.network.dto.MembershipDTO
import com.renrorix.chatapp.network.dto.MyCommentListResponse
import com.renrorix.chatapp.network.dto.NearbyUserDTO
import com.renrorix.chatapp.network.dto.OSSPresignDTO
import com.renrorix.chatapp.network.dto.OSSPresignRequest
import com.renrorix.chatapp.network.dto.OpenMembershipReq
import com.renrorix.chatapp.network.dto.OrderDTO
import com.renrorix.chatapp.network.dto.OutgoingFriendRequestDTO
import com.renrorix.chatapp.network.dto.PayResultDTO
import com.renrorix.chatapp.network.dto.PostCommentDTO
import com.renrorix.chatapp.network.dto.PostDTO
import com.renrorix.chatapp.network.dto.PostDetailDTO
import com.renrorix.chatapp.network.dto.PostListResponse
import com.renrorix.chatapp.network.dto.ProcessRequestReq
import com.renrorix.chatapp.network.dto.PushTokenRequest
import com.renrorix.chatapp.network.dto.RecallEventDTO
import com.renrorix.chatapp.network.dto.RecallMessageResponse
import com.renrorix.chatapp.network.dto.RegisterRequest
import com.renrorix.chatapp.network.dto.ResetPasswordRequest
import com.renrorix.chatapp.network.dto.SendFriendRequestReq
import com.renrorix.chatapp.network.dto.SendGroupMessageRequest
import com.renrorix.chatapp.network.dto.SendGroupMessageWithQuoteRequest
import com.renrorix.chatapp.network.dto.SendMessageRequest
import com.renrorix.chatapp.network.dto.SendMessageWithQuoteRequest
import com.renrorix.chatapp.network.dto.SendSmsCodeRequest
import com.renrorix.chatapp.network.dto.ServiceChatMessageDTO
import com.renrorix.chatapp.network.dto.SetFriendBlacklistReq
import com.renrorix.chatapp.network.dto.SetFriendMuteReq
import com.renrorix.chatapp.network.dto.SetMemberRequest
import com.renrorix.chatapp.network.dto.SetMuteRequest
import com.renrorix.chatapp.network.dto.SyncGroupMessagesDTO
import com.renrorix.chatapp.network.dto.SyncMessagesDTO
import com.renrorix.chatapp.network.dto.UpdateEmailRequest
import com.renrorix.chatapp.network.dto.UpdateFriendRemarkReq
import com.renrorix.chatapp.network.dto.UpdateGroupRemarkReq
import com.renrorix.chatapp.network.dto.UpdatePhoneRequest
import com.renrorix.chatapp.network.dto.UpdateProfileRequest
import com.renrorix.chatapp.network.dto.UpdateVerifyJoinRequest
import com.renrorix.chatapp.network.dto.UploadAvatarDTO
import com.renrorix.chatapp.network.dto.UploadImageDTO
import com.renrorix.chatapp.network.dto.UserDTO
import com.renrorix.chatapp.network.dto.UserSettingDTO
import com.renrorix.chatapp.network.dto.VersionInfoDTO

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface ApiService {
    /**
     * Registration answers with the same LoginResponse payload as login, so a successful sign-up
     * gives the caller what a login would. The converter registered with Retrofit serializes
     * RegisterRequest into the body. Unlike login, this call sends no X-Device-Name or
     * X-Device-Model headers, so only the login route receives device identification.
     */
    @POST("api/register")
    suspend fun register(@Body request: RegisterRequest): Response<ApiResponse<LoginResponse>>

    /**
     * Both device headers default to "Android" when a Kotlin caller omits them, so the server
     * always receives the pair. OkHttp checks header values before sending. Values are limited to
     * tab and printable ASCII, so passing something like a raw device model string with other
     * characters throws IllegalArgumentException instead of reaching the server. The reply carries
     * the same LoginResponse shape as register.
     */
    @POST("api/login")
    suspend fun login(
        @Body request: LoginRequest,
        @Header("X-Device-Name") deviceName: String = "Android",
        @Header("X-Device-Model") deviceModel: String = "Android"
    ): Response<ApiResponse<LoginResponse>>

    /**
     * The payload type is Unit, so the caller learns only whether the send worked, from the HTTP
     * status and the envelope. No code or expiry comes back. Other calls that take a code, such as
     * resetPassword and updatePhone, carry it in their own request DTOs, and this interface does
     * not tie them to each other.
     */
    @POST("api/sms/send")
    suspend fun sendSmsCode(@Body request: SendSmsCodeRequest): Response<ApiResponse<Unit>>

    /**
     * No user id is passed, so which account comes back is decided by the server from the request
     * itself, not from any argument here. It returns the same UserDTO type as updateProfile,
     * updateProfileWithAvatar and getUserById, so one model serves the caller's own profile and
     * other users' profiles.
     */
    @GET("api/profile")
    suspend fun getProfile(): Response<ApiResponse<UserDTO>>

    /**
     * The PUT goes to the same "api/profile" route as updateProfileWithAvatar. This variant sends
     * a converter-serialized body, and the other sends multipart parts. The server must tell the
     * two apart by content type. Both return the updated UserDTO, so the caller can replace its
     * cached profile with the response instead of merging the fields it sent.
     */
    @PUT("api/profile")
    suspend fun updateProfile(@Body request: UpdateProfileRequest): Response<ApiResponse<UserDTO>>

    /** 修改昵称/签名/头像/年龄/性别/地区（multipart，头像为可选文件） */
    @Multipart
    @PUT("api/profile")
    suspend fun updateProfileWithAvatar(
        @Part avatar: MultipartBody.Part? = null,
        @Part name: MultipartBody.Part? = null,
        @Part signature: MultipartBody.Part? = null,
        @Part age: MultipartBody.Part? = null,
        @Part gender: MultipartBody.Part? = null,
        @Part region: MultipartBody.Part? = null,
    ): Response<ApiResponse<UserDTO>>

    @GET("api/users/{id}")
    suspend fun getUserById(@Path("id") id: String): Response<ApiResponse<UserDTO>>

    /**
     * The logout request sends no body and gets a Unit payload. The signal that the session ended
     * comes from the status and envelope, not from any returned data. Clearing locally stored
     * credentials is not done here and has to happen in the caller, whatever the server answers.
     */
    @POST("api/logout")
    suspend fun logout(): Response<ApiResponse<Unit>>

    /** 重置密码 */
    @POST("api/password/reset")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): Response<ApiResponse<Unit>>

    /** 修改密码 */
    @PUT("api/password")
    suspend fun changePassword(@Body request: ChangePasswordRequest): Response<ApiResponse<Unit>>

    /** 更新邮箱 */
    @PUT("api/email")
    suspend fun updateEmail(@Body request: UpdateEmailRequest): Response<ApiResponse<Unit>>

    /** 更新手机号 */
    @PUT("api/phone")
    suspend fun updatePhone(@Body request: UpdatePhoneRequest): Response<ApiResponse<Unit>>

    /** 注销账号 */
    @POST("api/account/delete")
    suspend fun deleteAccount(@Body request: DeleteAccountRequest): Response<ApiResponse<Unit>>

    /** 搜索用户 */
    @GET("api/users/search")
    suspend fun searchUser(@Query("keyword") keyword: String): Response<ApiResponse<List<FriendDTO>>>

    /** 获取好友列表 */
    @GET("api/contacts")
    suspend fun listContacts(): Response<ApiResponse<List<FriendDTO>>>

    /** 获取好友列表 */
    @GET("api/friends")
    suspend fun getFriends(): Response<ApiResponse<List<UserDTO>>>

    /** 获取好友设置 */
    @GET("api/friends/{friend_id}/setting")
    suspend fun getFriendSetting(@Path("friend_id") friendId: String): Response<ApiResponse<FriendSettingDTO>>

    /** 设置好友备注 */
    @PUT("api/friends/remark")
    suspend fun updateFriendRemark(@Body req: UpdateFriendRemarkReq): Response<ApiResponse<Unit>>

    /** 设置好友静音 */
    @PUT("api/friends/mute")
    suspend fun setFriendMute(@Body req: SetFriendMuteReq): Response<ApiResponse<Unit>>

    /** 设置好友黑名单 */
    @PUT("api/friends/blacklist")
    suspend fun setFriendBlacklist(@Body req: SetFriendBlacklistReq): Response<ApiResponse<Unit>>

    /** 删除好友 */
    @DELETE("api/friends/{friend_id}")
    suspend fun deleteFriend(@Path("friend_id") friendId: String): Response<ApiResponse<Unit>>

    /** 发送好友申请 */
    @POST("api/friend_requests")
    suspend fun sendFriendRequest(@Body req: SendFriendRequestReq): Response<ApiResponse<Unit>>

    /** 获取好友申请 */
    @GET("api/friend_requests")
    suspend fun listFriendRequests(): Response<ApiResponse<List<FriendRequestDTO>>>

    /** 同意好友申请 */
    @POST("api/friend_requests/accept")
    suspend fun acceptFriendRequest(@Body req: ProcessRequestReq): Response<ApiResponse<Unit>>

    /** 拒绝好友申请 */
    @POST("api/friend_requests/reject")
    suspend fun rejectFriendRequest(@Body req: ProcessRequestReq): Response<ApiResponse<Unit>>

    /** 删除好友申请 */
    @DELETE("api/friend_requests")
    suspend fun deleteFriendRequest(@Query("request_id") requestId: String): Response<ApiResponse<Unit>>

    /** 标记好友申请已读 */
    @PUT("api/friend_requests/{request_id}/read")
    suspend fun markFriendRequestRead(@Path("request_id") requestId: String): Response<ApiResponse<Unit>>

    /** 获取我发起的好友申请 */
    @GET("api/friend_requests/outgoing")
    suspend fun listOutgoingFriendRequests(): Response<ApiResponse<List<OutgoingFriendRequestDTO>>>

    /** 添加黑名单 */
    @POST("api/blacklist")
    suspend fun addBlacklist(@Body req: AddBlacklistReq): Response<ApiResponse<Unit>>

    /** 移除黑名单 */
    @DELETE("api/blacklist/{user_id}")
    suspend fun removeBlacklist(@Path("user_id") userId: String): Response<ApiResponse<Unit>>

    /** 获取黑名单列表 */
    @GET("api/blacklist")
    suspend fun listBlacklist(): Response<ApiResponse<List<BlacklistUserDTO>>>

    /** 检查黑名单状态 */
    @GET("api/blacklist/check")
    suspend fun checkBlacklist(@Query("target_id") targetId: String): Response<ApiResponse<BlacklistCheckDTO>>

    /**
     * Settings are read as a typed UserSettingDTO but written through updateSettings as a loose
     * map. The field names the converter produces when reading are therefore not checked against
     * the keys the caller writes. A key must match the server's spelling to take effect.
     */
    @GET("api/settings")
    suspend fun getSettings(): Response<ApiResponse<UserSettingDTO>>

    @PUT("api/settings")
    suspend fun updateSettings(@Body settings: Map<String, @JvmSuppressWildcards Any>): Response<ApiResponse<Unit>>

    @POST("api/upload/avatar")
    @Multipart
    suspend fun uploadAvatar(@Part file: MultipartBody.Part): Response<ApiResponse<UploadAvatarDTO>>

    /**
     * The chat list takes no paging or cursor parameters, so one call returns whatever list the
     * server sends. Group conversations come separately from listGroups as GroupConversationDTO. A
     * combined inbox therefore needs both calls.
     */
    @GET("api/chats")
    suspend fun listChats(): Response<ApiResponse<List<ChatConversationDTO>>>

    /**
     * This is a POST because the call may create the conversation on the server. Repeated calls
     * with the same request are meant to resolve to one chat, not to make duplicates. The
     * chat-level calls that follow (deleteChat, markChatRead, pinChat, setChatMute) and
     * listMessages all name the conversation with a chat_id query value instead of a path segment.
     */
    @POST("api/chats/get_or_create")
    suspend fun getOrCreateChat(@Body req: GetOrCreateChatReq): Response<ApiResponse<GetOrCreateChatDTO>>

    /** 删除单聊记录 */
    @DELETE("api/chats")
    suspend fun deleteChat(@Query("chat_id") chatId: String): Response<ApiResponse<Unit>>

    /** 标记单聊为已读 */
    @PUT("api/chats/read")
    suspend fun markChatRead(@Query("chat_id") chatId: String): Response<ApiResponse<Unit>>

    /** 置顶/取消单聊 */
    @PUT("api/chats/pin")
    suspend fun pinChat(
        @Query("chat_id") chatId: String,
        @Query("pinned") pinned: Boolean,
    ): Response<ApiResponse<Unit>>

    /** 单聊免打扰 */
    @PUT("api/chats/mute")
    suspend fun setChatMute(
        @Query("chat_id") chatId: String,
        @Query("muted") muted: Boolean,
    ): Response<ApiResponse<Unit>>

    /**
     * The chat is named by the chat_id query. No page, size or time bound is sent, so the reply is
     * the full list the server chooses to return. For catching up after a known point,
     * syncMessages takes an after_time query and returns SyncMessagesDTO across chats instead.
     */
    @GET("api/messages")
    suspend fun listMessages(@Query("chat_id") chatId: String): Response<ApiResponse<List<ChatMessageDTO>>>

    /**
     * The call returns a ChatMessageDTO, not Unit, so the caller gets the server's version of the
     * sent message back. A locally shown pending message can be replaced with it. forwardMessage
     * and sendMessageWithQuote return the same type, so all three sending paths give the caller
     * one message model.
     */
    @POST("api/messages")
    suspend fun sendMessage(@Body request: SendMessageRequest): Response<ApiResponse<ChatMessageDTO>>

    /**
     * Quoted replies use a separate route and request type, not an optional field on
     * SendMessageRequest. Choosing the quote path therefore means building
     * SendMessageWithQuoteRequest. Group chats mirror this with sendGroupMessageWithQuote on
     * "api/group_messages/quote", which returns GroupMessageDTO.
     */
    @POST("api/messages/quote")
    suspend fun sendMessageWithQuote(@Body request: SendMessageWithQuoteRequest): Response<ApiResponse<ChatMessageDTO>>

    /** 转发消息 */
    @POST("api/messages/forward")
    suspend fun forwardMessage(@Body req: ForwardMessageReq): Response<ApiResponse<ChatMessageDTO>>

    /** 撤回消息 */
    @PUT("api/messages/recall")
    suspend fun recallMessage(@Query("message_id") messageId: String): Response<ApiResponse<RecallMessageResponse>>

    /** 删除消息 */
    @DELETE("api/messages/{message_id}")
    suspend fun deleteMessage(@Path("message_id") messageId: String): Response<ApiResponse<Unit>>

    /** 销毁阅后即焚消息 */
    @POST("api/messages/{message_id}/burn")
    suspend fun burnMessage(@Path("message_id") messageId: String): Response<ApiResponse<Unit>>

    /** 标记阅后即焚消息已阅 */
    @POST("api/messages/{message_id}/burn_view")
    suspend fun markBurnMessageViewed(@Path("message_id") messageId: String): Response<ApiResponse<Unit>>

    /** 清空单聊消息 */
    @POST("api/messages/clear_chat")
    suspend fun clearChatMessages(@Body req: ClearChatReq): Response<ApiResponse<Unit>>

    /** 增量同步单聊消息 */
    @GET("api/messages/sync")
    suspend fun syncMessages(@Query("after_time") afterTime: String): Response<ApiResponse<SyncMessagesDTO>>

    /** 获取撤回事件 */
    @GET("api/recall_events")
    suspend fun getRecallEvents(@Query("since") since: String = ""): Response<ApiResponse<List<RecallEventDTO>>>

    /** 上传图片文件（multipart） */
    @POST("api/messages/upload_image")
    @Multipart
    suspend fun uploadImage(
        @Query("scope") scope: String,
        @Part file: MultipartBody.Part,
    ): Response<ApiResponse<UploadImageDTO>>

    /** 上传视频文件（multipart） */
    @POST("api/messages/upload_video")
    @Multipart
    suspend fun uploadVideo(
        @Query("scope") scope: String,
        @Part file: MultipartBody.Part,
    ): Response<ApiResponse<UploadImageDTO>>

    /** 上传语音文件（multipart，附带时长） */
    @POST("api/messages/upload_voice")
    @Multipart
    suspend fun uploadVoice(
        @Query("scope") scope: String,
        @Part file: MultipartBody.Part,
        @Part("duration") duration: RequestBody,
    ): Response<ApiResponse<UploadImageDTO>>

    /** 获取OSS预签名地址 */
    @POST("api/messages/oss_presign")
    suspend fun getOSSPresignURL(@Body request: OSSPresignRequest): Response<ApiResponse<OSSPresignDTO>>

    /** 批量检查注册用户（通讯录匹配） */
    @POST("api/contacts/check")
    suspend fun checkRegisteredContacts(@Body request: CheckContactsRequest): Response<ApiResponse<CheckContactsResult>>

    /** 心跳 */
    @POST("api/heartbeat")
    suspend fun heartbeat(): Response<ApiResponse<Unit>>

    /** 获取网站配置 */
    @GET("api/website/config")
    suspend fun getWebsiteConfig(): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    /** 检查版本更新 */
    @GET("api/client/check_version")
    suspend fun checkUpdate(
        @Query("version_code") versionCode: Int,
    ): Response<ApiResponse<VersionInfoDTO>>

    /** 获取协议/文档 */
    @GET("api/agreements/{key}")
    suspend fun getAgreement(@Path("key") key: String): Response<ApiResponse<AgreementDTO>>

    /** 获取我的会员状态 */
    @GET("api/membership")
    suspend fun getMembership(): Response<ApiResponse<MembershipDTO>>

    /** 开通会员 */
    @POST("api/membership/open")
    suspend fun openMembership(@Body req: OpenMembershipReq): Response<ApiResponse<MembershipDTO>>

    /** 获取支付配置 */
    @GET("api/payment/config")
    suspend fun getPaymentConfig(): Response<ApiResponse<Map<String, String>>>

    /** 创建支付订单 */
    @POST("api/payment/create_order")
    suspend fun createOrder(@Body req: CreateOrderReq): Response<ApiResponse<OrderDTO>>

    /** 我的订单列表 */
    @GET("api/payment/orders")
    suspend fun getOrders(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
    ): Response<ApiResponse<JsonElement>>

    /** 确认支付结果 */
    @POST("api/payment/pay_result")
    suspend fun confirmPayResult(@Body req: Map<String, @JvmSuppressWildcards Any>): Response<ApiResponse<PayResultDTO>>

    // ============ 社交广场 ============

    /** 创建帖子 */
    @POST("api/posts")
    suspend fun createPost(@Body req: CreatePostReq): Response<ApiResponse<PostDTO>>

    /** 上传帖子图片（multipart） */
    @Multipart
    @POST("api/posts/upload_image")
    suspend fun uploadPostImage(@Part file: MultipartBody.Part): Response<ApiResponse<UploadImageDTO>>

    /** 获取帖子列表（分页） */
    @GET("api/posts")
    suspend fun listPosts(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
    ): Response<ApiResponse<PostListResponse>>

    /** 获取帖子详情 */
    @GET("api/posts/{post_id}")
    suspend fun getPostDetail(
        @Path("post_id") postId: String,
    ): Response<ApiResponse<PostDetailDTO>>

    /** 删除帖子 */
    @DELETE("api/posts/{post_id}")
    suspend fun deletePost(@Path("post_id") postId: String): Response<ApiResponse<Unit>>

    /** 点赞 */
    @POST("api/posts/{post_id}/like")
    suspend fun likePost(@Path("post_id") postId: String): Response<ApiResponse<LikeResultDTO>>

    /** 发表评论 */
    @POST("api/posts/{post_id}/comments")
    suspend fun addComment(
        @Path("post_id") postId: String,
        @Body req: AddCommentReq,
    ): Response<ApiResponse<PostCommentDTO>>

    /** 获取评论列表（分页） */
    @GET("api/posts/{post_id}/comments")
    suspend fun listPostComments(
        @Path("post_id") postId: String,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
    ): Response<ApiResponse<ListResultDTO<PostCommentDTO>>>

    /** 搜索群聊 */
    @GET("api/groups/search")
    suspend fun searchGroup(@Query("keyword") keyword: String): Response<ApiResponse<List<GroupSearchDTO>>>

    /** 获取我的群聊列表 */
    @GET("api/groups")
    suspend fun listGroups(): Response<ApiResponse<List<GroupConversationDTO>>>

    /** 获取指定群聊详情 */
    @GET("api/group_detail")
    suspend fun getGroupDetail(@Query("group_id") groupId: String): Response<ApiResponse<GroupDetailDTO>>

    /** 创建群聊 */
    @POST("api/groups")
    suspend fun createGroup(@Body req: CreateGroupReq): Response<ApiResponse<CreateGroupResultDTO>>

    /** 加入群聊 */
    @POST("api/groups/{group_id}/join")
    suspend fun joinGroup(@Path("group_id") groupId: String): Response<ApiResponse<JoinGroupResult>>

    /** 获取进群申请列表 */
    @GET("api/groups/{group_id}/join_requests")
    suspend fun listGroupJoinRequests(@Path("group_id") groupId: String): Response<ApiResponse<List<GroupJoinRequestDTO>>>

    /** 通过进群申请 */
    @POST("api/group_join_requests/{request_id}/approve")
    suspend fun approveGroupJoinRequest(@Path("request_id") requestId: String): Response<ApiResponse<Unit>>

    /** 拒绝进群申请 */
    @POST("api/group_join_requests/{request_id}/reject")
    suspend fun rejectGroupJoinRequest(@Path("request_id") requestId: String): Response<ApiResponse<Unit>>

    /** 获取全部进群申请 */
    @GET("api/group_join_requests")
    suspend fun listAllGroupJoinRequests(): Response<ApiResponse<List<GroupJoinRequestDTO>>>

    /** 标记进群申请已读 */
    @PUT("api/group_join_requests/{request_id}/read")
    suspend fun markGroupJoinRequestRead(@Path("request_id") requestId: String): Response<ApiResponse<Unit>>

    /** 删除进群申请 */
    @DELETE("api/group_join_requests/{request_id}")
    suspend fun deleteGroupJoinRequest(@Path("request_id") requestId: String): Response<ApiResponse<Unit>>

    /** 添加群管理员 */
    @PUT("api/groups/{group_id}/admins")
    suspend fun addGroupAdmin(@Path("group_id") groupId: String, @Body request: Map<String, String>): Response<ApiResponse<Unit>>

    /** 移除群管理员 */
    @PUT("api/groups/{group_id}/admins/remove")
    suspend fun removeGroupAdmin(@Path("group_id") groupId: String, @Body request: Map<String, String>): Response<ApiResponse<Unit>>

    /** 转让群主 */
    @PUT("api/groups/{group_id}/transfer")
    suspend fun transferGroupOwner(@Path("group_id") groupId: String, @Body request: Map<String, String>): Response<ApiResponse<Unit>>

    /** 添加群成员 */
    @POST("api/groups/{group_id}/members")
    suspend fun addGroupMember(@Path("group_id") groupId: String, @Body request: Map<String, String>): Response<ApiResponse<Unit>>

    /** 移除群成员 */
    @DELETE("api/groups/{group_id}/members/{user_id}")
    suspend fun removeGroupMember(@Path("group_id") groupId: String, @Path("user_id") userId: String): Response<ApiResponse<Unit>>

    /** 群设置：验证方式 */
    @PUT("api/groups/{group_id}/verify_join")
    suspend fun updateGroupVerifyJoin(@Path("group_id") groupId: String, @Body request: UpdateVerifyJoinRequest): Response<ApiResponse<Unit>>

    /** 群设置：修改群名称 */
    @PUT("api/groups/{group_id}/name")
    suspend fun updateGroupName(@Path("group_id") groupId: String, @Body request: Map<String, String>): Response<ApiResponse<Unit>>

    /** 群设置：修改群公告 */
    @PUT("api/groups/{group_id}/announcement")
    suspend fun updateGroupAnnouncement(@Path("group_id") groupId: String, @Body request: Map<String, String>): Response<ApiResponse<Unit>>

    /** 群设置：修改群头像 */
    @PUT("api/groups/{group_id}/avatar")
    suspend fun updateGroupAvatar(@Path("group_id") groupId: String, @Body request: Map<String, String>): Response<ApiResponse<Unit>>

    /** 群设置：解散群 */
    @DELETE("api/groups/{group_id}/dissolve")
    suspend fun dissolveGroupChat(@Path("group_id") groupId: String): Response<ApiResponse<Unit>>

    /** 群设置：删除群聊 */
    @DELETE("api/groups")
    suspend fun deleteGroupChat(@Query("group_id") groupId: String): Response<ApiResponse<Unit>>

    /** 群设置：置顶/取消群聊 */
    @PUT("api/groups/pin")
    suspend fun pinGroup(
        @Query("group_id") groupId: String,
        @Query("pinned") pinned: Boolean,
    ): Response<ApiResponse<Unit>>

    /** 群设置：群消息免打扰 */
    @PUT("api/groups/mute")
    suspend fun setGroupMute(
        @Query("group_id") groupId: String,
        @Query("muted") muted: Boolean,
    ): Response<ApiResponse<Unit>>

    /** 群设置：修改群聊我的备注 */
    @PUT("api/groups/remark")
    suspend fun updateGroupRemark(@Body req: UpdateGroupRemarkReq): Response<ApiResponse<Unit>>

    /** 获取群消息 */
    @GET("api/group_messages")
    suspend fun listGroupMessages(@Query("group_id") groupId: String): Response<ApiResponse<List<GroupMessageDTO>>>

    /** 发送群消息 */
    @POST("api/group_messages")
    suspend fun sendGroupMessage(@Body request: SendGroupMessageRequest): Response<ApiResponse<GroupMessageDTO>>

    /** 发送群引用消息 */
    @POST("api/group_messages/quote")
    suspend fun sendGroupMessageWithQuote(@Body request: SendGroupMessageWithQuoteRequest): Response<ApiResponse<GroupMessageDTO>>

    /** 转发群消息 */
    @POST("api/group_messages/forward")
    suspend fun forwardGroupMessage(@Body req: ForwardGroupMessageReq): Response<ApiResponse<GroupMessageDTO>>

    /** 撤回群消息 */
    @PUT("api/group_messages/recall")
    suspend fun recallGroupMessage(@Query("message_id") messageId: String): Response<ApiResponse<RecallMessageResponse>>

    /** 删除群消息 */
    @DELETE("api/group_messages/{message_id}")
    suspend fun deleteGroupMessage(@Path("message_id") messageId: String): Response<ApiResponse<Unit>>

    /** 销毁群阅后即焚消息 */
    @POST("api/group_messages/{message_id}/burn")
    suspend fun burnGroupMessage(@Path("message_id") messageId: String): Response<ApiResponse<Unit>>

    /** 标记群阅后即焚消息已阅 */
    @POST("api/group_messages/{message_id}/burn_view")
    suspend fun markGroupBurnMessageViewed(@Path("message_id") messageId: String): Response<ApiResponse<Unit>>

    /** 标记群消息为已读 */
    @PUT("api/groups/read")
    suspend fun markGroupRead(@Query("group_id") groupId: String): Response<ApiResponse<Unit>>

    /** 清空群聊消息 */
    @POST("api/group_messages/clear_group")
    suspend fun clearGroupChatMessages(@Body req: ClearGroupReq): Response<ApiResponse<Unit>>

    /** 增量同步群消息 */
    @GET("api/group_messages/sync")
    suspend fun syncGroupMessages(@Query("after_time") afterTime: String): Response<ApiResponse<SyncGroupMessagesDTO>>

    // ============ 群邀请通知 ============

    /** 获取群邀请列表 */
    @GET("api/group_invitations")
    suspend fun listGroupInvitations(): Response<ApiResponse<List<GroupInvitationDTO>>>

    /** 接受群邀请 */
    @POST("api/group_invitations/accept")
    suspend fun acceptGroupInvitation(@Body req: ProcessRequestReq): Response<ApiResponse<Unit>>

    /** 拒绝群邀请 */
    @POST("api/group_invitations/reject")
    suspend fun rejectGroupInvitation(@Body req: ProcessRequestReq): Response<ApiResponse<Unit>>

    /** 删除群邀请 */
    @DELETE("api/group_invitations")
    suspend fun deleteGroupInvitation(@Query("invitation_id") invitationId: String): Response<ApiResponse<Unit>>

    /** 标记群邀请已读 */
    @PUT("api/group_invitations/{invitation_id}/read")
    suspend fun markGroupInvitationRead(@Path("invitation_id") invitationId: String): Response<ApiResponse<Unit>>

    /** 获取附近的用户 */
    @GET("api/nearby")
    suspend fun listNearbyUsers(
        @Query("gender") gender: String = "全部",
        @Query("min_age") minAge: Int = 0,
        @Query("max_age") maxAge: Int = 0,
        @Query("lat") lat: Double = 0.0,
        @Query("lng") lng: Double = 0.0,
    ): Response<ApiResponse<List<NearbyUserDTO>>>

    /** 记录转发分享次数 */
    @POST("api/nearby/share")
    suspend fun recordNearbyShare(): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    /** 获取我的转发分享次数 */
    @GET("api/nearby/share_status")
    suspend fun getNearbyShareStatus(): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    /** 更新推送 token */
    @POST("api/push/token")
    suspend fun updatePushToken(@Body request: PushTokenRequest): Response<ApiResponse<Unit>>

    /** 推送徽标 */
    @POST("api/push/badge")
    suspend fun pushBadge(@Body request: BadgeRefreshRequest): Response<ApiResponse<Unit>>

    // ============ 客服聊天 ============

    /** 获取客服聊天消息 */
    @GET("api/customer_service/messages")
    suspend fun listChatMessages(): Response<ApiResponse<ChatMessageListResponse>>

    /** 发送客服消息 */
    @POST("api/customer_service/messages")
    suspend fun sendChatMessage(@Body req: ChatMessageRequest): Response<ApiResponse<ServiceChatMessageDTO>>

    /** 标记客服消息已读 */
    @PUT("api/customer_service/read")
    suspend fun markServiceChatRead(): Response<ApiResponse<Unit>>

    /** 获取客服未读消息数 */
    @GET("api/customer_service/unread_count")
    suspend fun getServiceChatUnreadCount(): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    // ============ 客服工单/投诉 ============

    /** 创建投诉/工单 */
    @POST("api/complaints")
    suspend fun createComplaint(@Body request: CreateComplaintRequest): Response<ApiResponse<ComplaintIdDTO>>

    // ============ 管理后台 ============

    /** 获取管理后台状态 */
    @GET("api/admin/status")
    suspend fun getAdminStatus(): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    /** 管理后台：用户列表（分页） */
    @GET("api/admin/users")
    suspend fun adminListUsers(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
    ): Response<ApiResponse<AdminUserListResponse>>

    /** 管理后台：设置会员 */
    @PUT("api/admin/member")
    suspend fun adminSetMember(@Body request: SetMemberRequest): Response<ApiResponse<Unit>>

    /** 管理后台：设置禁言 */
    @PUT("api/admin/mute")
    suspend fun adminSetMute(@Body request: SetMuteRequest): Response<ApiResponse<Unit>>

    /** 管理后台：会话列表 */
    @GET("api/admin/chats")
    suspend fun adminListChats(): Response<ApiResponse<List<AdminChatDTO>>>

    /** 管理后台：群聊列表 */
    @GET("api/admin/groups")
    suspend fun adminListGroups(): Response<ApiResponse<List<AdminGroupDTO>>>

    /** 管理后台：会话消息 */
    @GET("api/admin/messages")
    suspend fun adminGetMessages(@Query("chat_id") chatID: String): Response<ApiResponse<List<AdminMessageDTO>>>

    /** 获取邀请二维码 */
    @GET("api/invite/qrcode")
    @Streaming
    suspend fun getInviteQRCode(
        @Query("size") size: Int = 512,
    ): Response<ResponseBody>

    /** 获取邀请统计 */
    @GET("api/invite/stats")
    suspend fun getInviteStats(): Response<ApiResponse<InvitationStatsDTO>>

    /** 获取全部群聊 */
    @GET("api/groups/all")
    suspend fun listAllGroups(): Response<ApiResponse<List<GroupConversationDTO>>>

    // ============ 用户会话 ============

    /** 清空全部聊天数据 */
    @POST("api/messages/clear_all")
    suspend fun clearAllChatData(): Response<ApiResponse<Unit>>

    // ============ 我的帖子/转发/评论 ============

    /** 我发布的帖子列表 */
    @GET("api/posts/mine")
    suspend fun listMyPosts(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
    ): Response<ApiResponse<PostListResponse>>

    /** 转发帖子 */
    @POST("api/posts/{post_id}/share")
    suspend fun sharePost(@Path("post_id") postId: String): Response<ApiResponse<Unit>>

    /** 我发布的评论列表 */
    @GET("api/comments/mine")
    suspend fun listMyComments(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
    ): Response<ApiResponse<MyCommentListResponse>>

    /** 删除评论 */
    @DELETE("api/comments/{comment_id}")
    suspend fun deleteComment(@Path("comment_id") commentId: String): Response<ApiResponse<Unit>>
}

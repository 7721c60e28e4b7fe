package com.renrorix.chatapp

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** A second person using the same stand-in through its HTTP API, as another phone would. */
class OtherUser(private val standIn: StandInServer, phone: String, val name: String) {
    private val http = OkHttpClient()
    private var token: String? = null
    val id: String

    /** The id of the app's user this person talks to, where a test keeps it. */
    var myId = ""

    init {
        call("POST", "api/sms/send", """{"phone":"$phone","type":"register"}""")
        val code = standIn.smsCode(phone)
        val data = call("POST", "api/register", """{"name":"$name","phone":"$phone","code":"$code","password":"secret1"}""")
            .getAsJsonObject("data")
        token = data.get("token").asString
        id = data.getAsJsonObject("user").get("id").asString
    }

    /** The id of this person's chat with [userId] (opened if new). */
    fun chatIdWith(userId: String): String =
        call("POST", "api/chats/get_or_create", """{"target_id":"$userId"}""").getAsJsonObject("data").get("id").asString

    /** Opens (or finds) the chat with [userId] and sends [text] in it (an image's address, with [type] "image"). */
    fun sendText(userId: String, text: String, type: String = "text", burnAfterRead: Boolean = false) {
        val chatId = chatIdWith(userId)
        call("POST", "api/messages", """{"chat_id":"$chatId","content":"$text","type":"$type","is_burn_after_read":$burnAfterRead}""")
    }

    /** Asks [userId] to be friends; when they ask back, the two are friends. */
    fun askToBeFriends(userId: String, greeting: String = "") =
        call("POST", "api/friend_requests", """{"target_id":"$userId","message":"$greeting","source":"id"}""")

    /** The chat with [userId], as this person sees it: message contents ("type:content" past text), recalled and burned ones marked. */
    fun chatWith(userId: String): List<String> {
        val chatId = chatIdWith(userId)
        return call("GET", "api/messages?chat_id=$chatId").getAsJsonArray("data").map { m ->
            m.asJsonObject.let {
                when {
                    it["is_recalled"]?.asBoolean == true -> "(recalled)"
                    it["is_burned"]?.asBoolean == true -> "(burned)"
                    it["type"].asString == "text" -> it["content"].asString
                    else -> it["type"].asString + ":" + it["content"].asString
                }
            }
        }
    }

    /** Creates a group with [memberIds] (friends of this person) and returns its id. */
    fun createGroup(name: String, vararg memberIds: String): String =
        call("POST", "api/groups", """{"name":"$name","member_ids":[${memberIds.joinToString { "\"$it\"" }}]}""")
            .getAsJsonObject("data").get("id").asString

    fun groupIds() = call("GET", "api/groups").getAsJsonArray("data").map { it.asJsonObject["id"].asString }

    /** The contents of the messages this person sees in the group. */
    fun groupMessages(groupId: String) =
        call("GET", "api/group_messages?group_id=$groupId").getAsJsonArray("data").map { it.asJsonObject["content"].asString }

    /** The group's messages as this person sees them: "sender name|type|content". */
    fun groupMessagesWithSenders(groupId: String) =
        call("GET", "api/group_messages?group_id=$groupId").getAsJsonArray("data").map { it.asJsonObject }
            .map { m -> listOf("sender_name", "type", "content").joinToString("|") { m[it].asString } }

    fun sendGroupText(groupId: String, text: String, type: String = "text", burnAfterRead: Boolean = false) =
        call("POST", "api/group_messages", """{"group_id":"$groupId","content":"$text","type":"$type","is_burn_after_read":$burnAfterRead}""")

    /** Becomes a friend of the user logged in to the app ([me]): each asks the other. */
    fun befriend(me: String) {
        askToBeFriends(me)
        runBlocking { UserRepository.sendFriendRequest(id, "", "id") }
    }

    /** Publishes a post and returns its id. */
    fun publish(content: String, images: List<String> = emptyList()): String =
        call("POST", "api/posts", com.google.gson.Gson().toJson(mapOf("content" to content, "images" to images)))
            .getAsJsonObject("data").get("id").asString

    /** The friend requests sent to this person. */
    fun friendRequests() = call("GET", "api/friend_requests").getAsJsonArray("data")

    fun call(method: String, path: String, json: String? = null): JsonObject {
        val request = Request.Builder().url(standIn.server.baseUrl + path)
            .method(method, json?.toRequestBody("application/json".toMediaType()))
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .build()
        http.newCall(request).execute().use { response ->
            val body = JsonParser.parseString(response.body!!.string()).asJsonObject
            check(response.isSuccessful) { "$method $path: $body" }
            return body
        }
    }
}

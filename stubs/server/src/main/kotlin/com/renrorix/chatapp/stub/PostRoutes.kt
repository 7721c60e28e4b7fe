// Stand-in for the app's backend (not the real one): the community. Posts (newest first, paged), post images
// (multipart upload, served back by GET), likes, comments, shares, my posts / my comments, and complaints (stored).
package com.renrorix.chatapp.stub

import java.util.WeakHashMap

/** One post. Images are kept as "/uploads/posts/NAME" and go out absolute. */
class Post(
    val id: String,
    val userId: String,
    val content: String,
    val images: List<String>,
    val location: String,
    val publishTime: String,
    val seq: Long,
) {
    val likedBy = LinkedHashSet<String>()
    var shares = 0
}

class PostComment(val id: String, val postId: String, val userId: String, val content: String, val createTime: String, val seq: Long)

class Complaint(
    val id: Long,
    val userId: String,
    val category: String,
    val targetType: String,
    val targetId: String?,
    val description: String,
    val contact: String?,
    val images: List<String>,
    val time: String,
)

/** An uploaded file: its bytes and content type. */
class Upload(val bytes: ByteArray, val contentType: String)

/** All community data of one [Store]. */
class PostData {
    val posts = LinkedHashMap<String, Post>()
    val comments = LinkedHashMap<String, PostComment>()
    val complaints = ArrayList<Complaint>()
    val uploads = HashMap<String, Upload>()
    private var nextPostId = 1
    private var nextCommentId = 1
    private var nextComplaintId = 1L
    private var nextUploadId = 1
    private var seq = 0L

    fun newPostId(): String = "post_${nextPostId++}"
    fun newCommentId(): String = "comment_${nextCommentId++}"
    fun newComplaintId(): Long = nextComplaintId++
    fun newUploadName(ext: String): String = "p${nextUploadId++}_${Store.randomHex(4)}$ext"
    fun nextSeq(): Long = ++seq
}

private val postDataByStore = WeakHashMap<Store, PostData>()

val Store.postData: PostData
    get() = synchronized(postDataByStore) { postDataByStore.getOrPut(this) { PostData() } }

/** PostDTO / PostDetailDTO as the client reads them (comment_list is left out: the client pages comments itself). */
data class PostDto(
    val id: String,
    val user_id: String,
    val user_name: String,
    val user_avatar: String,
    val user_gender: String,
    val user_age: Int,
    val content: String,
    val images: List<String>,
    val location: String,
    val publish_time: String,
    val likes: Int,
    val comments: Int,
    val shares: Int,
    val is_liked: Boolean,
    val audit_status: String,
    val audit_reason: String,
)

/** PostCommentDTO as the client reads it. */
data class PostCommentDto(
    val id: String,
    val post_id: String,
    val post_content: String,
    val user_id: String,
    val user_name: String,
    val user_avatar: String,
    val content: String,
    val create_time: String,
)

data class LikeResultDto(val is_liked: Boolean, val likes: Int)
data class ListDto<T>(val list: List<T>)
data class UrlDto(val url: String)
data class ComplaintIdDto(val id: Long)

fun Call.postDto(p: Post, viewerId: String): PostDto {
    val author = store.users[p.userId]
    return PostDto(
        id = p.id, user_id = p.userId, user_name = author?.name ?: "", user_avatar = absoluteUrl(author?.avatar ?: ""),
        user_gender = author?.gender ?: "", user_age = author?.age ?: 0,
        content = p.content, images = p.images.map { absoluteUrl(it) }, location = p.location, publish_time = p.publishTime,
        likes = p.likedBy.size, comments = store.postData.comments.values.count { it.postId == p.id }, shares = p.shares,
        is_liked = viewerId in p.likedBy, audit_status = "approved", audit_reason = "",
    )
}

fun Call.commentDto(cm: PostComment): PostCommentDto {
    val author = store.users[cm.userId]
    return PostCommentDto(
        id = cm.id, post_id = cm.postId, post_content = store.postData.posts[cm.postId]?.content ?: "",
        user_id = cm.userId, user_name = author?.name ?: "", user_avatar = absoluteUrl(author?.avatar ?: ""),
        content = cm.content, create_time = cm.createTime,
    )
}

/** Page [page] (from 1) of [size] items. */
private fun <T> List<T>.page(page: Int, size: Int): List<T> {
    val from = (page.coerceAtLeast(1) - 1) * size.coerceAtLeast(1)
    return if (from >= this.size) emptyList() else subList(from, minOf(this.size, from + size))
}

private fun Call.pageQuery(sizeName: String): Pair<Int, Int> =
    (queryParam("page")?.toIntOrNull() ?: 1) to (queryParam(sizeName)?.toIntOrNull() ?: 20)

private fun Call.post(): Post = store.postData.posts[param("post_id")] ?: fail(404, "帖子不存在")

/** The raw request body (the router keeps it private to Call; a multipart body is not JSON). */
private val Call.rawBody: ByteArray
    get() = Call::class.java.getDeclaredField("bodyBytes").apply { isAccessible = true }.get(this) as ByteArray

/** The part named [name] of a multipart/form-data body: its bytes, file name and content type; null when absent. */
private fun Call.multipartFile(name: String): Triple<ByteArray, String, String>? {
    val boundary = contentType.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() } ?: return null
    val body = rawBody
    val text = String(body, Charsets.ISO_8859_1)
    val delimiter = "--$boundary"
    var at = text.indexOf(delimiter)
    while (at >= 0) {
        val headStart = at + delimiter.length + 2
        val headEnd = text.indexOf("\r\n\r\n", headStart)
        if (headEnd < 0) return null
        val next = text.indexOf("\r\n$delimiter", headEnd)
        if (next < 0) return null
        val head = text.substring(headStart, headEnd)
        val disposition = head.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) } ?: ""
        if (Regex("""\bname="${Regex.escape(name)}"""").containsMatchIn(disposition)) {
            val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: ""
            val type = head.lines().firstOrNull { it.startsWith("Content-Type", ignoreCase = true) }
                ?.substringAfter(':')?.trim() ?: "application/octet-stream"
            return Triple(body.copyOfRange(headEnd + 4, next), fileName, type)
        }
        at = text.indexOf(delimiter, next + 2)
    }
    return null
}

/**
 * Answers with the raw bytes. The router always writes a JSON envelope afterwards, which fails on the exchange
 * already answered (the server then just closes that connection); the client has its full reply by then.
 */
private fun Call.sendBytes(bytes: ByteArray, type: String): Reply {
    exchange.responseHeaders.set("Content-Type", type)
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
    return Reply(200, emptyMap<String, Any>())
}

fun Router.postRoutes() {
    post("api/posts/upload_image") { c ->
        c.requireUser()
        val (bytes, fileName, type) = c.multipartFile("file") ?: fail(400, "请选择图片")
        if (bytes.isEmpty()) fail(400, "图片为空")
        val ext = fileName.substringAfterLast('.', "").takeIf { it.isNotEmpty() }?.let { ".$it" } ?: ".jpg"
        val name = c.store.postData.newUploadName(ext)
        c.store.postData.uploads[name] = Upload(bytes, if (type == "application/octet-stream") "image/jpeg" else type)
        ok(UrlDto(c.absoluteUrl("/uploads/posts/$name")))
    }

    get("uploads/posts/{name}") { c ->
        val up = c.store.postData.uploads[c.param("name")] ?: fail(404, "文件不存在")
        c.sendBytes(up.bytes, up.contentType)
    }

    post("api/posts") { c ->
        val u = c.requireUser()
        val content = c.str("content")?.trim().orEmpty()
        val images = c.json.get("images")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it.takeUnless { e -> e.isJsonNull }?.asString }
            ?.filter { it.isNotBlank() }.orEmpty()
        if (content.isEmpty() && images.isEmpty()) fail(400, "内容和图片不能同时为空")
        val data = c.store.postData
        // Images uploaded here are stored relative, so the absolute URL follows the server's current address.
        val stored = images.map { url -> url.indexOf("/uploads/posts/").let { if (it >= 0) url.substring(it) else url } }
        val p = Post(data.newPostId(), u.id, content, stored, c.str("location").orEmpty(), Store.now(), data.nextSeq())
        data.posts[p.id] = p
        ok(c.postDto(p, u.id), "发布成功")
    }

    get("api/posts") { c ->
        val u = c.requireUser()
        val (page, size) = c.pageQuery("size")
        val list = c.store.postData.posts.values.sortedByDescending { it.seq }.page(page, size)
        ok(ListDto(list.map { c.postDto(it, u.id) }))
    }

    get("api/posts/mine") { c ->
        val u = c.requireUser()
        val (page, size) = c.pageQuery("size")
        val list = c.store.postData.posts.values.filter { it.userId == u.id }.sortedByDescending { it.seq }.page(page, size)
        ok(ListDto(list.map { c.postDto(it, u.id) }))
    }

    get("api/posts/{post_id}") { c ->
        val u = c.requireUser()
        ok(c.postDto(c.post(), u.id))
    }

    delete("api/posts/{post_id}") { c ->
        val u = c.requireUser()
        val p = c.post()
        if (p.userId != u.id) fail(403, "只能删除自己的帖子")
        val data = c.store.postData
        data.posts.remove(p.id)
        data.comments.values.removeIf { it.postId == p.id }
        ok(null, "删除成功")
    }

    post("api/posts/{post_id}/like") { c ->
        val u = c.requireUser()
        val p = c.post()
        if (!p.likedBy.remove(u.id)) p.likedBy.add(u.id)
        ok(LikeResultDto(u.id in p.likedBy, p.likedBy.size))
    }

    post("api/posts/{post_id}/share") { c ->
        c.requireUser()
        c.post().shares++
        ok(null, "分享成功")
    }

    post("api/posts/{post_id}/comments") { c ->
        val u = c.requireUser()
        val p = c.post()
        val content = c.str("content")?.trim().orEmpty()
        if (content.isEmpty()) fail(400, "评论内容不能为空")
        val data = c.store.postData
        val cm = PostComment(data.newCommentId(), p.id, u.id, content, Store.now(), data.nextSeq())
        data.comments[cm.id] = cm
        ok(c.commentDto(cm), "评论成功")
    }

    get("api/posts/{post_id}/comments") { c ->
        c.requireUser()
        val p = c.post()
        val (page, size) = c.pageQuery("page_size")
        val list = c.store.postData.comments.values.filter { it.postId == p.id }.sortedByDescending { it.seq }.page(page, size)
        ok(ListDto(list.map { c.commentDto(it) }))
    }

    get("api/comments/mine") { c ->
        val u = c.requireUser()
        val (page, size) = c.pageQuery("size")
        val list = c.store.postData.comments.values.filter { it.userId == u.id }.sortedByDescending { it.seq }.page(page, size)
        ok(ListDto(list.map { c.commentDto(it) }))
    }

    delete("api/comments/{comment_id}") { c ->
        val u = c.requireUser()
        val data = c.store.postData
        val cm = data.comments[c.param("comment_id")] ?: fail(404, "评论不存在")
        if (cm.userId != u.id) fail(403, "只能删除自己的评论")
        data.comments.remove(cm.id)
        ok(null, "删除成功")
    }

    post("api/complaints") { c ->
        val u = c.requireUser()
        val category = c.str("category")?.trim().orEmpty()
        if (category.isEmpty()) fail(400, "请选择投诉原因")
        val data = c.store.postData
        val complaint = Complaint(
            data.newComplaintId(), u.id, category, c.str("target_type").orEmpty(), c.str("target_id"),
            c.str("description").orEmpty(), c.str("contact"),
            c.json.get("images")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty(), Store.now(),
        )
        data.complaints += complaint
        ok(ComplaintIdDto(complaint.id), "提交成功")
    }
}

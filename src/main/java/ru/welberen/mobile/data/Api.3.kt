package ru.welberen.mobile.data

import java.io.File
import org.json.JSONObject
import ru.welberen.mobile.SimpleGraphQl

/**
 * Every call builds its query text inline and reads the result by the mutation or query name. A
 * missing or null object field throws JSONException from getJSONObject rather than returning null.
 */
object Api {

    // ============ Общие составные части запросов (чтобы не дублировать) ============

    private val postFields = """
        id content privacy isUpdated createdAt
        author { id firstName lastName profilePhoto }
        media { id metadata }
        likesCount viewerHasLiked commentsCount sharedFrom { id }
    """.trimIndent()

    private val storyFields = """
        id expiresAt createdAt caption isLive
        author { id firstName lastName profilePhoto }
        media { id url mediaType mimeType sortOrder }
    """.trimIndent()

    // ============ ЭФИРЫ ============

    fun startLiveStory(visibility: String = "FRIENDS_ONLY", caption: String? = null): StoryItem {
        val vars = JSONObject().put("visibility", visibility)
        // A null or blank caption is left out of the variables entirely, so the query's $caption
        // arrives unset.
        if (!caption.isNullOrBlank()) vars.put("caption", caption)
        val gql = """
            mutation StartLiveStory(${'$'}visibility: String, ${'$'}caption: String) {
              startLiveStory(visibility: ${'$'}visibility, caption: ${'$'}caption) {
                success message
                story { $storyFields }
              }
            }
            """.trimIndent()
        val resp = SimpleGraphQl.callAuthed(gql, vars).getJSONObject("startLiveStory")
        // A missing success flag counts as failure. The server message is thrown, or a fixed
        // fallback if the message is blank.
        if (!resp.optBoolean("success", false)) {
            throw RuntimeException(resp.optString("message").ifBlank { "Не удалось начать эфир" })
        }
        // Even on success this throws if the response has no story object.
        return parseStory(resp.getJSONObject("story"))
    }

    fun endLiveStory(storyId: String): Boolean {
        val q = "mutation EndLiveStory(\$storyId: ID!) {\n  endLiveStory(storyId: \$storyId) { success message }\n}"
        val r = SimpleGraphQl.callAuthed(q, JSONObject().put("storyId", storyId)).getJSONObject("endLiveStory")
        if (!r.optBoolean("success", false)) {
            throw RuntimeException(r.optString("message").ifBlank { "Не удалось завершить эфир" })
        }
        // Always true when it returns. Failure is reported only by the exception above.
        return true
    }

    // ============ ПОСТЫ ============

    /** Лента. token=null — запрос с текущей авторизацией, иначе с переданным токеном. */
    fun getFeed(token: String? = null, page: Int = 1, limit: Int = 20): List<Post> {
        val vars = JSONObject().put("page", page).put("limit", limit)
        val q = """
            query Feed(${'$'}page: Int, ${'$'}limit: Int) {
              feed(page: ${'$'}page, limit: ${'$'}limit) {
                $postFields
              }
            }
        """.trimIndent()
        // A non-null token sends the request with that token instead of the stored authorization.
        val data = if (token != null)
            SimpleGraphQl.call(GQL_URL, q, vars, token)
        else
            SimpleGraphQl.callAuthed(q, vars)
        // Unlike the other list readers, a missing or null feed array throws instead of giving an
        // empty list.
        val arr = data.getJSONArray("feed")
        return (0 until arr.length()).map { parsePost(arr.getJSONObject(it)) }
    }

    fun getPost(postId: String): Post {
        val vars = JSONObject().put("id", postId)
        val gql = """
            query Post(${'$'}id: ID!) {
              post(id: ${'$'}id) {
                $postFields
              }
            }
            """.trimIndent()
        return parsePost(SimpleGraphQl.callAuthed(gql, vars).getJSONObject("post"))
    }

    fun getComments(postId: String, limit: Int = 50): List<CommentItem> {
        val vars = JSONObject().put("id", postId).put("limit", limit)
        val gql = """
            query PostComments(${'$'}id: ID!, ${'$'}limit: Int) {
              post(id: ${'$'}id) {
                comments(limit: ${'$'}limit) {
                  id content createdAt parentId likesCount viewerHasLiked
                  author { id firstName lastName profilePhoto }
                }
              }
            }
        """.trimIndent()
        val post = SimpleGraphQl.callAuthed(gql, vars).getJSONObject("post")
        // The post itself must exist, since getJSONObject throws. Only a missing comments array
        // yields an empty list.
        val arr = post.optJSONArray("comments") ?: return emptyList()
        return (0 until arr.length()).map { parseComment(arr.getJSONObject(it)) }
    }

    fun addComment(postId: String, content: String, parentCommentId: String? = null): CommentItem {
        val vars = JSONObject()
            .put("postId", postId)
            .put("content", content)
            .put("parentCommentId", parentCommentId ?: JSONObject.NULL)
        val gql = """
            mutation AddComment(${'$'}postId: ID!, ${'$'}content: String!, ${'$'}parentCommentId: ID) {
              addComment(postId: ${'$'}postId, content: ${'$'}content, parentCommentId: ${'$'}parentCommentId) {
                id content createdAt parentId likesCount viewerHasLiked
                author { id firstName lastName profilePhoto }
              }
            }
        """.trimIndent()
        return parseComment(SimpleGraphQl.callAuthed(gql, vars).getJSONObject("addComment"))
    }

    /** Лайк комментария → (liked, likesCount). */
    fun toggleCommentLike(commentId: String): Pair<Boolean, Int> {
        val vars = JSONObject().put("commentId", commentId)
        val gql = """
            mutation ToggleCommentLike(${'$'}commentId: ID!) {
              toggleCommentLike(commentId: ${'$'}commentId) {
                likesCount
                viewerHasLiked
              }
            }
        """.trimIndent()
        val r = SimpleGraphQl.callAuthed(gql, vars).getJSONObject("toggleCommentLike")
        // Absent fields fall back to not liked and zero, so the caller gets (false, 0) rather than
        // an error.
        return r.optBoolean("viewerHasLiked", false) to r.optInt("likesCount", 0)
    }

    /** Удалить комментарий. Сервер может вернуть Boolean или null (тогда считаем успехом). */
    fun deleteComment(commentId: String): Boolean {
        val vars = JSONObject().put("commentId", commentId)
        val gql = "mutation DeleteComment(\$commentId: ID!) {\n  deleteComment(commentId: \$commentId)\n}"
        return SimpleGraphQl.callAuthed(gql, vars).optBoolean("deleteComment", true)
    }

    /**
     * Создать пост: только текст или текст+медиа.
     * mediaFiles — список пар (String, File), загружаемых в поле media.
     */
    fun createPost(
        content: String,
        mediaFiles: List<Pair<String, File>> = emptyList(),
        isPrivate: Boolean = false
    ): Post {
        // Content is trimmed before sending. An empty or whitespace-only text is not rejected
        // here.
        val vars = JSONObject().put("content", content.trim()).put("isPrivate", isPrivate)
        // Without files a plain JSON request is sent with a query that omits $media. With files
        // the query declares $media and the files go as an upload into that variable.
        val data = if (mediaFiles.isEmpty()) {
            val gql = """
                mutation CreatePost(${'$'}content: String!, ${'$'}isPrivate: Boolean!) {
                  createPost(content: ${'$'}content, isPrivate: ${'$'}isPrivate) { $postFields }
                }
                """.trimIndent()
            SimpleGraphQl.callAuthed(gql, vars)
        } else {
            val gql = """
                    mutation CreatePost(${'$'}content: String!, ${'$'}media: [Upload], ${'$'}isPrivate: Boolean!) {
                      createPost(content: ${'$'}content, media: ${'$'}media, isPrivate: ${'$'}isPrivate) { $postFields }
                    }
                """.trimIndent()
            SimpleGraphQl.uploadFiles(gql, "media", mediaFiles, vars, null)
        }
        return parsePost(data.getJSONObject("createPost"))
    }

    fun deletePost(postId: String): Boolean {
        val vars = JSONObject().put("postId", postId)
        val gql = "mutation DeletePost(\$postId: ID!) {\n  deletePost(postId: \$postId)\n}"
        // optBoolean defaults to true, so a null or absent result counts as a successful delete.
        return SimpleGraphQl.callAuthed(gql, vars).optBoolean("deletePost", true)
    }

    fun sharePost(postId: String, comment: String? = null): Post {
        // Same explicit null as in addComment, so a share without a comment still sends the
        // comment key.
        val vars = JSONObject().put("postId", postId).put("comment", comment ?: JSONObject.NULL)
        val gql = """
            mutation SharePost(${'$'}postId: ID!, ${'$'}comment: String) {
              sharePost(postId: ${'$'}postId, comment: ${'$'}comment) {
                $postFields
              }
            }
            """.trimIndent()
        return parsePost(SimpleGraphQl.callAuthed(gql, vars).getJSONObject("sharePost"))
    }

    /** ⚠️ Серверное поле likeCount (в постах у лайков — likesCount, здесь именно likeCount). */
    fun togglePostMediaLike(postMediaId: String): Pair<Boolean, Int> {
        val vars = JSONObject().put("postMediaId", postMediaId)
        val gql = """
            mutation TogglePostMediaLike(${'$'}postMediaId: ID!) {
              togglePostMediaLike(postMediaId: ${'$'}postMediaId) {
                liked likeCount
              }
            }
        """.trimIndent()
        val r = SimpleGraphQl.callAuthed(gql, vars).getJSONObject("togglePostMediaLike")
        return r.optBoolean("liked", false) to r.optInt("likeCount", 0)
    }

    /** Комментарии под медиа: parentId тут нет (плоский список). */
    fun getPostMediaComments(postMediaId: String, limit: Int = 50): List<CommentItem> {
        val vars = JSONObject().put("postMediaId", postMediaId).put("limit", limit)
        val gql = """
            query PostMediaComments(${'$'}postMediaId: ID!, ${'$'}limit: Int) {
              postMediaComments(postMediaId: ${'$'}postMediaId, limit: ${'$'}limit) {
                id content createdAt
                author { id firstName lastName profilePhoto }
              }
            }
        """.trimIndent()
        val arr = SimpleGraphQl.callAuthed(gql, vars).optJSONArray("postMediaComments") ?: return emptyList()
        // Non-object entries are skipped here, whereas getComments would throw on them via
        // getJSONObject.
        return (0 until arr.length()).mapNotNull { i ->
            val c = arr.optJSONObject(i) ?: return@mapNotNull null
            CommentItem(
                id = c.optString("id"),
                content = c.optString("content"),
                createdAt = c.optString("createdAt").ifBlank { null },
                author = parseAuthor(c.optJSONObject("author"))
            )
        }
    }

    fun addPostMediaComment(postMediaId: String, content: String): CommentItem {
        val vars = JSONObject().put("postMediaId", postMediaId).put("content", content)
        val gql = """
            mutation AddPostMediaComment(${'$'}postMediaId: ID!, ${'$'}content: String!) {
              addPostMediaComment(postMediaId: ${'$'}postMediaId, content: ${'$'}content) {
                id content createdAt
                author { id firstName lastName profilePhoto }
              }
            }
        """.trimIndent()
        val c = SimpleGraphQl.callAuthed(gql, vars).getJSONObject("addPostMediaComment")
        // Arguments are positional: id, content, createdAt, author, in the same order as the named
        // call above.
        return CommentItem(c.optString("id"), c.optString("content"),
            c.optString("createdAt").ifBlank { null }, parseAuthor(c.optJSONObject("author")))
    }

    /** Репост медиа. */
    fun sharePostMedia(postMediaId: String, comment: String? = null): Post {
        val vars = JSONObject().put("postMediaId", postMediaId).put("comment", comment ?: JSONObject.NULL)
        val gql = """
            mutation SharePostMedia(${'$'}postMediaId: ID!, ${'$'}comment: String) {
              sharePostMedia(postMediaId: ${'$'}postMediaId, comment: ${'$'}comment) {
                $postFields
              }
            }
            """.trimIndent()
        return parsePost(SimpleGraphQl.callAuthed(gql, vars).getJSONObject("sharePostMedia"))
    }

    // ============ ПОЛЬЗОВАТЕЛИ ============

    /** Профиль пользователя по id. */
    fun getUser(userId: String): User {
        val vars = JSONObject().put("id", userId)
        val gql = """
            query User(${'$'}id: ID!) {
              user(id: ${'$'}id) {
                id firstName lastName email phone profileType profilePhoto
              }
            }
            """.trimIndent()
        return parseUser(SimpleGraphQl.callAuthed(gql, vars).getJSONObject("user"))
    }

    /** Посты конкретного пользователя (User.posts). */
    fun getUserPosts(userId: String, page: Int = 1, limit: Int = 20): List<Post> {
        val vars = JSONObject().put("id", userId).put("page", page).put("limit", limit)
        val gql = """
            query UserPosts(${'$'}id: ID!, ${'$'}page: Int, ${'$'}limit: Int) {
              user(id: ${'$'}id) {
                posts(page: ${'$'}page, limit: ${'$'}limit) {
                  $postFields
                }
              }
            }
            """.trimIndent()
        // A missing user throws, but a missing posts array gives an empty list.
        val arr = SimpleGraphQl.callAuthed(gql, vars).getJSONObject("user").optJSONArray("posts") ?: return emptyList()
        return (0 until arr.length()).map { parsePost(arr.getJSONObject(it)) }
    }
}

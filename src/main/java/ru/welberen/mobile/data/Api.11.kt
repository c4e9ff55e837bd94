package ru.welberen.mobile.data

import java.io.File

import org.json.JSONObject

import ru.welberen.mobile.SimpleGraphQl

object Api {
    // ---------- join-requests ----------
    fun rejectJoinRequest(requestId: String, reason: String?) {
        val vars = JSONObject().put("requestId", requestId)
        // reason is sent only when it is non-blank, and it is not trimmed. Otherwise the server
        // gets no reason at all.
        if (!reason.isNullOrBlank()) vars.put("reason", reason)
        SimpleGraphQl.callAuthed("mutation(\$requestId: ID!, \$reason: String) {\n  rejectJoinRequest(requestId: \$requestId, reason: \$reason)\n}", vars)
    }


    // ────────────────────────── News / Новости группы ──────────────────────────

    private const val NEWS_FIELDS = "id title lead body imageUrl publishDate authorName slug"

    /** Список новостей группы (по groupId). Ответ приходит в `newsList`. */
    fun getGroupNews(groupId: String, limit: Int = 20, offset: Int = 0): List<NewsItem> {
        val vars = JSONObject().put("groupId", groupId).put("limit", limit).put("offset", offset)
        val query = """
            query GroupNews(${'$'}groupId: String!, ${'$'}limit: Int, ${'$'}offset: Int) {
              newsList(groupId: ${'$'}groupId, limit: ${'$'}limit, offset: ${'$'}offset) {
                $NEWS_FIELDS
              }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(query, vars)
        // A response without newsList gives an empty list. An array element that is not an object
        // makes getJSONObject throw.
        val arr = data.optJSONArray("newsList") ?: return emptyList()
        return (0 until arr.length()).map { parseNewsItem(arr.getJSONObject(it)) }
    }

    /**
     * Missing or blank optional strings become null. id and title stay as empty strings when
     * missing.
     */
    private fun parseNewsItem(n: JSONObject): NewsItem = NewsItem(
        id = n.optString("id"),
        title = n.optString("title"),
        lead = n.optString("lead").takeIf { it.isNotBlank() },
        body = n.optString("body").takeIf { it.isNotBlank() },
        imageUrl = resolveUrl(n.optString("imageUrl").takeIf { it.isNotBlank() }),
        publishDate = n.optString("publishDate").takeIf { it.isNotBlank() },
        authorName = n.optString("authorName").takeIf { it.isNotBlank() },
        slug = n.optString("slug").takeIf { it.isNotBlank() },
    )

    /**
     * Создаёт новость группы через `addNews` с явным `groupId`.
     * `posted: false`; по умолчанию `postedByGroup: true`, `visibility: GROUP_ONLY`.
     *
     * Если заданы файл картинки и его MIME — multipart-загрузка (поле `image`),
     * иначе обычный запрос без картинки.
     */
    fun createGroupNews(
        groupId: String,
        title: String,
        category: String,
        lead: String? = null,
        body: String? = null,
        imageFile: File? = null,
        imageMime: String? = null,
        /** true → пишем от группы (postedByGroup=true); false → как личный аккаунт. */
        postedByGroup: Boolean = true,
        visibility: String = "GROUP_ONLY",
        publishDate: String? = null,
        publishStatus: String = "PUBLISHED",
        imageUrl: String? = null,
    ): NewsItem {
        // posted is always false. title and category are trimmed, but groupId, publishStatus and
        // visibility are sent as given.
        val input = JSONObject()
            .put("title", title.trim())
            .put("category", category.trim())
            .put("groupId", groupId)
            .put("postedByGroup", postedByGroup)
            .put("posted", false)
            .put("publishStatus", publishStatus)
            .put("visibility", visibility)
        // Blank optional fields are left out of the input, so the server sees them as absent
        // rather than as empty strings. publishDate is the only one not trimmed.
        if (!lead.isNullOrBlank()) input.put("lead", lead.trim())
        if (!body.isNullOrBlank()) input.put("body", body.trim())
        if (!publishDate.isNullOrBlank()) input.put("publishDate", publishDate)
        if (!imageUrl.isNullOrBlank()) input.put("imageUrl", imageUrl.trim())

        // The two mutations differ only in $image. Any field added to or removed from one must be
        // changed in the other too, or the two paths will send different inputs.
        val mutationWithImage = """
            mutation AddGroupNews(
              ${'$'}title: String!,
              ${'$'}category: String,
              ${'$'}lead: String,
              ${'$'}body: String,
              ${'$'}groupId: String,
              ${'$'}postedByGroup: Boolean,
              ${'$'}posted: Boolean,
              ${'$'}publishStatus: String,
              ${'$'}visibility: String,
              ${'$'}publishDate: String,
              ${'$'}imageUrl: String,
              ${'$'}image: Upload
            ) {
              addNews(
                title: ${'$'}title,
                category: ${'$'}category,
                lead: ${'$'}lead,
                body: ${'$'}body,
                groupId: ${'$'}groupId,
                postedByGroup: ${'$'}postedByGroup,
                posted: ${'$'}posted,
                publishStatus: ${'$'}publishStatus,
                visibility: ${'$'}visibility,
                publishDate: ${'$'}publishDate,
                imageUrl: ${'$'}imageUrl,
                image: ${'$'}image
              ) {
                $NEWS_FIELDS
              }
            }
        """.trimIndent()

        val mutationNoImage = """
            mutation AddGroupNews(
              ${'$'}title: String!,
              ${'$'}category: String,
              ${'$'}lead: String,
              ${'$'}body: String,
              ${'$'}groupId: String,
              ${'$'}postedByGroup: Boolean,
              ${'$'}posted: Boolean,
              ${'$'}publishStatus: String,
              ${'$'}visibility: String,
              ${'$'}publishDate: String,
              ${'$'}imageUrl: String
            ) {
              addNews(
                title: ${'$'}title,
                category: ${'$'}category,
                lead: ${'$'}lead,
                body: ${'$'}body,
                groupId: ${'$'}groupId,
                postedByGroup: ${'$'}postedByGroup,
                posted: ${'$'}posted,
                publishStatus: ${'$'}publishStatus,
                visibility: ${'$'}visibility,
                publishDate: ${'$'}publishDate,
                imageUrl: ${'$'}imageUrl
              ) {
                $NEWS_FIELDS
              }
            }
        """.trimIndent()

        // The multipart upload runs only when both the file and a non-blank MIME type are given. A
        // file with no MIME type goes through mutationNoImage, and the file is not sent.
        val data = if (imageFile != null && !imageMime.isNullOrBlank()) {
            // The "image" name must match the $image variable of mutationWithImage, because the
            // file is bound to that variable.
            SimpleGraphQl.uploadSingle(mutationWithImage, "image", imageMime, imageFile, input, null)
        } else {
            SimpleGraphQl.callAuthed(mutationNoImage, input)
        }
        // getJSONObject throws if addNews is missing from the response, so a failed create never
        // returns an empty item.
        return parseNewsItem(data.getJSONObject("addNews"))
    }

    // ────────────────────────── Todos ──────────────────────────

    private fun parseTodo(t: JSONObject): GroupTodo = GroupTodo(
        id = t.optString("id"),
        title = t.optString("title"),
        description = t.optString("description").takeIf { it.isNotBlank() },
        status = t.optString("status").takeIf { it.isNotBlank() },
        priority = t.optString("priority").takeIf { it.isNotBlank() },
        dueDate = t.optString("dueDate").takeIf { it.isNotBlank() },
        assignee = parseAuthor(t.optJSONObject("assignee")),
        creator = parseAuthor(t.optJSONObject("creator")),
        createdAt = t.optString("createdAt").takeIf { it.isNotBlank() },
    )

    fun getGroupTodos(groupId: String): List<GroupTodo> {
        val vars = JSONObject().put("groupId", groupId).put("pagination", JSONObject().put("page", 1).put("limit", 50))
        val query = """
            query GroupTodos(${'$'}groupId: ID!, ${'$'}pagination: GroupTodoPaginationInput) {
              groupTodos(groupId: ${'$'}groupId, pagination: ${'$'}pagination) {
                id title description status priority dueDate createdAt
                creator { id firstName lastName profilePhoto }
                assignee { id firstName lastName profilePhoto }
              }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(query, vars)
        val arr = data.optJSONArray("groupTodos") ?: return emptyList()
        return (0 until arr.length()).map { parseTodo(arr.getJSONObject(it)) }
    }

    fun createGroupTodo(groupId: String, title: String, description: String? = null, priority: String = "MEDIUM"): GroupTodo {
        // title is trimmed and priority defaults to "MEDIUM". A blank description is left out of
        // the input.
        val input = JSONObject().put("groupId", groupId).put("title", title.trim()).put("priority", priority)
        if (!description.isNullOrBlank()) input.put("description", description.trim())
        val m = """
            mutation CreateTodo(${'$'}input: CreateGroupTodoInput!) {
              createGroupTodo(input: ${'$'}input) {
                id title description status priority dueDate createdAt
                creator { id firstName lastName profilePhoto }
                assignee { id firstName lastName profilePhoto }
              }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(m, JSONObject().put("input", input))
        // getJSONObject throws when createGroupTodo is absent from the response.
        return parseTodo(data.getJSONObject("createGroupTodo"))
    }

    fun updateGroupTodoStatus(todoId: String, status: String): GroupTodo {
        val input = JSONObject().put("status", status)
        val m = """
            mutation UpdateTodo(${'$'}id: ID!, ${'$'}input: UpdateGroupTodoInput!) {
              updateGroupTodo(id: ${'$'}id, input: ${'$'}input) {
                id title description status priority dueDate createdAt
                creator { id firstName lastName profilePhoto }
                assignee { id firstName lastName profilePhoto }
              }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(m, JSONObject().put("id", todoId).put("input", input))
        return parseTodo(data.getJSONObject("updateGroupTodo"))
    }

    // ────────────────────────── Websites ──────────────────────────

    private fun parseWebsite(w: JSONObject): GroupWebsite {
        val pages = w.optJSONArray("pages")
        return GroupWebsite(
            id = w.optString("id"),
            groupId = w.optString("groupId").takeIf { it.isNotBlank() },
            subdomain = w.optString("subdomain").takeIf { it.isNotBlank() },
            title = w.optString("title").takeIf { it.isNotBlank() },
            description = w.optString("description").takeIf { it.isNotBlank() },
            isActive = w.optBoolean("isActive", false),
            pageCount = pages?.length() ?: 0,
        )
    }

    /**
     * Сайт группы (subdomain, title, число страниц). Null если у группы
     * нет сайта.
     */
    fun getGroupWebsite(groupId: String): GroupWebsite? {
        val query = """
            query GroupWebsite(${'$'}groupId: ID!) {
              groupWebsite(groupId: ${'$'}groupId) {
                id groupId subdomain title description isActive
                pages { id slug title isPublished isHomePage }
              }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(query, JSONObject().put("groupId", groupId))
        val w = data.optJSONObject("groupWebsite") ?: return null
        // A groupWebsite object with a blank id is treated the same as no website.
        if (w.optString("id").isBlank()) return null
        return parseWebsite(w)
    }

    /** Создать сайт группе. */
    fun createGroupWebsite(groupId: String, subdomain: String): GroupWebsite {
        val m = """
            mutation CreateWebsite(${'$'}groupId: ID!, ${'$'}subdomain: String!) {
              createGroupWebsite(groupId: ${'$'}groupId, subdomain: ${'$'}subdomain) {
                id groupId subdomain title description isActive
                pages { id slug title isPublished isHomePage }
              }
            }
        """.trimIndent()
        // subdomain is trimmed and lowercased before it is sent, e.g. " MyGroup " becomes
        // "mygroup".
        val data = SimpleGraphQl.callAuthed(m, JSONObject().put("groupId", groupId).put("subdomain", subdomain.trim().lowercase()))
        return parseWebsite(data.getJSONObject("createGroupWebsite"))
    }

    // ────────────────────────── Group post reactions & comments ──────────────────────────

    /** Поставить/снять лайк на пост группы. reactionType="LIKE", remove=true → отозвать. */
    fun reactGroupPost(postId: String, liked: Boolean): Pair<Boolean, Int> {
        // The remove flag mirrors the current state: a post the viewer already liked gets its like
        // removed, and an unliked post gets liked. The call toggles the like rather than setting
        // it.
        val vars = JSONObject()
            .put("postId", postId)
            .put("reactionType", "LIKE")
            .put("remove", liked) // если уже лайкнул — снимаем
        val m = """
            mutation ReactGroupPost(${'$'}postId: ID!, ${'$'}reactionType: String, ${'$'}remove: Boolean) {
              reactGroupPost(postId: ${'$'}postId, reactionType: ${'$'}reactionType, remove: ${'$'}remove) {
                success likesCount viewerHasLiked
              }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(m, vars)
        val r = data.getJSONObject("reactGroupPost")
        // Returns viewerHasLiked first and likesCount second. If the response has no
        // viewerHasLiked, the result assumes the toggle worked (!liked). A missing likesCount
        // becomes 0.
        return r.optBoolean("viewerHasLiked", !liked) to r.optInt("likesCount", 0)
    }

    /** Добавить комментарий к посту группы. */
    fun addCommentToGroupPost(postId: String, content: String): CommentItem {
        // content is trimmed before it is sent. It is declared String!, so it must be provided.
        val vars = JSONObject().put("postId", postId).put("content", content.trim())
        val m = """
            mutation AddGroupComment(${'$'}postId: ID!, ${'$'}content: String!) {
              addCommentToGroupPost(postId: ${'$'}postId, content: ${'$'}content) {
                id content createdAt
                author { id firstName lastName profilePhoto }
              }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(m, vars)
        val c = data.getJSONObject("addCommentToGroupPost")
        return CommentItem(
            id = c.optString("id"),
            content = c.optString("content"),
            createdAt = c.optString("createdAt").takeIf { it.isNotBlank() },
            author = parseAuthor(c.optJSONObject("author")),
        )
    }
}

package ru.welberen.mobile.data

import org.json.JSONArray
import org.json.JSONObject
import ru.welberen.mobile.SimpleGraphQl

object Api {
    /**
     * Missing or blank optional strings become null. A missing count is 0 and a missing
     * viewerGoing is false.
     */
    private fun parseGroupEvent(e: JSONObject) = GroupEvent(
        id = e.optString("id"),
        title = e.optString("title"),
        description = e.optString("description").takeIf { it.isNotBlank() },
        startTime = e.optString("startTime").takeIf { it.isNotBlank() },
        endTime = e.optString("endTime").takeIf { it.isNotBlank() },
        location = e.optString("location").takeIf { it.isNotBlank() },
        attendeesCount = e.optInt("attendeesCount", 0),
        viewerGoing = e.optBoolean("viewerGoing", false),
    )

    /**
     * The user comes from parseAuthor even when "user" is absent, since optJSONObject then passes
     * null.
     */
    private fun parseGroupMember(m: JSONObject) = GroupMember(
        id = m.optString("id"),
        role = m.optString("role").takeIf { it.isNotBlank() },
        joinedAt = m.optString("joinedAt").takeIf { it.isNotBlank() },
        user = parseAuthor(m.optJSONObject("user")),
    )

    fun getMyGroups(page: Int = 1, limit: Int = 20): List<GroupItem> {
        val vars = JSONObject().put("page", page).put("limit", limit)
        val data = SimpleGraphQl.callAuthed(
            """
            query MyGroups(${'$'}page: Int, ${'$'}limit: Int) {
              myGroups(page: ${'$'}page, limit: ${'$'}limit) { $groupFields }
            }
            """.trimIndent(),
            vars,
        )
        // Every field in groupFields is requested for each item, and a missing array is handled by
        // parseGroups.
        return parseGroups(data.optJSONArray("myGroups"))
    }

    /** Лента `groups` с поиском и фильтром по [type]. */
    fun getGroups(
        page: Int = 1,
        limit: Int = 20,
        search: String? = null,
        type: String? = null,
    ): List<GroupItem> {
        val filter = JSONObject().apply {
            // Search is trimmed and sent as "q". Type is passed through untrimmed.
            if (!search.isNullOrBlank()) put("q", search.trim())
            if (!type.isNullOrBlank()) put("type", type)
        }
        val vars = JSONObject()
            .put("page", page)
            .put("limit", limit)
            .put("filter", if (filter.length() > 0) filter else JSONObject.NULL)
        val data = SimpleGraphQl.callAuthed(
            """
            query Groups(${'$'}page: Int, ${'$'}limit: Int, ${'$'}filter: GroupsFilterInput) {
              groups(page: ${'$'}page, limit: ${'$'}limit, filter: ${'$'}filter) { $groupFields }
            }
            """.trimIndent(),
            vars,
        )
        return parseGroups(data.optJSONArray("groups"))
    }

    private fun parseAnnouncement(a: JSONObject) = GroupAnnouncement(
        id = a.optString("id"),
        title = a.optString("title"),
        content = a.optString("content").takeIf { it.isNotBlank() },
        priority = a.optString("priority").takeIf { it.isNotBlank() },
        createdAt = a.optString("createdAt").takeIf { it.isNotBlank() },
        author = parseAuthor(a.optJSONObject("author")),
    )

    private fun parseJoinRequest(r: JSONObject) = GroupJoinRequest(
        id = r.optString("id"),
        status = r.optString("status").takeIf { it.isNotBlank() },
        createdAt = r.optString("createdAt").takeIf { it.isNotBlank() },
        user = parseAuthor(r.optJSONObject("user")),
    )

    /** Если запрос с объявлениями и заявками на вступление не удался, повторяем его без них. */
    fun getGroup(id: String, page: Int = 1): GroupDetail {
        // Here page and limit reach only the posts field. Announcements, join requests and members
        // always fetch page 1 with their own fixed limits.
        val vars = JSONObject().put("id", id).put("page", page).put("limit", 20)
        // Any failure of the full query, network errors included, triggers one retry without
        // announcements and joinRequests, and then those lists come back empty. If the retry also
        // fails, its exception propagates to the caller.
        val data = runCatching { getGroupQuery(vars, true) }
            .getOrElse { getGroupQuery(vars, false) }
        // getJSONObject throws if the response has no group object, for example for an unknown id.
        val g = data.getJSONObject("group")

        val postsArr = g.optJSONArray("posts") ?: JSONArray()
        val posts = (0 until postsArr.length()).map { parseGroupPost(postsArr.getJSONObject(it)) }

        val evArr = g.optJSONArray("upcomingEvents") ?: JSONArray()
        // The query does not request viewerGoing, so parseGroupEvent leaves it false for these
        // events.
        val events = (0 until evArr.length()).map { parseGroupEvent(evArr.getJSONObject(it)) }

        val memArr = g.optJSONArray("members") ?: JSONArray()
        val members = (0 until memArr.length()).map { parseGroupMember(memArr.getJSONObject(it)) }

        val annArr = g.optJSONArray("announcements") ?: JSONArray()
        val announcements = (0 until annArr.length()).map { parseAnnouncement(annArr.getJSONObject(it)) }

        val jrArr = g.optJSONArray("joinRequests") ?: JSONArray()
        val joinRequests = (0 until jrArr.length()).map { parseJoinRequest(jrArr.getJSONObject(it)) }

        return GroupDetail(
            group = parseGroup(g),
            posts = posts,
            upcomingEvents = events,
            members = members,
            announcements = announcements,
            joinRequests = joinRequests,
        )
    }

    private fun getGroupQuery(vars: JSONObject, includeExtras: Boolean): JSONObject {
        // The extra fields are spliced into the query text, so an empty string drops them from the
        // selection entirely.
        val announcements = if (includeExtras) """
                announcements(page: 1, limit: 20) {
                  id title content priority createdAt
                  author { id firstName lastName profilePhoto }
                }
                joinRequests(page: 1, limit: 20, status: PENDING) {
                  id status createdAt
                  user { id firstName lastName profilePhoto }
                }
                """ else ""
        return SimpleGraphQl.callAuthed(
            """
            query Group(${'$'}id: ID!, ${'$'}page: Int, ${'$'}limit: Int) {
              group(id: ${'$'}id) {
                $groupFields
                posts(page: ${'$'}page, limit: ${'$'}limit) {
                  id content createdAt likesCount commentsCount viewerHasLiked
                  author { id firstName lastName profilePhoto }
                  media { url filePath publicUrl type mime filename width height duration }
                }
                upcomingEvents(limit: 30) {
                  id title description startTime endTime location attendeesCount
                }
                members(page: 1, limit: 50) {
                  id role joinedAt
                  user { id firstName lastName profilePhoto }
                }
                $announcements
              }
            }
            """.trimIndent(),
            vars,
        )
    }

    /** Пост группы с комментариями: ищется среди первых 50 постов группы. */
    fun getGroupPost(groupId: String, postId: String): Pair<Post, List<CommentItem>> {
        // This limit caps comments per post. Posts are fixed at page 1 with 50 items, so a post
        // outside the first 50 is never found.
        val vars = JSONObject().put("id", groupId).put("limit", 50)
        val data = SimpleGraphQl.callAuthed(
            """
            query GroupPosts(${'$'}id: ID!, ${'$'}limit: Int) {
              group(id: ${'$'}id) {
                posts(page: 1, limit: 50) {
                  id content createdAt likesCount commentsCount viewerHasLiked
                  author { id firstName lastName profilePhoto }
                  media { url filePath publicUrl type mime filename width height duration }
                  comments(limit: ${'$'}limit) {
                    id content createdAt
                    author { id firstName lastName profilePhoto }
                  }
                }
              }
            }
            """.trimIndent(),
            vars,
        )
        val postsArr = data.getJSONObject("group").optJSONArray("posts") ?: JSONArray()
        for (i in 0 until postsArr.length()) {
            val p = postsArr.getJSONObject(i)
            // optString yields an empty string for a missing id, so such posts never match a
            // non-empty postId.
            if (p.optString("id") == postId) {
                val commentsArr = p.optJSONArray("comments") ?: JSONArray()
                val comments = (0 until commentsArr.length()).map { j ->
                    val c = commentsArr.getJSONObject(j)
                    CommentItem(
                        id = c.optString("id"),
                        content = c.optString("content"),
                        createdAt = c.optString("createdAt").takeIf { it.isNotBlank() },
                        author = parseAuthor(c.optJSONObject("author")),
                    )
                }
                return parseGroupPost(p) to comments
            }
        }
        // Throws IllegalStateException when no post among the fetched ones has postId.
        error("Пост не найден")
    }

    fun createGroup(
        title: String,
        description: String?,
        type: String = "COMMUNITY",
        visibility: String = "PUBLIC",
        requireApproval: Boolean = false,
    ): GroupItem {
        // The title is trimmed, but type and visibility are sent as given.
        val input = JSONObject()
            .put("title", title.trim())
            .put("type", type)
            .put("visibility", visibility)
            .put("requireApprovalToJoin", requireApproval)
        // A blank description is left out of the input rather than sent as an empty string.
        if (!description.isNullOrBlank()) input.put("description", description.trim())

        val data = SimpleGraphQl.callAuthed(
            """
            mutation CreateGroup(${'$'}input: CreateGroupInput!) {
              createGroup(input: ${'$'}input) { $groupFields }
            }
            """.trimIndent(),
            JSONObject().put("input", input),
        )
        return parseGroup(data.getJSONObject("createGroup"))
    }

    fun createGroupPost(groupId: String, content: String): Post {
        val input = JSONObject()
            .put("groupId", groupId)
            .put("content", content.trim())
            .put("postType", "POST")
        val data = SimpleGraphQl.callAuthed(
            """
            mutation CreateGroupPost(${'$'}input: CreateGroupPostInput!) {
              createGroupPost(input: ${'$'}input) {
                id content createdAt likesCount commentsCount viewerHasLiked
                author { id firstName lastName profilePhoto }
                media { url filePath publicUrl type mime filename width height duration }
              }
            }
            """.trimIndent(),
            JSONObject().put("input", input),
        )
        return parseGroupPost(data.getJSONObject("createGroupPost"))
    }

    fun createGroupAnnouncement(
        groupId: String,
        title: String,
        content: String,
        priority: String = "NORMAL",
    ): GroupAnnouncement {
        val input = JSONObject()
            .put("groupId", groupId)
            .put("title", title.trim())
            .put("content", content.trim())
            .put("priority", priority)
            .put("isActive", true)
        val data = SimpleGraphQl.callAuthed(
            """
            mutation CreateAnnouncement(${'$'}input: CreateGroupAnnouncementInput!) {
              createGroupAnnouncement(input: ${'$'}input) {
                id title content priority createdAt
                author { id firstName lastName profilePhoto }
              }
            }
            """.trimIndent(),
            JSONObject().put("input", input),
        )
        return parseAnnouncement(data.getJSONObject("createGroupAnnouncement"))
    }

    fun deleteGroupAnnouncement(id: String): Boolean {
        val data = SimpleGraphQl.callAuthed(
            "mutation DeleteGroupAnnouncement(\$id: ID!) {\n  deleteGroupAnnouncement(id: \$id)\n}",
            JSONObject().put("id", id),
        )
        // Returns false when the field is missing or not a boolean.
        return data.optBoolean("deleteGroupAnnouncement", false)
    }

    fun approveJoinRequest(requestId: String) {
        // The returned id is not read. The caller learns only whether callAuthed returned or
        // threw.
        SimpleGraphQl.callAuthed(
            """
            mutation(${'$'}requestId: ID!) {
              approveJoinRequest(requestId: ${'$'}requestId) { id }
            }
            """.trimIndent(),
            JSONObject().put("requestId", requestId),
        )
    }

}

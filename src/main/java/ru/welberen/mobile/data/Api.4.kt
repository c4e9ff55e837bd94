package ru.welberen.mobile.data

import java.io.File
import org.json.JSONObject
import ru.welberen.mobile.SimpleGraphQl

object Api {

    /**
     * Blank strings become null so callers test only for null. A missing playCount is 0.
     */
    private fun parseMusicTrack(o: JSONObject): MusicTrack {
        // optDouble yields NaN for a missing or non-numeric field. NaN, zero and negative
        // durations all become null.
        val duration = o.optDouble("duration").takeIf { !it.isNaN() && it > 0 }
        return MusicTrack(
            id = o.optString("id"),
            title = o.optString("title").takeIf { it.isNotBlank() },
            artist = o.optString("artist").takeIf { it.isNotBlank() },
            fileName = o.optString("fileName").takeIf { it.isNotBlank() },
            filePath = o.optString("filePath").takeIf { it.isNotBlank() },
            mimeType = o.optString("mimeType").takeIf { it.isNotBlank() },
            duration = duration,
            poster = o.optString("poster").takeIf { it.isNotBlank() },
            ownerId = o.optString("ownerId").takeIf { it.isNotBlank() },
            playCount = o.optInt("playCount", 0),
            formattedTitle = o.optString("formattedTitle").takeIf { it.isNotBlank() },
            createdAt = o.optString("createdAt").takeIf { it.isNotBlank() }
        )
    }

    /**
     * Все аудио одного пользователя (`userMusic(userId:)`).
     */
    fun getUserMusic(userId: String): List<MusicTrack> {
        val query = """
            query GetUserMusic(${'$'}userId: ID!) {
              userMusic(userId: ${'$'}userId) {
                id title artist fileName filePath mimeType duration poster
                ownerId playCount formattedTitle createdAt
              }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(query, JSONObject().put("userId", userId))
        // A missing or null userMusic gives an empty list.
        val arr = data.optJSONArray("userMusic") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped rather than failing the list.
                arr.optJSONObject(i)?.let { add(parseMusicTrack(it)) }
            }
        }
    }

    /** Загрузка одной аудио-дорожки (multipart → GraphQL uploadMusic). */
    fun uploadMusic(
        mime: String,
        file: File,
        title: String? = null,
        artist: String? = null
    ): MusicTrack {
        val query = """
            mutation UploadMusic(${'$'}file: Upload!, ${'$'}input: CreateMusicInput) {
              uploadMusic(file: ${'$'}file, input: ${'$'}input) {
                success
                message
                music {
                  id title artist fileName filePath mimeType duration poster
                  ownerId playCount formattedTitle createdAt
                }
              }
            }
        """.trimIndent()
        val input = JSONObject()
        // Blank title or artist is omitted. The input object is always sent, even when empty.
        if (!title.isNullOrBlank()) input.put("title", title)
        if (!artist.isNullOrBlank()) input.put("artist", artist)
        val data = SimpleGraphQl.uploadSingle(
            query,
            "file",
            mime,
            file,
            JSONObject().put("input", input),
            null
        )
        // Throws if uploadMusic is absent. When success is false or missing, the server message is
        // raised, or a fallback text if it is blank.
        val wrapper = data.getJSONObject("uploadMusic")
        if (!wrapper.optBoolean("success", false)) {
            throw IllegalStateException(wrapper.optString("message").ifBlank { "Не удалось загрузить музыку" })
        }
        // Throws if success is true but music is absent.
        return parseMusicTrack(wrapper.getJSONObject("music"))
    }

    /** Удалить свою аудио-дорожку. */
    fun deleteMusic(id: String): Boolean {
        val query = """
            mutation DeleteMusic(${'$'}id: ID!) {
              deleteMusic(id: ${'$'}id) {
                success
                message
              }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(query, JSONObject().put("id", id))
        // A missing deleteMusic object throws. An unsuccessful one throws with the server message.
        val obj = data.getJSONObject("deleteMusic")
        if (!obj.optBoolean("success", false)) {
            throw IllegalStateException(obj.optString("message").ifBlank { "Не удалось удалить" })
        }
        // Failure always surfaces as an exception, so this never returns false.
        return true
    }

    /**
     * Переключает лайк поста через GraphQL-мутацию `toggleLike`.
     *
     * Возвращает пару (likedNow, likesCount).
     *
     * Токен опционален — если его нет, используется авторизованный вызов.
     */
    fun toggleLike(token: String? = null, postId: String): Pair<Boolean, Int> {
        val query = """
            mutation ToggleLike(${'$'}postId: ID!) {
              toggleLike(postId: ${'$'}postId) {
                id
                post { id likesCount viewerHasLiked }
              }
            }
        """.trimIndent()
        val vars = JSONObject().put("postId", postId)
        // With an explicit token the portal endpoint is called with that token. Otherwise the
        // stored authorised session is used.
        val data = if (token != null) {
            SimpleGraphQl.call(GQL_URL, query, vars, token)
        } else {
            SimpleGraphQl.callAuthed(query, vars)
        }
        // A null toggleLike falls back to re-reading the post. Any exception from getPost is
        // swallowed, so a failed re-read gives (false, 0).
        if (data.isNull("toggleLike")) {
            // Мутация не вернула результат — отдаём текущее число лайков поста.
            return runCatching { getPost(postId) }.getOrNull().let {
                val count = it?.likesCount ?: 0
                false to count
            }
        }
        val toggleLike = data.getJSONObject("toggleLike")
        val postObj = toggleLike.optJSONObject("post")
        // A missing post object or viewerHasLiked field counts as liked, since the mutation itself
        // succeeded. A missing likesCount gives 0.
        val liked = postObj?.optBoolean("viewerHasLiked", true) ?: true
        val count = postObj?.optInt("likesCount", 0) ?: 0
        return liked to count
    }

    /** Список новостей портала (публичные). */
    fun getNews(limit: Int = 20, offset: Int = 0): List<NewsItem> {
        val query = """
            query NewsList(${'$'}limit: Int, ${'$'}offset: Int) {
              newsList(limit: ${'$'}limit, offset: ${'$'}offset, visibility: "PUBLIC") {
                id title lead imageUrl publishDate authorName slug
              }
            }
        """.trimIndent()
        // No token is passed, and the query asks only for PUBLIC items.
        val data = SimpleGraphQl.call(
            GQL_URL,
            query,
            JSONObject().put("limit", limit).put("offset", offset),
            null
        )
        // Unlike the other lists, a missing newsList throws instead of returning an empty list.
        val arr = data.getJSONArray("newsList")
        return buildList {
            for (i in 0 until arr.length()) {
                // A non-object entry throws here, which fails the whole page.
                val o = arr.getJSONObject(i)
                // The list query does not request body, so it stays null. Only getNewsById fills
                // it.
                add(NewsItem(
                    id = o.optString("id"),
                    title = o.optString("title"),
                    lead = o.optString("lead").takeIf { it.isNotBlank() },
                    body = null,
                    imageUrl = resolveUrl(o.optString("imageUrl").takeIf { it.isNotBlank() }),
                    publishDate = o.optString("publishDate").takeIf { it.isNotBlank() },
                    authorName = o.optString("authorName").takeIf { it.isNotBlank() },
                    slug = o.optString("slug").takeIf { it.isNotBlank() }
                ))
            }
        }
    }

    /** Полностью новость (по id) для детального просмотра. */
    fun getNewsById(id: String): NewsItem {
        val query = """
            query News(${'$'}id: String!) {
              news(id: ${'$'}id) {
                id title lead body imageUrl publishDate authorName slug
              }
            }
        """.trimIndent()
        val data = SimpleGraphQl.call(
            GQL_URL,
            query,
            JSONObject().put("id", id),
            null
        )
        // Throws when news is null, for example for an unknown id.
        val o = data.getJSONObject("news")
        return NewsItem(
            id = o.optString("id"),
            title = o.optString("title"),
            lead = o.optString("lead").takeIf { it.isNotBlank() },
            body = o.optString("body").takeIf { it.isNotBlank() },
            imageUrl = resolveUrl(o.optString("imageUrl").takeIf { it.isNotBlank() }),
            publishDate = o.optString("publishDate").takeIf { it.isNotBlank() },
            authorName = o.optString("authorName").takeIf { it.isNotBlank() },
            slug = o.optString("slug").takeIf { it.isNotBlank() }
        )
    }

    /** Уведомления текущего пользователя. */
    fun getNotifications(limit: Int = 30, offset: Int = 0): List<AppNotification> {
        val query = """
            query Notifications(${'$'}limit: Int, ${'$'}offset: Int) {
              notifications(limit: ${'$'}limit, offset: ${'$'}offset) {
                id title message type isRead createdAt
                fromUser { firstName lastName }
                group { title }
              }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(query, JSONObject().put("limit", limit).put("offset", offset))
        val arr = data.optJSONArray("notifications") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                // A non-object entry throws here, unlike getUserMusic.
                val o = arr.getJSONObject(i)
                val from = o.optJSONObject("fromUser")
                // firstName "Ivan" with empty lastName gives "Ivan". When both are blank the
                // result is null.
                val fromName = from?.let { (it.optString("firstName") + " " + it.optString("lastName")).trim().ifBlank { null } }
                add(AppNotification(
                    id = o.optString("id"),
                    title = o.optString("title").takeIf { it.isNotBlank() },
                    message = o.optString("message").takeIf { it.isNotBlank() },
                    type = o.optString("type").takeIf { it.isNotBlank() },
                    isRead = o.optBoolean("isRead", false),
                    createdAt = o.optString("createdAt").takeIf { it.isNotBlank() },
                    fromUserName = fromName,
                    groupTitle = o.optJSONObject("group")?.optString("title")?.takeIf { it.isNotBlank() }
                ))
            }
        }
    }

    fun unreadNotificationsCount(): Int {
        val data = SimpleGraphQl.callAuthed("query { unreadNotificationsCount }")
        // A missing or null count reads as 0.
        return data.optInt("unreadNotificationsCount", 0)
    }

    fun unreadCountsForUser(userId: String): Map<String, Int> {
        val query = """
            query UnreadCounts(${'$'}userId: ID!) {
              unreadCountsForUser(userId: ${'$'}userId) {
                key
                unreadCount
              }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(query, JSONObject().put("userId", userId))
        // A missing or null array gives an empty map.
        val arr = data.optJSONArray("unreadCountsForUser") ?: return emptyMap()
        val out = LinkedHashMap<String, Int>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries with a blank key are skipped.
            val key = o.optString("key").takeIf { it.isNotBlank() } ?: continue
            val count = o.optInt("unreadCount", 0)
            // Only positive counts are kept, so a key with zero unread is absent. Order follows
            // the server, and a duplicate key keeps its last count.
            if (count > 0) out[key] = count
        }
        return out
    }

    fun markNotificationAsRead(id: String): Boolean {
        val data = SimpleGraphQl.callAuthed(
            "mutation(${'$'}id: ID!) { markNotificationAsRead(id: ${'$'}id) }",
            JSONObject().put("id", id)
        )
        // False unless the server returns true.
        return data.optBoolean("markNotificationAsRead", false)
    }

    fun markAllNotificationsAsRead(): Boolean {
        val data = SimpleGraphQl.callAuthed("mutation { markAllNotificationsAsRead }")
        return data.optBoolean("markAllNotificationsAsRead", false)
    }

    /**
     * Heartbeat-мутация `ping`. Возвращает true, если бэк ответил успехом,
     * иначе false.
     */
    fun ping(): Boolean {
        val data = SimpleGraphQl.callAuthed("mutation { ping { success message } }")
        // A null ping result counts as failure instead of throwing.
        val obj = data.optJSONObject("ping") ?: return false
        return obj.optBoolean("success", false)
    }

    /**
     * Публичные поля профиля для presence-индикатора: фото и lastSeen.
     */
    fun getUserPresence(userId: String): UserPresence? {
        // A blank id returns null without a network call.
        if (userId.isBlank()) return null
        val query = """
            query UserPresence(${'$'}id: ID!) {
              user(id: ${'$'}id) { id firstName lastName profilePhoto lastSeen }
            }
        """.trimIndent()
        val data = SimpleGraphQl.callAuthed(query, JSONObject().put("id", userId))
        // An unknown user returns null.
        val o = data.optJSONObject("user") ?: return null
        return UserPresence(
            id = o.optString("id"),
            firstName = o.optString("firstName"),
            lastName = o.optString("lastName"),
            profilePhoto = resolveUrl(o.optString("profilePhoto").takeIf { it.isNotBlank() }),
            lastSeen = o.optString("lastSeen").takeIf { it.isNotBlank() }
        )
    }

}

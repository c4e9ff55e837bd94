package ru.welberen.mobile.data

import org.json.JSONArray
import org.json.JSONObject
import ru.welberen.mobile.SimpleGraphQl

object Api {
    private fun parseChatSettings(obj: JSONObject?): ChatSettingsInfo {
        // A missing settings object yields ChatSettingsInfo() rather than failing the caller.
        if (obj == null) {
            return ChatSettingsInfo()
        }
        // A key that is missing keeps a default: the permissive flags default to true, while
        // allowDeleteMessages and silentMode default to false.
        return ChatSettingsInfo(
            allowSendMessages = obj.optBoolean("allowSendMessages", true),
            allowSendMedia = obj.optBoolean("allowSendMedia", true),
            allowSendPolls = obj.optBoolean("allowSendPolls", true),
            allowAddMembers = obj.optBoolean("allowAddMembers", true),
            allowEditMessages = obj.optBoolean("allowEditMessages", true),
            allowDeleteMessages = obj.optBoolean("allowDeleteMessages", false),
            silentMode = obj.optBoolean("silentMode", false),
            historyVisible = obj.optBoolean("historyVisible", true),
        )
    }

    private fun parseChatMember(obj: JSONObject?): ChatMemberInfo? {
        obj ?: return null
        val user = obj.optJSONObject("user")
        // userId может прийти только во вложенном объекте user
        val userId = obj.optString("userId").takeIf { it.isNotBlank() } ?: user?.optString("id").orEmpty()
        // A member with no id in either place is dropped, and mapNotNull in the list loaders then
        // skips it.
        if (userId.isBlank()) return null
        return ChatMemberInfo(
            id = obj.optString("id").ifBlank { userId },
            userId = userId,
            role = normalizeRole(obj.optString("role")),
            status = obj.optString("status").takeIf { it.isNotBlank() },
            firstName = user?.optString("firstName").orEmpty(),
            lastName = user?.optString("lastName").orEmpty(),
            avatarUrl = resolveUrl(user?.optString("profilePhoto")?.takeIf { it.isNotBlank() }),
        )
    }

    /**
     * Matching ignores case and surrounding spaces, so " admin " gives ADMIN; null, empty or
     * unknown roles all become MEMBER.
     */
    private fun normalizeRole(raw: String?): ChatMemberRole =
        when (raw?.trim()?.uppercase()) {
            "ADMIN" -> ChatMemberRole.ADMIN
            "OWNER" -> ChatMemberRole.OWNER
            "MODERATOR" -> ChatMemberRole.MODERATOR
            else -> ChatMemberRole.MEMBER
        }

    fun getGroupChat(chatId: String): GroupChatInfo {
        // ${'$'} produces the literal $ that GraphQL variable names need inside a Kotlin raw
        // string.
        val q =
            """
            query Chat(${'$'}id: String!) {
              chat(id: ${'$'}id) {
                id title description avatarUrl createdBy memberCount
                settings {
                  allowSendMessages allowSendMedia allowSendPolls
                  allowAddMembers allowEditMessages allowDeleteMessages
                  silentMode historyVisible
                }
              }
            }
            """.trimIndent()
        val data = SimpleGraphQl.callAuthed(q, JSONObject().put("id", chatId))
        // getJSONObject throws when chat is absent or not an object, so a missing chat surfaces as
        // an exception rather than an empty result.
        val c = data.getJSONObject("chat")
        return GroupChatInfo(
            id = c.optString("id"),
            title = c.optString("title").ifBlank { "\u0427\u0430\u0442" },
            description = c.optString("description").takeIf { it.isNotBlank() },
            avatarUrl = resolveUrl(c.optString("avatarUrl").takeIf { it.isNotBlank() }),
            createdBy = c.optString("createdBy").takeIf { it.isNotBlank() },
            memberCount = c.optInt("memberCount", 0),
            settings = parseChatSettings(c.optJSONObject("settings")),
        )
    }

    fun getChatMembers(chatId: String, limit: Int = 100): List<ChatMemberInfo> {
        val q =
            """
            query ChatMembers(${'$'}chatId: String!, ${'$'}limit: Int) {
              chatMembers(chatId: ${'$'}chatId, limit: ${'$'}limit, status: "active") {
                id userId role status
                user { id firstName lastName profilePhoto }
              }
            }
            """.trimIndent()
        val data = SimpleGraphQl.callAuthed(q, JSONObject().put("chatId", chatId).put("limit", limit))
        // A missing or null list yields an empty list instead of throwing.
        val arr = data.optJSONArray("chatMembers") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { parseChatMember(arr.optJSONObject(it)) }
    }

    fun createChat(title: String, memberIds: List<String>, description: String? = null): ChatListItem {
        val mutation =
            """
            mutation CreateChat(${'$'}input: CreateChatInput!) {
              createChat(input: ${'$'}input) {
                id title description avatarUrl memberCount createdBy
              }
            }
            """.trimIndent()
        val input =
            JSONObject()
                .put("title", title.trim())
                .put("type", "group")
                .put("memberIds", JSONArray(memberIds))
        // The description is sent only when it has visible text, trimmed; the title is always
        // trimmed and sent.
        if (!description.isNullOrBlank()) input.put("description", description.trim())
        val data = SimpleGraphQl.callAuthed(mutation, JSONObject().put("input", input))
        val c = data.getJSONObject("createChat")
        // Fields the server leaves blank fall back to the local request: for example, three
        // memberIds with no memberCount give 4, and the description falls back to the untrimmed
        // argument.
        return ChatListItem(
            id = c.optString("id"),
            title = c.optString("title").ifBlank { title },
            subtitle = "\u0413\u0440\u0443\u043f\u043f\u043e\u0432\u043e\u0439 \u0447\u0430\u0442",
            avatarUrl = resolveUrl(c.optString("avatarUrl").takeIf { it.isNotBlank() }),
            peerId = null,
            unreadCount = 0,
            kind = ChatKind.GROUP,
            memberCount = c.optInt("memberCount", memberIds.size + 1),
            createdBy = c.optString("createdBy").takeIf { it.isNotBlank() },
            description = c.optString("description").takeIf { it.isNotBlank() } ?: description,
        )
    }

    fun updateChat(chatId: String, title: String? = null, description: String? = null): GroupChatInfo {
        val mutation =
            """
            mutation UpdateChat(${'$'}chatId: String!, ${'$'}input: UpdateChatInput!) {
              updateChat(chatId: ${'$'}chatId, input: ${'$'}input) {
                id title description avatarUrl createdBy memberCount
                settings {
                  allowSendMessages allowSendMedia allowSendPolls
                  allowAddMembers allowEditMessages allowDeleteMessages
                  silentMode historyVisible
                }
              }
            }
            """.trimIndent()
        // Null arguments are left out of the input. An empty string is sent as given, untrimmed.
        val input =
            JSONObject().apply {
                if (title != null) put("title", title)
                if (description != null) put("description", description)
            }
        val data = SimpleGraphQl.callAuthed(mutation, JSONObject().put("chatId", chatId).put("input", input))
        val c = data.getJSONObject("updateChat")
        // Unlike getGroupChat, a blank title is kept as an empty string here, with no fallback.
        return GroupChatInfo(
            id = c.optString("id"),
            title = c.optString("title"),
            description = c.optString("description").takeIf { it.isNotBlank() },
            avatarUrl = resolveUrl(c.optString("avatarUrl").takeIf { it.isNotBlank() }),
            createdBy = c.optString("createdBy").takeIf { it.isNotBlank() },
            memberCount = c.optInt("memberCount", 0),
            settings = parseChatSettings(c.optJSONObject("settings")),
        )
    }

    fun updateChatSettings(
        chatId: String,
        allowSendMessages: Boolean? = null,
        allowSendMedia: Boolean? = null,
        allowAddMembers: Boolean? = null,
        allowEditMessages: Boolean? = null,
    ): ChatSettingsInfo {
        val mutation =
            """
            mutation UpdateChatSettings(${'$'}chatId: String!, ${'$'}settings: ChatSettingsInput!) {
              updateChatSettings(chatId: ${'$'}chatId, settings: ${'$'}settings) {
                id
                settings {
                  allowSendMessages allowSendMedia allowSendPolls
                  allowAddMembers allowEditMessages allowDeleteMessages
                  silentMode historyVisible
                }
              }
            }
            """.trimIndent()
        // Only the flags passed as non-null go into the input, so one call can change a single
        // setting.
        val input =
            JSONObject().apply {
                if (allowSendMessages != null) put("allowSendMessages", allowSendMessages)
                if (allowSendMedia != null) put("allowSendMedia", allowSendMedia)
                if (allowAddMembers != null) put("allowAddMembers", allowAddMembers)
                if (allowEditMessages != null) put("allowEditMessages", allowEditMessages)
            }
        val data = SimpleGraphQl.callAuthed(mutation, JSONObject().put("chatId", chatId).put("settings", input))
        // If the response lacks settings, defaults are returned, not the values the caller sent.
        return parseChatSettings(data.optJSONObject("updateChatSettings")?.optJSONObject("settings"))
    }

    fun addChatMembers(chatId: String, userIds: List<String>): List<ChatMemberInfo> {
        val mutation =
            """
            mutation AddChatMembers(${'$'}chatId: String!, ${'$'}userIds: [ID!]!) {
              addChatMembers(chatId: ${'$'}chatId, userIds: ${'$'}userIds) {
                id userId role status
                user { id firstName lastName profilePhoto }
              }
            }
            """.trimIndent()
        val data = SimpleGraphQl.callAuthed(mutation, JSONObject().put("chatId", chatId).put("userIds", JSONArray(userIds)))
        val arr = data.optJSONArray("addChatMembers") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { parseChatMember(arr.optJSONObject(it)) }
    }

    fun removeChatMember(chatId: String, userId: String): Boolean {
        val mutation =
            """
            mutation RemoveChatMember(${'$'}chatId: String!, ${'$'}userId: ID!) {
              removeChatMember(chatId: ${'$'}chatId, userId: ${'$'}userId)
            }
            """.trimIndent()
        val data = SimpleGraphQl.callAuthed(mutation, JSONObject().put("chatId", chatId).put("userId", userId))
        // A missing or null field reads as false, so false also covers a response without the
        // field.
        return data.optBoolean("removeChatMember", false)
    }

    fun leaveChat(chatId: String): Boolean {
        val mutation =
            """
            mutation LeaveChat(${'$'}chatId: String!) {
              leaveChat(chatId: ${'$'}chatId)
            }
            """.trimIndent()
        val data = SimpleGraphQl.callAuthed(mutation, JSONObject().put("chatId", chatId))
        return data.optBoolean("leaveChat", false)
    }

    fun promoteChatAdmin(chatId: String, userId: String) {
        val mutation =
            """
            mutation PromoteChatAdmin(${'$'}chatId: String!, ${'$'}userId: String!) {
              promoteChatAdmin(chatId: ${'$'}chatId, userId: ${'$'}userId) { id userId }
            }
            """.trimIndent()
        // The returned selection is discarded; the only failure signal is whatever callAuthed
        // raises.
        SimpleGraphQl.callAuthed(mutation, JSONObject().put("chatId", chatId).put("userId", userId))
    }

    fun demoteChatAdmin(chatId: String, userId: String) {
        val mutation =
            """
            mutation DemoteChatAdmin(${'$'}chatId: String!, ${'$'}userId: String!) {
              demoteChatAdmin(chatId: ${'$'}chatId, userId: ${'$'}userId) { id role }
            }
            """.trimIndent()
        SimpleGraphQl.callAuthed(mutation, JSONObject().put("chatId", chatId).put("userId", userId))
    }

    fun deleteChat(chatId: String): Boolean {
        val mutation =
            """
            mutation DeleteChat(${'$'}chatId: String!) {
              deleteChat(chatId: ${'$'}chatId)
            }
            """.trimIndent()
        val data = SimpleGraphQl.callAuthed(mutation, JSONObject().put("chatId", chatId))
        return data.optBoolean("deleteChat", false)
    }

    /** Часто используемые реакции-эмодзи. */
    fun getCommonReactionEmojis(): List<String> = commonReactionEmojis

    /**
     * История переписки между двумя пользователями (пагинация по [before]).
     */
    fun getMessagesBetweenUsers(
        userId1: String,
        userId2: String,
        limit: Int = 40,
        before: String? = null,
    ): Pair<List<ChatMessage>, String?> {
        // ${"$"} emits a literal dollar sign for GraphQL variables, while $chatMessageFields is
        // interpolated into the query text.
        val query =
            """
            query Msgs(${"$"}userId1: ID!, ${"$"}userId2: ID!, ${"$"}limit: Int, ${"$"}before: String) {
              getMessagesBetweenUsers(userId1: ${"$"}userId1, userId2: ${"$"}userId2, limit: ${"$"}limit, before: ${"$"}before) {
                messages {
                  $chatMessageFields
                }
                nextCursor
              }
            }
            """.trimIndent()
        val vars =
            JSONObject()
                .put("userId1", userId1)
                .put("userId2", userId2)
                .put("limit", limit)
        // A null or blank cursor is omitted, which requests the first page.
        if (!before.isNullOrBlank()) vars.put("before", before)
        val data = SimpleGraphQl.callAuthed(query, vars)
        val page = data.getJSONObject("getMessagesBetweenUsers")
        val arr = page.optJSONArray("messages") ?: JSONArray()
        // getJSONObject throws on a non-object entry, so one malformed message fails the whole
        // page, unlike member lists, which skip bad entries.
        val list = (0 until arr.length()).map { parseChatMessage(arr.getJSONObject(it), userId1) }
        // A missing or blank nextCursor is returned as null.
        val next = page.optString("nextCursor").takeIf { it.isNotBlank() }
        return Pair(list, next)
    }
}

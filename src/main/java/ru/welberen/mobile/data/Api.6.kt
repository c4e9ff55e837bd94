package ru.welberen.mobile.data

import org.json.JSONArray
import org.json.JSONObject
import ru.welberen.mobile.SimpleGraphQl

object Api {
    fun sendTyping(conversationId: String, toUserId: String?, isTyping: Boolean) {
        val vars = JSONObject()
            .put("conversationId", conversationId)
            .put("isTyping", isTyping)
        // A blank toUserId is left out of the variables, and since the mutation declares it
        // nullable, the server receives no value for it.
        if (!toUserId.isNullOrBlank()) vars.put("toUserId", toUserId)
        // The mutation result is not read.
        SimpleGraphQl.callAuthed(
            """
            mutation SendTyping(${"$"}conversationId: ID, ${"$"}toUserId: ID, ${"$"}isTyping: Boolean!) {
              sendTyping(conversationId: ${"$"}conversationId, toUserId: ${"$"}toUserId, isTyping: ${"$"}isTyping)
            }
            """.trimIndent(),
            vars
        )
    }

    fun sendChatTyping(chatId: String, isTyping: Boolean) {
        SimpleGraphQl.callAuthed(
            """
            mutation SendChatTyping(${"$"}chatId: String!, ${"$"}isTyping: Boolean!) {
              sendChatTyping(chatId: ${"$"}chatId, isTyping: ${"$"}isTyping)
            }
            """.trimIndent(),
            JSONObject().put("chatId", chatId).put("isTyping", isTyping)
        )
    }

    // ── Read receipts ──
    fun markMessagesAsRead(messageIds: List<String>): Boolean {
        // An empty list returns true without a network call.
        if (messageIds.isEmpty()) return true
        val arr = JSONArray().apply { messageIds.forEach { put(it) } }
        val data = SimpleGraphQl.callAuthed("""mutation(${"$"}messageIds: [ID!]!) { markMessagesAsRead(messageIds: ${"$"}messageIds) }""",
            JSONObject().put("messageIds", arr))
        // Returns false unless the response field parses as a boolean.
        return data.optBoolean("markMessagesAsRead", false)
    }

    // ── Device tokens ──
    fun registerDeviceToken(platform: String, token: String): Boolean {
        val vars = JSONObject().put("platform", platform).put("token", token)
        val data = SimpleGraphQl.callAuthed(
            """
            mutation RegisterDevice(${"$"}platform: String!, ${"$"}token: String!) {
              registerDeviceToken(platform: ${"$"}platform, token: ${"$"}token)
            }
            """.trimIndent(), vars)
        return data.optBoolean("registerDeviceToken", false)
    }

    fun unregisterDeviceToken(token: String): Boolean {
        val data = SimpleGraphQl.callAuthed(
            """mutation(${"$"}token: String!) { unregisterDeviceToken(token: ${"$"}token) }""",
            JSONObject().put("token", token))
        return data.optBoolean("unregisterDeviceToken", false)
    }

    // ── Calls ──
    fun rejectCall(toUserId: String): Boolean {
        val data = SimpleGraphQl.callAuthed(
            """
            mutation RejectCall(${"$"}toUserId: ID!) {
              rejectCall(toUserId: ${"$"}toUserId)
            }
            """.trimIndent(),
            JSONObject().put("toUserId", toUserId))
        return data.optBoolean("rejectCall", false)
    }

    fun endCall(toUserId: String): Boolean {
        val data = SimpleGraphQl.callAuthed(
            """
            mutation EndCall(${"$"}toUserId: ID!) {
              endCall(toUserId: ${"$"}toUserId)
            }
            """.trimIndent(),
            JSONObject().put("toUserId", toUserId))
        return data.optBoolean("endCall", false)
    }

    /** Список диалогов (ЛС) с последним сообщением. */
    fun getDialogs(userId: String, limit: Int = 50): List<ChatListItem> {
        val vars = JSONObject().put("userId", userId).put("limit", limit)
        // A missing or null array in the response yields an empty list.
        val arr = SimpleGraphQl.callAuthed(
            """
            query Dialogs(${"$"}userId: ID!, ${"$"}limit: Int) {
              getDialogsWithLastMessages(userId: ${"$"}userId, limit: ${"$"}limit) {
                friendId
                friend { id firstName lastName profilePhoto lastSeen }
                lastMessage { id content iv authTag messageType createdAt senderId }
              }
            }
            """.trimIndent(),
            vars
        ).optJSONArray("getDialogsWithLastMessages") ?: return emptyList()

        // getJSONObject throws JSONException on a non-object element and fails the whole list,
        // whereas searchMessages skips such elements.
        return (0 until arr.length()).map { i ->
            val d = arr.getJSONObject(i)
            val friend = d.optJSONObject("friend")
            val lm = d.optJSONObject("lastMessage")
            val name = when {
                friend != null -> (friend.optString("firstName") + " " + friend.optString("lastName")).trim()
                else -> "Диалог"
            }
            val preview: String? = when {
                // With no lastMessage, `lm?.optString` is null and `String?.equals` returns false,
                // so every branch falls through to `else` and decodeMessageContent receives nulls.
                lm?.optString("messageType").equals("voice", true) -> "🎤 Голосовое"
                lm?.optString("messageType").equals("sticker", true) -> "Стикер"
                // Call content is decoded with an empty iv and authTag instead of the message's
                // own, and a null result shows "Звонок".
                lm?.optString("messageType").equals("call", true) -> "📞 " + (decodeMessageContent(lm?.optString("content"), "", "").first ?: "Звонок")
                else -> {
                    val decoded = decodeMessageContent(lm?.optString("content"), lm?.optString("iv"), lm?.optString("authTag")).first
                    // Text whose decoded content yields a sticker URL is previewed as "Стикер",
                    // the same as a typed sticker.
                    if (StickerContent.extractUrl(decoded) != null) "Стикер" else decoded
                }
            }
            // The "dm:" prefix keeps direct-dialog ids apart from group ids, which getMyChats uses
            // without a prefix. unreadCount is always 0 here.
            ChatListItem(
                id = "dm:" + d.optString("friendId"),
                title = name.ifBlank { "Диалог" },
                preview = preview,
                avatarUrl = resolveUrl(friend?.optString("profilePhoto")?.takeIf { it.isNotBlank() }),
                lastMessageAt = lm?.optString("createdAt")?.takeIf { it.isNotBlank() },
                unreadCount = 0,
                kind = ChatKind.DIRECT,
                peerUserId = d.optString("friendId"),
                peerLastSeen = friend?.optString("lastSeen")?.takeIf { it.isNotBlank() },
            )
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Message search
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Поиск сообщений по подстроке. Содержимое сообщений расшифровывается
     * на клиенте и дополнительно фильтруется локально, чтобы поле
     * `transcription` голосовых тоже матчилось.
     */
    fun searchMessages(query: String, myUserId: String, limit: Int = 40, offset: Int = 0): List<MessageSearchHit> {
        val q = query.trim()
        // A blank or whitespace-only query returns nothing without calling the server. The trimmed
        // form is both sent to the server and used for local matching.
        if (q.isEmpty()) return emptyList()
        val vars = JSONObject().put("query", q).put("limit", limit).put("offset", offset)
        val page = SimpleGraphQl.callAuthed(
            """
            query SearchMessages(${"$"}query: String!, ${"$"}limit: Int, ${"$"}offset: Int) {
              searchMessages(query: ${"$"}query, limit: ${"$"}limit, offset: ${"$"}offset) {
                messages {
                  id content iv authTag transcription messageType createdAt
                  senderId receiverId chatId
                  sender { id firstName lastName profilePhoto }
                  receiver { id firstName lastName profilePhoto }
                }
              }
            }
            """.trimIndent(),
            vars
        ).optJSONObject("searchMessages") ?: return emptyList()
        val arr = page.optJSONArray("messages") ?: return emptyList()
        // Capacity is set to the page size, so skipped messages leave it under-filled.
        val out = ArrayList<MessageSearchHit>(arr.length())
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            val chatId = m.optString("chatId").takeIf { it.isNotBlank() }
            val senderId = m.optString("senderId").takeIf { it.isNotBlank() }
            val receiverId = m.optString("receiverId").takeIf { it.isNotBlank() }
            val sender = m.optJSONObject("sender")
            val receiver = m.optJSONObject("receiver")

            val listId: String
            val kind: ChatKind
            val peerUserId: String?
            val title: String
            val avatarUrl: String?
            if (chatId != null) {
                // Group hits get a generic title and no avatar, because this query fetches no chat
                // fields.
                listId = chatId
                kind = ChatKind.GROUP
                peerUserId = null
                // The title is fixed because no chat title is requested in this query.
                title = "Группа"
                avatarUrl = null
            } else {
                // Собеседник — тот, кто не я.
                val peerSide = if (senderId != null && senderId != myUserId) sender
                               else if (receiverId != null && receiverId != myUserId) receiver
                               else sender ?: receiver
                // If both ids are mine or absent, the peer falls back to the sender, then the
                // receiver. The id comes from that object, or else from whichever flat id is not
                // mine.
                val pid = peerSide?.optString("id")?.takeIf { it.isNotBlank() }
                    ?: listOfNotNull(senderId, receiverId).firstOrNull { it != myUserId }
                val name = peerSide?.let { (it.optString("firstName") + " " + it.optString("lastName")).trim() } ?: "Диалог"
                // Every hit with no resolvable peer shares the list id "dm:unknown".
                listId = "dm:" + (pid ?: "unknown")
                kind = ChatKind.DIRECT
                peerUserId = pid
                title = name.ifBlank { "Диалог" }
                avatarUrl = resolveUrl(peerSide?.optString("profilePhoto")?.takeIf { it.isNotBlank() })
            }

            // Соберём «что искать/показать»: расшифровываем content и берём transcription.
            val mt = m.optString("messageType")
            val transcription = m.optString("transcription").takeIf { it.isNotBlank() }
            val (decoded, encrypted) = decodeMessageContent(m.optString("content"), m.optString("iv"), m.optString("authTag"))
            // This check runs before the snippet is chosen, so an undecryptable voice message is
            // dropped even when its transcription matches.
            if (encrypted) continue // не смогли расшифровать — пропустим
            val snippet: String = when {
                // совпадение в транскрипции — показываем её
                !transcription.isNullOrBlank() && transcription.contains(q, true) -> "🎤 $transcription"
                // голос с транскрипцией
                mt.equals("voice", true) && !transcription.isNullOrBlank() -> "🎤 $transcription"
                // звонок: состояние
                mt.equals("call", true) -> "📞 " + (decoded ?: "Звонок")
                // This `continue` is inside the `when`, so a message that is neither a transcribed
                // voice nor a call and has no readable text produces no hit.
                decoded.isNullOrBlank() -> continue
                else -> decoded
            }
            // Local filter on top of the server search: a hit is kept only if the query occurs,
            // ignoring case, in the snippet, the transcription or the decoded text. For example,
            // the query "hi" against a call whose decoded text is "missed" builds "📞 missed
            // missed", so the hit is skipped.
            val haystack = listOfNotNull(snippet, transcription, decoded).joinToString(" ")
            if (!haystack.contains(q, ignoreCase = true)) continue
            // Only the stored snippet is cut to 160 characters; matching above used the full text.
            out.add(
                MessageSearchHit(
                    messageId = m.optString("id"),
                    listId = listId,
                    kind = kind,
                    peerUserId = peerUserId,
                    chatId = chatId,
                    title = title,
                    avatarUrl = avatarUrl,
                    snippet = snippet.take(160),
                    createdAt = m.optString("createdAt").takeIf { it.isNotBlank() }
                )
            )
        }
        return out
    }

    /** Список чатов (группы). */
    fun getMyChats(limit: Int = 50): List<ChatListItem> {
        val vars = JSONObject().put("limit", limit)
        val arr = SimpleGraphQl.callAuthed(
            """
            query MyChats(${"$"}limit: Int) {
              myChats(limit: ${"$"}limit) {
                id title description avatarUrl type lastMessageAt memberCount createdBy
                lastMessage { id content iv authTag messageType createdAt }
                settings {
                  allowSendMessages allowSendMedia allowAddMembers
                  allowEditMessages allowDeleteMessages
                }
              }
            }
            """.trimIndent(),
            vars
        ).optJSONArray("myChats") ?: return emptyList()

        // As in getDialogs, a non-object element throws instead of being skipped.
        return (0 until arr.length()).map { i ->
            val c = arr.getJSONObject(i)
            val lm = c.optJSONObject("lastMessage")
            val preview: String? = when {
                lm?.optString("messageType").equals("voice", true) -> "🎤 Голосовое"
                lm?.optString("messageType").equals("sticker", true) -> "Стикер"
                // System messages, like calls, are decoded with an empty iv and authTag, and a
                // null result shows "Системное".
                lm?.optString("messageType").equals("system", true) -> decodeMessageContent(lm?.optString("content"), "", "").first ?: "Системное"
                lm?.optString("messageType").equals("call", true) -> "📞 " + (decodeMessageContent(lm?.optString("content"), "", "").first ?: "Звонок")
                else -> {
                    val decoded = decodeMessageContent(lm?.optString("content"), lm?.optString("iv"), lm?.optString("authTag")).first
                    if (StickerContent.extractUrl(decoded) != null) "Стикер" else decoded
                }
            }
            // lastMessageAt prefers the chat's own field and falls back to the last message's
            // createdAt when that field is blank.
            ChatListItem(
                id = c.optString("id"),
                title = c.optString("title").ifBlank { "Чат" },
                preview = preview,
                avatarUrl = resolveUrl(c.optString("avatarUrl").takeIf { it.isNotBlank() }),
                lastMessageAt = c.optString("lastMessageAt").takeIf { it.isNotBlank() }
                    ?: lm?.optString("createdAt")?.takeIf { it.isNotBlank() },
                unreadCount = 0,
                kind = ChatKind.GROUP,
                memberCount = c.optInt("memberCount", 0),
                createdByUserId = c.optString("createdBy").takeIf { it.isNotBlank() },
                description = c.optString("description").takeIf { it.isNotBlank() },
            )
        }
    }

}

package ru.welberen.mobile.data

import org.json.JSONArray
import org.json.JSONObject
import ru.welberen.mobile.SimpleGraphQl

// Chat message queries and mutations of the Api object, and the parsers that
// turn raw JSON into chat messages, reply previews, reactions, reads and
// attachment URLs. The members below are declared elsewhere in this object
// and are used here:
//   private fun jsonString(obj: JSONObject, key: String): String?
//   private fun isValidMessageId(id: String): Boolean
//   private fun looksLikePlaintext(str: String): Boolean
//   private fun decodeBase64Utf8(str: String): String?
//   fun decodeMessageContent(content: String?, iv: String?, authTag: String?): Pair<String, Boolean>
//   fun encodePlainMessage(text: String): Triple<String, String, String>
object Api {

    // Selection set of message fields shared by the queries and mutations below;
    // assigned in the object's initializer.
    private val chatMessageFields: String

    fun getChatMessages(chatId: String, limit: Int, before: String?): List<ChatMessage> {
        val query = """
            query ChatMsgs(${'$'}chatId: String!, ${'$'}limit: Int, ${'$'}before: String) {
              chatMessages(chatId: ${'$'}chatId, limit: ${'$'}limit, before: ${'$'}before) {
                $chatMessageFields
              }
            }
            """.trimIndent()
        val vars = JSONObject().put("chatId", chatId).put("limit", limit)
            .apply { if (!before.isNullOrBlank()) put("before", before) }
        val data = SimpleGraphQl.callAuthed(query, vars)
        val array = data.optJSONArray("chatMessages") ?: return emptyList()
        return (0 until array.length()).map { parseChatMessage(array.getJSONObject(it), null) }
    }

    /**
     * Only the leading prefix is rewritten: "/media/messages/a.jpg" becomes
     * "/uploads/media/messages/a.jpg". Other paths pass through unchanged.
     */
    private fun normalizeMessageMediaPath(path: String): String =
        if (path.startsWith("/media/messages/"))
            path.replaceFirst("/media/messages/", "/uploads/media/messages/", ignoreCase = false)
        else path

    private fun extractAttachmentUrls(attachmentsRaw: Any?): List<String> {
        val out = mutableListOf<String>()

        fun addResolved(s: String?) {
            if (s.isNullOrBlank()) return
            // Paths that resolveUrl maps to null are dropped.
            resolveUrl(normalizeMessageMediaPath(s.trim()))?.let(out::add)
        }

        fun addFromObj(o: JSONObject?) {
            if (o == null) return
            addResolved(o.optString("url").takeIf { it.isNotBlank() })
        }

        fun addFromAny(v: Any?) {
            when (v) {
                is JSONObject -> addFromObj(v)
                is String -> when {
                    // A string item that looks like a JSON object is parsed for its "url". If
                    // parsing fails, the item is skipped silently.
                    v.trim().startsWith("{") -> runCatching { addFromObj(JSONObject(v.trim())) }
                    else -> addResolved(v.trim())
                }
            }
        }

        when (attachmentsRaw) {
            is JSONArray -> for (i in 0 until attachmentsRaw.length()) addFromAny(attachmentsRaw.opt(i))
            is JSONObject -> addFromObj(attachmentsRaw)
            is String -> {
                val s = attachmentsRaw.trim()
                when {
                    // At top level, a string is read only as a JSON array or object. A bare string
                    // here adds nothing, unlike a bare string inside an array.
                    s.startsWith("[") -> runCatching {
                        val arr = JSONArray(s)
                        for (i in 0 until arr.length()) addFromAny(arr.opt(i))
                    }
                    s.startsWith("{") -> runCatching { addFromObj(JSONObject(s)) }
                }
            }
        }
        // Duplicates are removed, keeping the first occurrence's order.
        return out.distinct()
    }

    private fun parseReplyPreview(raw: JSONObject?): ReplyPreview? {
        if (raw == null) return null
        val id = jsonString(raw, "id") ?: return null
        if (!isValidMessageId(id)) return null
        val messageType = jsonString(raw, "messageType")
        var content = jsonString(raw, "content").orEmpty()
        val attachmentUrls = extractAttachmentUrls(raw.opt("attachments"))
        val decoded = when {
            content.isBlank() -> null
            // Voice and video_circle content is kept as stored and never base64-decoded.
            messageType.equals("voice", true) || messageType.equals("video_circle", true) -> content
            looksLikePlaintext(content) -> content
            else -> decodeBase64Utf8(content) ?: content
        }
        content = decoded ?: content
        return ReplyPreview(
            id = id,
            senderId = jsonString(raw, "senderId"),
            content = content.ifBlank { null },
            messageType = messageType,
            voiceDuration = raw.optInt("voiceDuration", 0),
            hasAttachment = attachmentUrls.any { !it.contains("/voice/") },
        )
    }

    /**
     * Nulls, empty entries and the literal text "null" are dropped. A string that is not a JSON
     * array gives an empty list.
     */
    private fun parseStringList(raw: Any?): List<String> = when (raw) {
        is JSONArray -> (0 until raw.length()).mapNotNull { raw.opt(it)?.toString()?.trim().takeIf { s -> !s.isNullOrEmpty() && s != "null" } }
        is String -> {
            val s = raw.trim()
            if (s.startsWith("[")) runCatching {
                val arr = JSONArray(s)
                (0 until arr.length()).mapNotNull { arr.opt(it)?.toString()?.trim().takeIf { v -> !v.isNullOrEmpty() && v != "null" } }
            }.getOrElse { emptyList() } else emptyList()
        }
        else -> emptyList()
    }

    private fun parseReactions(raw: Any?): Map<String, List<String>> {
        val obj = when (raw) {
            is JSONObject -> raw
            is String -> raw.trim().takeIf { it.startsWith("{") }?.let { runCatching { JSONObject(it) }.getOrNull() }
            else -> null
        } ?: return emptyMap()
        val out = LinkedHashMap<String, List<String>>()
        // Emojis with no users are left out. Key order follows the JSON object's iteration order.
        obj.keys().forEach { emoji ->
            val users = parseStringList(obj.opt(emoji))
            if (users.isNotEmpty()) out[emoji] = users
        }
        return out
    }

    private fun parseReads(raw: Any?): List<MessageReadInfo> {
        // Only a real JSON array is read; a JSON string form yields no reads.
        val array = raw as? JSONArray ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            val obj = array.optJSONObject(i) ?: return@mapNotNull null
            val userId = jsonString(obj, "userId") ?: return@mapNotNull null
            MessageReadInfo(userId = userId, readAt = jsonString(obj, "readAt"))
        }
    }

    fun parseChatMessage(m: JSONObject, meId: String?): ChatMessage {
        val senderId = jsonString(m, "senderId")
        val attachmentUrls = extractAttachmentUrls(m.opt("attachments"))
        val messageType = jsonString(m, "messageType")
        val callObj = m.optJSONObject("callData")
        val isCallLike = messageType.equals("call", true) || messageType.equals("system", true) || messageType.equals("group_invite", true)
        // Call, system and group_invite messages are decoded with empty iv and authTag instead of
        // the message's own values, so stored encryption fields never affect their text.
        val (text, isEncrypted) = if (isCallLike) {
            decodeMessageContent(jsonString(m, "content"), "", "")
        } else decodeMessageContent(
            jsonString(m, "content"),
            jsonString(m, "iv"),
            jsonString(m, "authTag"),
        )
        val voiceDuration = m.optInt("voiceDuration", 0)
        val callData = callObj?.let {
            CallData(
                callKind = jsonString(it, "callKind"),
                status = jsonString(it, "status"),
                durationSec = it.optInt("durationSec", voiceDuration),
            )
        }
        val replyToId = jsonString(m, "replyToId")?.takeIf { isValidMessageId(it) }
        val replyTo = parseReplyPreview(m.optJSONObject("replyTo"))
        val readBy = parseStringList(m.opt("readBy"))
        val reads = parseReads(m.opt("reads"))
        val reactions = parseReactions(m.opt("reactions"))
        return ChatMessage(
            id = jsonString(m, "id") ?: m.optString("id"),
            senderId = senderId,
            receiverId = jsonString(m, "receiverId"),
            text = text,
            createdAt = jsonString(m, "createdAt"),
            messageType = messageType,
            isMine = (meId != null && senderId == meId),
            attachmentUrls = attachmentUrls,
            voiceDuration = voiceDuration,
            transcription = jsonString(m, "transcription"),
            isEncrypted = isEncrypted && !messageType.equals("voice", true) && !isCallLike,
            callData = callData,
            replyToId = replyToId,
            replyTo = replyTo,
            readBy = readBy,
            reads = reads,
            editedAt = jsonString(m, "editedAt"),
            reactions = reactions,
            reactionCount = m.optInt("reactionCount", reactions.values.sumOf { users -> users.size }),
            originalMessageId = jsonString(m, "originalMessageId")?.takeIf { isValidMessageId(it) },
            forwardCount = m.optInt("forwardCount", 0),
        )
    }

    fun forwardMessage(messageId: String, receiverId: String? = null, chatId: String? = null): ChatMessage {
        // A chatId takes precedence, but a non-blank receiverId is still sent alongside it. With
        // neither, the call fails before any request.
        val useGroup = !chatId.isNullOrBlank()
        if (!useGroup && receiverId.isNullOrBlank()) {
            throw IllegalArgumentException("Нужен получатель или чат")
        }
        val mutation = """
            mutation Forward(${'$'}messageId: ID!, ${'$'}receiverId: ID, ${'$'}chatId: ID) {
              forwardMessage(messageId: ${'$'}messageId, receiverId: ${'$'}receiverId, chatId: ${'$'}chatId) {
                $chatMessageFields
              }
            }
            """.trimIndent()
        val vars = JSONObject().put("messageId", messageId).apply {
            if (!receiverId.isNullOrBlank()) put("receiverId", receiverId)
            if (useGroup) put("chatId", chatId)
        }
        val data = SimpleGraphQl.callAuthed(mutation, vars)
        // getJSONObject throws if the response lacks this field or it is null.
        return parseChatMessage(data.getJSONObject("forwardMessage"), null)
    }

    fun editMessage(messageId: String, text: String, encodeAsBase64: Boolean = true): ChatMessage {
        val mutation = """
            mutation EditMsg(${'$'}messageId: ID!, ${'$'}content: String!, ${'$'}iv: String, ${'$'}authTag: String) {
              editMessage(messageId: ${'$'}messageId, content: ${'$'}content, iv: ${'$'}iv, authTag: ${'$'}authTag) {
                $chatMessageFields
              }
            }
            """.trimIndent()
        val vars = JSONObject().put("messageId", messageId)
        if (encodeAsBase64) {
            val encoded = encodePlainMessage(text)
            vars.put("content", encoded.first)
                .put("iv", encoded.second)
                .put("authTag", encoded.third)
        } else {
            vars.put("content", text)
        }
        val data = SimpleGraphQl.callAuthed(mutation, vars)
        // The returned message shows the caller's own plain text and is marked as mine, whatever
        // the server's copy decodes to. Parsing with a null meId alone would always leave isMine
        // false.
        return parseChatMessage(data.getJSONObject("editMessage"), null).copy(text = text, isMine = true)
    }

    fun addMessageReaction(messageId: String, emoji: String): ChatMessage {
        val mutation = """
            mutation React(${'$'}messageId: ID!, ${'$'}emoji: String!) {
              addMessageReaction(messageId: ${'$'}messageId, emoji: ${'$'}emoji) {
                $chatMessageFields
              }
            }
            """.trimIndent()
        val vars = JSONObject().put("messageId", messageId).put("emoji", emoji)
        val data = SimpleGraphQl.callAuthed(mutation, vars)
        return parseChatMessage(data.getJSONObject("addMessageReaction"), null)
    }

}

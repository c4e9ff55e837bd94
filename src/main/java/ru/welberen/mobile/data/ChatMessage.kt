/*
 * Holds one chat message as an immutable value and works out its kind from messageType, using
 * attachment paths and sticker content as fallbacks. Read checks look at both the readBy ids and
 * the reads records. Reaction changes return a copy and never modify the original.
 */
package ru.welberen.mobile.data

data class ChatMessage(
    val id: String,
    val senderId: String?,
    val receiverId: String? = null,
    val content: String?,
    val createdAt: String?,
    val messageType: String?,
    val isFromMe: Boolean,
    val attachmentUrls: List<String> = emptyList(),
    val voiceDuration: Int = 0,
    val transcription: String? = null,
    val isEncryptedUnreadable: Boolean = false,
    val callData: CallData? = null,
    val replyToId: String? = null,
    val replyTo: ReplyPreview? = null,
    val readBy: List<String> = emptyList(),
    val reads: List<MessageReadInfo> = emptyList(),
    val editedAt: String? = null,
    val reactions: Map<String, List<String>> = emptyMap(),
    val reactionCount: Int = 0,
    val originalMessageId: String? = null,
    val forwardCount: Int = 0
) {
    val isForwarded: Boolean get() = !originalMessageId.isNullOrBlank()

    /**
     * A null or blank id is never read; otherwise a match in either readBy or reads counts.
     */
    fun isReadBy(userId: String?): Boolean {
        if (userId.isNullOrBlank()) return false
        if (readBy.any { it == userId }) return true
        return reads.any { it.userId == userId }
    }

    /**
     * Only reads holds timestamps, so a user listed only in readBy gets null.
     */
    fun readAtFor(userId: String?): String? {
        if (userId.isNullOrBlank()) return null
        return reads.firstOrNull { it.userId == userId }?.readAt
    }

    /**
     * Adds the user if they are absent, otherwise removes every occurrence and drops the emoji
     * once its list is empty. For example, toggling a on {"👍":[a,b]} gives {"👍":[b]}.
     */
    fun withReactionToggle(emoji: String, userId: String): ChatMessage {
        val next = reactions.toMutableMap()
        val users = next[emoji]?.toMutableList() ?: mutableListOf()
        if (users.any { it == userId }) {
            users.removeAll { it == userId }
            if (users.isEmpty()) next.remove(emoji) else next[emoji] = users
        } else {
            users.add(userId)
            next[emoji] = users
        }
        // The count is rebuilt from the map so it always matches reactions.
        val count = next.values.sumOf { it.size }
        return copy(reactions = next, reactionCount = count)
    }

    // Falls back to attachment paths when the type is missing or not "voice"
    val isVoice: Boolean get() =
        messageType.equals("voice", true) ||
            isVideoCircle.not() && voiceDuration > 0 && attachmentUrls.any { it.contains("/voice/") } ||
            (!isVideoCircle && messageType.isNullOrBlank() && attachmentUrls.any { it.contains("/voice/") })

    /**
     * A "/circles/" attachment counts even when messageType says otherwise.
     */
    val isVideoCircle: Boolean get() =
        messageType.equals("video_circle", true) ||
            attachmentUrls.any { it.contains("/circles/") }

    val isCall: Boolean get() = messageType.equals("call", true)
    val isSticker: Boolean get() =
        messageType.equals("sticker", true) || StickerContent.extractUrl(content) != null
    val isSystem: Boolean get() = messageType.equals("system", true)

    val stickerUrl: String? get() = StickerContent.extractUrl(content)
        ?: if (isSticker) attachmentUrls.firstOrNull() else null

    /**
     * Unreadable encrypted text is masked first, then stickers get a fixed label, and voice and
     * circle previews carry no text.
     */
    fun asReplyPreview(): ReplyPreview = ReplyPreview(
        id,
        senderId,
        when {
            isEncryptedUnreadable -> "Сообщение"
            isSticker -> "Стикер"
            isVoice -> null
            isVideoCircle -> null
            else -> content
        },
        messageType,
        voiceDuration,
        attachmentUrls.any { !it.contains("/voice/") }
    )
}

/*
 * Holds the summary of a quoted message and turns it into one line of preview text, picking a
 * label from message type, sticker markup, attachments and content.
 */
package ru.welberen.mobile.data

data class ReplyPreview(
    val id: String,
    val senderId: String?,
    val content: String?,
    val messageType: String?,
    val voiceDuration: Int = 0,
    val hasAttachments: Boolean = false,
) {
    fun isVoice(): Boolean =
        messageType.equals("voice", ignoreCase = true) ||
            messageType.equals("audio", ignoreCase = true)

    fun isVideoCircle(): Boolean =
        messageType.equals("video_circle", ignoreCase = true)

    /**
     * Branch order decides the label: a voice message with text still shows the voice label, and
     * sticker markup is caught before plain content.
     */
    fun previewText(): String = when {
        isVoice() -> {
            // A negative duration counts as 0, so -3 shows the label without seconds.
            val sec = voiceDuration.coerceAtLeast(0)
            if (sec > 0) "🎤 Голосовое ($sec с)" else "🎤 Голосовое"
        }
        isVideoCircle() -> "⭕ Видеосообщение"
        StickerContent.extractUrl(content) != null ||
            messageType.equals("sticker", ignoreCase = true) -> "Стикер"
        hasAttachments && content.isNullOrBlank() -> "📷 Фото"
        !content.isNullOrBlank() -> content
        hasAttachments -> "Вложение"
        else -> "Сообщение"
    }
}

package ru.welberen.mobile.ui.messages

/**
 * Unlike ChatSticker, emoji here has no default and must always be given.
 */
data class ChatStickerPack(
    val id: String,
    val name: String,
    val emoji: String,
    val stickers: List<ChatSticker>,
)

package ru.welberen.mobile.ui.messages

/**
 * Unlike ChatSticker's emoji, cover here has no default and must always be given.
 */
data class ChatStickerPack(
    val id: String,
    val name: String,
    val cover: String,
    val stickers: List<ChatSticker>,
)

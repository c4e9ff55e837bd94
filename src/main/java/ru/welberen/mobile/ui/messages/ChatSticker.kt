/*
 * Holds one sticker: its id, image URL and an emoji that defaults to empty.
 */
package ru.welberen.mobile.ui.messages

data class ChatSticker(
    val id: String,
    /** URL картинки. */
    val url: String,
    val emoji: String = "",
)

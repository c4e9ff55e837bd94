/*
 * Enumerates the two picker tabs, Emoji and Stickers, in that order.
 */
package ru.welberen.mobile.ui.messages

enum class ChatPickerTab { Emoji, Stickers }

/*
 * Binds one chat to its open callback, giving a no-argument click handler.
 */
package ru.welberen.mobile.ui.messages

import ru.welberen.mobile.data.ChatListItem

internal class OpenChatClick(
    private val onOpenChat: (ChatListItem) -> Unit,
    private val chat: ChatListItem,
) : () -> Unit {
    override fun invoke() {
        onOpenChat(chat)
    }
}

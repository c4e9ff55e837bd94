/*
 * Click handler turning a searched user into a chat list item for the open-chat callback.
 */
package ru.welberen.mobile.ui.contacts

import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.SearchUserItem

internal class OpenChatAction(
    private val onOpenChat: (ChatListItem) -> Unit,
    private val user: SearchUserItem,
) : () -> Unit {
    override fun invoke() {
        onOpenChat(user.toChatListItem())
    }
}

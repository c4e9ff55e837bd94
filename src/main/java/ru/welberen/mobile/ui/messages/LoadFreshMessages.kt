package ru.welberen.mobile.ui.messages

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatKind
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.ChatMessage

/** Подгружает свежие сообщения разговора (DM или группа). Ошибки — пустой список. */
internal suspend fun loadFreshMessages(
    chat: ChatListItem,
    myUserId: String,
): List<ChatMessage> {
    return runCatching {
        when (chat.kind) {
            ChatKind.DIRECT -> {
                // A DM without a peer id yields an empty list, not an error.
                val peer = chat.peerUserId ?: return@runCatching emptyList<ChatMessage>()
                // Messages with a repeated id are collapsed, keeping the first one.
                Api.getMessagesBetweenUsers(myUserId, peer, limit = 30).first.distinctBy { it.id }
            }
            // Group messages come without the viewer, so own ones are marked here as loadChatMessages does.
            ChatKind.GROUP -> Api.getChatMessages(chat.id, limit = 30).map { it.copy(isFromMe = it.senderId == myUserId) }
        }
    }.getOrElse { emptyList() }
}

package ru.welberen.mobile.ui.messages

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatKind
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.ChatMessage

internal suspend fun loadChatMessages(chat: ChatListItem, myUserId: String): List<ChatMessage> {
    return when (chat.kind) {
        ChatKind.DIRECT -> {
            val peer = chat.peerUserId ?: error("Нет peer")
            val (msgs, _) = Api.getMessagesBetweenUsers(myUserId, peer)
            // Direct history is deduplicated by id; only own messages get isFromMe set, others
            // keep their flag.
            msgs.distinctBy { it.id }.map { m ->
                if (m.senderId == myUserId) m.copy(isFromMe = true) else m
            }
        }
        // Group messages set isFromMe both ways and are not deduplicated.
        ChatKind.GROUP -> Api.getChatMessages(chat.id).map { m ->
            m.copy(isFromMe = m.senderId == myUserId)
        }
    }
}

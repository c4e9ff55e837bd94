package ru.welberen.mobile.ui.messages

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatKind
import ru.welberen.mobile.data.ChatListItem

/** Шлёт индикатор печатания (DM или группе). Ошибки возвращаются в Result, а не бросаются. */
internal suspend fun sendTypingState(chat: ChatListItem, conv: String?, typing: Boolean): Result<Unit> =
    runCatching {
        when (chat.kind) {
            ChatKind.DIRECT -> {
                // Without a conversation id nothing is sent and the result is still a success.
                if (conv != null) Api.sendTyping(conv, chat.peerUserId, typing)
            }
            ChatKind.GROUP -> Api.sendChatTyping(chat.id, typing)
        }
    }

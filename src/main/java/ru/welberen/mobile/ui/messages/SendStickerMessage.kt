package ru.welberen.mobile.ui.messages

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatKind
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.ChatMessage

/** Стикер отправляется как текст сообщения (payload) в личный диалог или групповой чат. */
internal fun sendStickerMessage(chat: ChatListItem, payload: String, replyId: String?): ChatMessage =
  when (chat.kind) {
    // Direct chats are addressed by the peer's user id, not chat.id; a direct row without
    // peerUserId throws.
    ChatKind.DIRECT ->
      Api.sendDirectMessage(
        chat.peerUserId ?: error("Нет peer"),
        payload,
        replyToId = replyId,
      )
    ChatKind.GROUP ->
      Api.sendChatMessage(chat.id, payload, replyToId = replyId)
  }
